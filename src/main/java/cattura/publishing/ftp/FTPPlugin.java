/*
 * Publishes a capture's media package to an FTP, FTPS or FTPES server as a plugin factory. verify
 * and make read a JSON config into an FTPConfig and wrap it in an FTPPublisher. The publisher's
 * upload picks a target path and a copy mode, connects through createFTPClient and
 * connectAndLogin, and copies the package through a file system over that connection. It then
 * registers a RemoteAsset for each copied asset, plus the package JSON in full mode. Config values
 * override the injected user settings, and migrateSettings moves legacy system settings out for
 * re-storage.
 */
package cattura.publishing.ftp;

import cattura.utils.parsing.JSON;
import cattura.utils.parsing.StringMimeType;
import cattura.utils.settings.Settings;
import cattura.utils.string.StringUtilities;

import com.cattura.integration.publisher.Publisher;
import com.cattura.integration.publisher.exceptions.PublishingCanceledException;
import com.cattura.integration.publisher.helpers.mediapackage.MediaPackageCopier;
import com.cattura.integration.publisher.helpers.mediapackage.MediaPackageOutputFinder;
import com.cattura.integration.publisher.vos.AuthenticationResult;
import com.cattura.integration.publisher.vos.SimpleMediaPackage;
import com.cattura.share.processor.Processor;
import com.cattura.share.processor.data_provider.Element;
import com.cattura.share.processor.data_provider.elements.Asset;
import com.cattura.share.processor.data_provider.elements.Flag;
import com.cattura.share.processor.data_provider.elements.Primitive;
import com.cattura.share.processor.data_provider.elements.RemoteAsset;
import com.cattura.share.processor.data_provider.elements.TableOfContents;
import com.cattura.share.processor.data_provider.forms.ElementContainer;
import com.cattura.share.processor.data_provider.forms.ElementList;
import com.cattura.share.processor.data_provider.forms.TextElement;
import com.cattura.share.processor.data_provider.media_package.MediaPackage;
import com.cattura.share.processor.data_provider.parsing.ConfigSerializer;
import com.google.common.base.MoreObjects;
import com.google.common.base.Strings;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.FileSystem;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.Data;

import net.xeoh.plugins.base.annotations.PluginImplementation;

import org.apache.commons.net.ProtocolCommandEvent;
import org.apache.commons.net.ProtocolCommandListener;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;

@PluginImplementation
@Processor.Factory.AlsoKnownAs("com.cattura.ftp_plugin.FTPPlugin")
public class FTPPlugin implements Processor.Factory {

	/**
	 * Keys shared by the JSON config, the options form and both settings stores, so a rename must
	 * change all of them together.
	 */
	private static final class SettingNames {

		public static final String ENABLE_DATED_DIRECTORY_STRUCTURE = "enable-dated-directory-structure";
		public static final String MODE = "mode";

	}

	/**
	 * Accepted copy modes; upload compares them ignoring case and treats any other value as full.
	 */
	private static final class SettingValues {

		public static final String MODE_FULL = "full";
		public static final String MODE_MEDIA_ONLY = "media-only";
		public static final String MODE_MEDIA_ONLY_ROOT = "media-only-root";

	}

	private static final Logger LOGGER = Logger.getLogger(FTPPlugin.class.getName());

	public static final String NAME = FTPPlugin.class.getName();

	/**
	 * Remote type tag set on every RemoteAsset this publisher registers.
	 */
	private static final String REMOTE_ASSET_TYPE = "ftp";

	/**
	 * Month and day are not zero-padded, giving e.g. "2024/3/7". The separator is the FTP path's
	 * "/" on every host, and the formatter is thread-safe, as every publisher shares it.
	 */
	private static final DateTimeFormatter DATE_PATH_FORMAT = DateTimeFormatter.ofPattern("yyyy/M/d");

	private final JSON _json = new JSON.Default();
	private final ConfigSerializer _serializer = new ConfigSerializer.Default();

	/**
	 * Injected by the plugin host; the default instances apply when nothing is injected.
	 */
	@Processor.Factory.Inject.SystemSettings
	private Settings _systemSettings = new Settings.Default();

	@Processor.Factory.Inject.UserSettings
	private Settings _userSettings = new Settings.Default();

