package cattura.publishing.ftp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import cattura.utils.parsing.StringMimeType;
import cattura.utils.settings.Settings;

import com.cattura.integration.publisher.vos.AuthenticationResult;
import com.cattura.share.processor.Processor;
import com.cattura.share.processor.data_provider.elements.Asset;
import com.cattura.share.processor.data_provider.elements.RemoteAsset;
import com.cattura.share.processor.data_provider.media_package.MediaPackage;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FTPPluginTest {

	private static final byte[] VIDEO = "video\r\n\0\n".getBytes();
	private static final byte[] NOTES = "notes\r\n".getBytes();

	@Rule
	public final FtpServerRule _server = new FtpServerRule();

	@Rule
	public final TemporaryFolder _local = new TemporaryFolder();

	private final Settings.Default _systemSettings = new Settings.Default();
	private final Settings.Default _userSettings = new Settings.Default();
	private final FTPPlugin _plugin = new FTPPlugin();
	private MediaPackage _package;

	/**
	 * Fills the settings fields as the host does, and makes a package of a video and a text file.
	 */
	@Before
	public void load() throws Exception {
		for (Field field : FTPPlugin.class.getDeclaredFields()) {
			field.setAccessible(true);
			if (field.isAnnotationPresent(Processor.Factory.Inject.SystemSettings.class)) {
				field.set(_plugin, _systemSettings);
			} else if (field.isAnnotationPresent(Processor.Factory.Inject.UserSettings.class)) {
				field.set(_plugin, _userSettings);
			}
		}
		Files.write(_local.newFile("talk.mp4").toPath(), VIDEO);
		Files.write(_local.newFile("notes.txt").toPath(), NOTES);
		Map<String, MediaPackage.Output> outputs = new LinkedHashMap<>();
		outputs.put("video", new MediaPackage.Output(new Asset("video/mp4", "talk.mp4")));
		outputs.put("notes", new MediaPackage.Output(new Asset("text/plain", "notes.txt")));
		_package = new MediaPackage("package-1", "My Talk", _local.getRoot(), outputs);
	}

	private static StringMimeType json(String text) {
		return new StringMimeType("application/json", text.replace('\'', '"'));
	}

	private static StringMimeType config(String fields) {
		return json("{'username': 'demo', 'password': 'demo', " + fields + "}");
	}

	private MediaPackage publish(String fields) {
		return _plugin.make(config(fields)).process(_package);
	}

	private AuthenticationResult verifyCredentials(String url, String password) {
		return ((FTPPlugin.FTPPublisher) _plugin.make(json("{'url': '" + url + "', 'username': 'demo', 'password': '" + password + "'}"))).verifyCredentials();
	}

	private void assertUploaded(String folder) throws IOException {
		assertArrayEquals(VIDEO, Files.readAllBytes(new File(_server.getHome(), folder + "talk.mp4").toPath()));
		assertArrayEquals(NOTES, Files.readAllBytes(new File(_server.getHome(), folder + "notes.txt").toPath()));
	}

	private static String remotePath(MediaPackage output, String key) {
		return ((RemoteAsset) output.getOutputs().get(key).getElement()).getPath();
	}

	@Test
	public void offersTheSettingsForm() throws Exception {
		String form = _plugin.getOptions().get().getContent();
		assertEquals(List.of("url", "username", "password", "enable-dated-directory-structure", "mode"), List.copyOf(new Gson().fromJson(form, Map.class).keySet()));
		assertTrue(form, form.contains("[{\"value\":\"full\"},{\"value\":\"media-only\"},{\"value\":\"media-only-root\"}]"));
	}

	@Test
	public void verifiesConfigs() {
		assertTrue(_plugin.verify(config("'url': 'ftp://example/'")));
		assertTrue(_plugin.verify(config("'host': 'example'")));
		assertFalse(_plugin.verify(json("{'host': 'example', 'username': 'demo'}")));
		assertFalse(_plugin.verify(json("{'username': 'demo', 'password': 'demo'}")));
		assertFalse(_plugin.verify(json("not json")));
	}

	@Test
	public void makesPublishersFromUrlOrHost() throws IOException {
		assertEquals("ftp://127.0.0.1/up/notes.txt", remotePath(publish("'host': '127.0.0.1', 'path': 'up', 'mode': 'media-only-root'"), "notes"));
		assertUploaded("up/");
		publish("'url': '127.0.0.1/down', 'mode': 'media-only-root'");
		assertUploaded("down/");
		assertEquals("ftp://127.0.0.1:21/p/notes.txt", remotePath(publish("'url': 'ftp://127.0.0.1:21/p', 'mode': 'media-only-root'"), "notes"));
		Processor invalid = _plugin.make(json("{'host': '127.0.0.1'}"));
		assertThrows(RuntimeException.class, () -> invalid.process(_package));
	}

	@Test
	public void verifiesCredentials() {
		assertTrue(verifyCredentials("ftp://127.0.0.1/", "demo").isOk());
		assertTrue(verifyCredentials("ftpes://127.0.0.1/", "demo").isOk());
		assertTrue(verifyCredentials("ftps://127.0.0.1/", "demo").isOk());
		assertFalse(verifyCredentials("ftp://127.0.0.1/", "wrong").isOk());
		assertFalse(verifyCredentials("ftpes://127.0.0.1/", "wrong").isOk());
		assertFalse(verifyCredentials("ftp://127.0.0.2/", "demo").isOk());
		assertFalse(verifyCredentials("ftp://127.0.0.1:1/", "demo").isOk());
	}

	@Test
	public void publishesInEachModeWithDatedFolders() throws IOException {
		MediaPackage full = publish("'url': 'ftp://127.0.0.1/a', 'mode': 'full'");
		assertUploaded("a/My-Talk/");
		assertTrue(new File(_server.getHome(), "a/My-Talk/mediapackage.json").isFile());
		assertEquals(List.of("video", "notes", "mediapackage:My-Talk"), List.copyOf(full.getOutputs().keySet()));
		assertEquals("ftp://127.0.0.1/a/My-Talk/talk.mp4", remotePath(full, "video"));
		publish("'url': 'ftpes://127.0.0.1/e', 'mode': 'media-only-root'");
		assertUploaded("e/");
		publish("'url': 'ftps://127.0.0.1/s', 'mode': 'media-only-root'");
		assertUploaded("s/");

		String today = new SimpleDateFormat("yyyy/M/d").format(new Date());
		_userSettings.set("mode", "full");
		_userSettings.set("enable-dated-directory-structure", true);
		MediaPackage root = publish("'url': 'ftp://127.0.0.1/b', 'mode': 'media-only-root'");
		assertUploaded("b/" + today + "/");
		assertEquals("ftp://127.0.0.1/b/" + today + "/notes.txt", remotePath(root, "notes"));

		_userSettings.set("mode", "media-only");
		publish("'url': 'ftp://127.0.0.1/c', 'enable-dated-directory-structure': false");
		assertUploaded("c/My-Talk/");
		assertFalse(new File(_server.getHome(), "c/My-Talk/mediapackage.json").exists());
	}

	@Test
	public void migratesLegacySettings() {
		_systemSettings.set("mode", "media-only");
		_systemSettings.set("enable-dated-directory-structure", true);
		assertEquals(Map.of("mode", "media-only", "enable-dated-directory-structure", true), _plugin.migrateSettings());
		assertEquals(Optional.empty(), _systemSettings.getString("mode"));
		assertEquals(Optional.empty(), _systemSettings.getBoolean("enable-dated-directory-structure"));
	}

}