	/**
	 * A null parse value yields false, so make never tries to build a publisher from unparseable
	 * content. Either url or host is enough; path is optional.
	 */
	@Override
	public boolean verify(StringMimeType source) {
		@SuppressWarnings("unchecked")
		Map<String, Object> parsed = (Map<String, Object>) _json.parse(source.getContent(), Map.class).getVal();
		return parsed != null
				&& parsed.containsKey("username")
				&& parsed.containsKey("password")
				&& (parsed.containsKey("url") || parsed.containsKey("host"));
	}

	/**
	 * Content is parsed twice: once inside verify and again here with getOrRethrow, which cannot
	 * fail once verify has passed.
	 */
	@Override
	public Processor make(StringMimeType source, String... props) {
		if (!verify(source)) {
			return Processor.Factory.Option.INVALID.make(source, props);
		}
		FTPConfig config = new FTPConfig();
		@SuppressWarnings("unchecked")
		Map<String, Object> parsed = (Map<String, Object>) _json.parse(source.getContent(), Map.class).getOrRethrow();
		config.setUsername((String) parsed.get("username"));
		config.setPassword((String) parsed.get("password"));
		String rawUri;
		if (parsed.containsKey("url")) {
			rawUri = (String) parsed.get("url");
		} else if (parsed.containsKey("host")) {
			rawUri = "ftp://" + (String) parsed.get("host") + "/";
			if (parsed.containsKey("path")) {
				rawUri = rawUri + (String) parsed.get("path");
			}
		} else {
			throw new IllegalArgumentException("Need either a host or URL");
		}
		URI uri = URI.create(rawUri);
		if (Strings.isNullOrEmpty(uri.getScheme())) {
			uri = URI.create("ftp://" + rawUri);
		}
		config.setUrl(uri);
		// Mode and the dated flag stay null when absent, which lets upload fall back to user
		// settings.
		if (parsed.containsKey("mode")) {
			config.setMode((String) parsed.get("mode"));
		}
		if (parsed.containsKey(SettingNames.ENABLE_DATED_DIRECTORY_STRUCTURE)) {
			config.setEnableDatedDirectoryStructure((Boolean) parsed.get(SettingNames.ENABLE_DATED_DIRECTORY_STRUCTURE));
		}
		return new FTPPublisher(config);
	}

	/**
	 * Builds the options form whose keys match those make reads, though it offers url and not host
	 * or path. The serialized form is returned as an already completed future.
	 */
	@Override
	public ListenableFuture<StringMimeType> getOptions(StringMimeType... parentOutputs) {
		Map<String, Object> options = Maps.newLinkedHashMap();
		options.put("url", new TextElement("URL", "", TextElement.FORMAT.TEXT));
		options.put("username", new TextElement("Username", "", TextElement.FORMAT.TEXT));
		options.put("password", new TextElement("Password", "", TextElement.FORMAT.TEXT));
		options.put(SettingNames.ENABLE_DATED_DIRECTORY_STRUCTURE, new ElementContainer("Enable Dated Directory Structure", new Flag(false)));
		options.put("mode", new ElementList("Mode", ElementList.MODE.SINGLE, new Object[]{
			new Primitive(SettingValues.MODE_FULL),
			new Primitive(SettingValues.MODE_MEDIA_ONLY),
			new Primitive(SettingValues.MODE_MEDIA_ONLY_ROOT),}));
		return Futures.immediateFuture(_serializer.mapToString(options).get());
	}

	@Override
	public String getID() {
		return NAME;
	}

	@Override
	public String getName() {
		return "FTP";
	}

	@Override
	public String getDescription() {
		return "Upload captures over FTP";
	}

	@Override
	public Processor.TYPE getType() {
		return Processor.TYPE.INTEGRATION;
	}

	@Override
	public List<Element.TYPE> getInputInterests() {
		return ImmutableList.of(Element.TYPE.ASSET, Element.TYPE.TABLE_OF_CONTENTS_ENTRY, Element.TYPE.SCENE_CHANGE_ENTRY, Element.TYPE.METADATA);
	}

	@Override
	public List<Element.TYPE> getOutputInterests() {
		return Collections.emptyList();
	}

	@Override
	public void onLoad(File directory) {
		System.err.println("FTP Plugin loaded from " + directory);
	}

	/**
	 * Copies any legacy dated flag and mode from system settings into the result, then unsets
	 * both, so a second call returns an empty map.
	 */
	@Processor.Factory.Service(name = "settings.migrate", description = "Migrate legacy user settings")
	public Map<String, ?> migrateSettings() {
		Map<String, Object> legacySettings = Maps.newLinkedHashMap();
		_systemSettings.getBoolean(SettingNames.ENABLE_DATED_DIRECTORY_STRUCTURE).ifPresent(val -> legacySettings.put(SettingNames.ENABLE_DATED_DIRECTORY_STRUCTURE, val));
		_systemSettings.getString(SettingNames.MODE).ifPresent(val -> legacySettings.put(SettingNames.MODE, val));
		_systemSettings.unset(SettingNames.ENABLE_DATED_DIRECTORY_STRUCTURE);
		_systemSettings.unset(SettingNames.MODE);
		return Collections.unmodifiableMap(legacySettings);
	}

	@Data
	private static class FTPConfig {

		/**
		 * URL and credentials are set by make; mode and the dated flag may stay null.
		 */
		private String _pluginID;
		private URI _url;
		private String _username;
		private String _password;
		private String _mode;
		private Boolean _enableDatedDirectoryStructure;

		public Processor.TYPE getType() {
			return Processor.TYPE.INTEGRATION;
		}

		/**
		 * Drops the leading slash of the URI path so it joins relative paths: "/uploads/a" becomes
		 * "uploads/a", and an empty or null path gives "".
		 */
		public String getPath() {
			return Strings.isNullOrEmpty(_url.getPath()) ? "" : _url.getPath().substring(1);
		}

	}

	/**
	 * Inner, not static, so it reads the factory's injected _userSettings at upload time.
	 */
	public class FTPPublisher extends Publisher {

		@Processor.Inject.Logger
		private Logger _logger = LOGGER;

		private FTPConfig _config;
		/**
		 * Each unknown source ID gets a fresh empty table of contents, which the cache then keeps
		 * for later lookups.
		 */
		private LoadingCache<String, TableOfContents> _remoteTOC = CacheBuilder.newBuilder().build(
				new CacheLoader<String, TableOfContents>() {
					@Override
					public TableOfContents load(String sourceID) throws Exception {
						return new TableOfContents();
					}
				});

		FTPPublisher(FTPConfig config) {
			super(NAME);
			_config = config;
		}

		/**
		 * Connects and logs in with the same fallback chain as upload, then logs out.
		 */
		@Processor.Factory.Service(name = "verifyCredentials")
		public AuthenticationResult verifyCredentials() {
			FTPClient client = null;
			try {
				client = createFTPClient();
			} catch (Exception exception) {
				return AuthenticationResult.fromException(exception);
			} finally {
				// Logout and disconnect run only when login succeeded. An IOException here gives a
				// failed result.
				if (client != null) {
					try {
						client.logout();
						client.disconnect();
					} catch (IOException exception) {
						// This return from finally replaces the success return below, so a logout
						// or disconnect failure is reported even though login worked.
						return AuthenticationResult.fromException(exception);
					}
				}
			}
			return AuthenticationResult.success();
		}

		@Override
		protected void upload() {
			try {
				String path = _config.getPath();
				// Precedence: a non-null config flag wins, otherwise the user setting, otherwise
				// false.
				boolean enableDatedDirectoryStructure = _userSettings.getBoolean(SettingNames.ENABLE_DATED_DIRECTORY_STRUCTURE).orElse(false);
				if (_config.getEnableDatedDirectoryStructure() != null) {
					enableDatedDirectoryStructure = _config.getEnableDatedDirectoryStructure();
				}
				if (enableDatedDirectoryStructure) {
					// Path "uploads" on 7 March 2024 becomes "uploads/2024/3/7/"; an empty path
					// becomes "2024/3/7/". The date comes from the system default time zone.
					path = path
							+ (!path.isEmpty() && !path.endsWith("/") ? "/" : "")
							+ DATE_PATH_FORMAT.format(LocalDate.now()) + "/";
				}
				_logger.log(Level.INFO, "Full target path is: {0}", path);
				FTPClient ftp = createFTPClient();
				// Every command and reply is logged at FINER, which helps trace failed transfers
				// without changing behaviour.
				ftp.addProtocolCommandListener(new ProtocolCommandListener() {
					@Override
					public void protocolCommandSent(ProtocolCommandEvent event) {
						_logger.log(Level.FINER, "FTP client sent command (command={0}, message={1})",
								new Object[]{event.getCommand(), event.getMessage().trim()});
					}

					@Override
					public void protocolReplyReceived(ProtocolCommandEvent event) {
						_logger.log(
								Level.FINER,
								"FTP client received reply (replyCode={0}, message={1})",
								new Object[]{event.getReplyCode(), event.getMessage().trim()});
					}
				});
				// Passive mode makes the client open each data connection, and binary type stops
				// line-ending translation of media bytes; both must be set before any transfer
				// through the file system below.
				ftp.enterLocalPassiveMode();
				ftp.setFileType(FTPClient.BINARY_FILE_TYPE);
				// The package ID is renamed only when a primary video exists: the title if
				// present, else the video's name, passed through createSafeID.
				SimpleMediaPackage input = new SimpleMediaPackage(this.getInputMediaPackage());
				new MediaPackageOutputFinder(input).getPrimaryVideo().ifPresent(asset -> {
					input.setID(StringUtilities.createSafeID(MoreObjects.firstNonNull(
							input.getTitle(), asset.getName())));
				});
				ApacheFTPFileSystemProvider provider = new ApacheFTPFileSystemProvider();
				// The file system wraps this already logged-in client, so every copy uses the one
				// connection.
				FileSystem fs = provider.newFileSystem(ftp);
				// Runs per copied file, updating the state message and the byte progress for that
				// file.
				Consumer<MediaPackageCopier.Progress> callback = progress -> {
					this.getState().setMessage("Uploading file: " + progress.getFile());
					this.updateProgress(progress.getFile(), progress.getBytesWritten());
				};
				// Config mode wins, then the user setting, then full; the second argument is never
				// null because of orElse.
				String mode = MoreObjects.firstNonNull(
						_config.getMode(),
						_userSettings.getString(SettingNames.MODE).orElse(SettingValues.MODE_FULL));
				_logger.log(Level.INFO, "Uploading media package with mode: {0}", mode);
				MediaPackageCopier copier;
				if (mode.equalsIgnoreCase(SettingValues.MODE_MEDIA_ONLY)) {
					copier = new MediaPackageCopier.MediaOnly(input, fs, path, _logger, callback);
				} else if (mode.equalsIgnoreCase(SettingValues.MODE_MEDIA_ONLY_ROOT)) {
					copier = new MediaPackageCopier.MediaOnlyToRoot(input, fs, path, _logger, callback);
				} else {
					copier = new MediaPackageCopier.Full(input, fs, path, _logger, callback);
				}
				_logger.log(Level.INFO, "Using copier: {0}", copier);
				// Copies the package into path; the returned package's root names the folder
				// created remotely.
				MediaPackage output = (MediaPackage) copier.call();
				// A refused logout is turned into an IOException carrying the server reply, which
				// the outer catch wraps.
				if (!ftp.logout()) {
					throw new IOException(ftp.getReplyString());
				}
				ftp.disconnect();
				String mediaPackageFolderName = ((File) output.getRoot().get()).getName();
				// The remote URL uses the host and any port from the configured URI, so user info
				// or a scheme other than ftp is dropped.
				String mediaPackageBasePath = "ftp://" + _config.getUrl().getHost() + (_config.getUrl().getPort() == -1 ? "" : ":" + _config.getUrl().getPort()) + "/" + path + (!path.isEmpty() && !path.endsWith("/") ? "/" : "");
				if (!(copier instanceof MediaPackageCopier.MediaOnlyToRoot)) {
					mediaPackageBasePath = mediaPackageBasePath + mediaPackageFolderName + "/";
				}
				for (Map.Entry<String, MediaPackage.Output> entry : output.getOutputs().entrySet()) {
					if (entry.getValue().getElement() instanceof Asset) {
						Asset localAsset = (Asset) entry.getValue().getElement();
						// Each asset's package-relative path is appended to the base to form its
						// URL.
						String fullRemotePath = mediaPackageBasePath + localAsset.getPath();
						RemoteAsset remoteAsset = new RemoteAsset(localAsset)
								.setPath(fullRemotePath)
								.setRemoteType(REMOTE_ASSET_TYPE)
								.setEntryID(fullRemotePath)
								.setCreationDate(new Date())
								.setUserId(_config.getUsername());
						remoteAsset.setName(localAsset.getName());
						// Registered under the same key as the local output, with the full URL as
						// both path and entry ID.
						this.registerOutput(entry.getKey(), remoteAsset);
					}
				}
				// Only the full copier writes mediapackage.json, so only it gets this extra
				// output, keyed by "mediapackage:" plus the package ID.
				if (copier instanceof MediaPackageCopier.Full) {
					String mediaPackageJsonPath = mediaPackageBasePath + "mediapackage.json";
					RemoteAsset remoteAsset = new RemoteAsset("application/json", mediaPackageJsonPath)
							.setRemoteType(REMOTE_ASSET_TYPE)
							.setEntryID(mediaPackageJsonPath)
							.setCreationDate(new Date())
							.setUserId(_config.getUsername());
					remoteAsset.setName(output.getTitle());
					remoteAsset.setID("mediapackage:" + output.getID());
					this.registerOutput(remoteAsset.getID(), remoteAsset);
				}
			} catch (PublishingCanceledException canceled) {
				throw canceled;
			} catch (Exception ex) {
				throw new RuntimeException(ex);
			}
		}

		/**
		 * Scheme "ftps" means implicit TLS and "ftpes" explicit TLS, compared case-sensitively.
		 * Any other scheme tries plain FTP first, then implicit, then explicit, and the explicit
		 * attempt's exception reaches the caller.
		 */
		private FTPClient createFTPClient() throws IllegalStateException, IOException {
			if ("ftps".equals(_config.getUrl().getScheme())) {
				return createFTPSClient();
			} else if ("ftpes".equals(_config.getUrl().getScheme())) {
				return createFTPESClient();
			}
			try {
				FTPClient ftp = new FTPClient();
				connectAndLogin(ftp);
				return ftp;
			} catch (IOException exception) {
				// Fall back to FTPS
				try {
					return createFTPSClient();
				} catch (IOException fallbackException) {
					return createFTPESClient();
				}
			}
		}

		private FTPClient createFTPSClient() throws IllegalStateException, IOException {
			// The true argument selects implicit TLS, where the session is encrypted from the
			// moment it connects.
			FTPClient ftp = new FTPSClient(true);
			connectAndLogin(ftp);
			return ftp;
		}

		private FTPClient createFTPESClient() throws IllegalStateException, IOException {
			// The false argument selects explicit TLS, where the client upgrades a plain
			// connection after connecting.
			FTPClient ftp = new FTPSClient(false);
			connectAndLogin(ftp);
			return ftp;
		}

		/**
		 * Each client in the fallback chain gets its own connect and login; the implicit FTPS
		 * client defaults to port 990 and the others to 21.
		 */
		private void connectAndLogin(FTPClient ftp) throws IOException {
			try {
				// A port in the URI is used; without one the client's default port applies.
				ftp.connect(_config.getUrl().getHost(), _config.getUrl().getPort() == -1 ? ftp.getDefaultPort() : _config.getUrl().getPort());
				// connect does not fail on a negative greeting, so the reply code is checked
				// explicitly before login.
				if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
					throw new IOException(ftp.getReplyString());
				}
				// login reports rejected credentials by returning false, which becomes an
				// IOException with the server's reply.
				if (!ftp.login(_config.getUsername(), _config.getPassword())) {
					throw new IOException(ftp.getReplyString());
				}
				// Over TLS the data channel is protected too, so file contents are encrypted.
				if (ftp instanceof FTPSClient) {
					((FTPSClient) ftp).execPBSZ(0);
					((FTPSClient) ftp).execPROT("P");
				}
			} catch (IOException exception) {
				// A failed client is disconnected before the caller falls back to another.
				ftp.disconnect();
				// Rethrowing lets createFTPClient move on to the next client type.
				throw exception;
			}
		}

	}

}
