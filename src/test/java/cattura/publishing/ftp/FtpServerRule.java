package cattura.publishing.ftp;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.DefaultFtpReply;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpReply;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.listener.Listener;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

/**
 * An embedded Apache FtpServer on 127.0.0.1, port 21 (explicit TLS allowed) and port 990
 * (implicit TLS), for user "demo" with password "demo" whose home is a temporary folder, and
 * "reader" with the same password and home and no write permission. Like a server that requires
 * PROT P, it refuses uploads over TLS through an unprotected data channel.
 */
public class FtpServerRule extends ExternalResource {

	private static final File KEYSTORE = new File("target/ftpserver.p12");

	private final TemporaryFolder _home = new TemporaryFolder();
	private FtpServer _server;

	public File getHome() {
		return _home.getRoot();
	}

	@Override
	protected void before() throws Exception {
		_home.create();
		if (!KEYSTORE.exists()) {
			new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", KEYSTORE.getPath(),
					"-storepass", "secret", "-keyalg", "RSA", "-dname", "CN=localhost").inheritIO().start().waitFor();
		}
		SslConfigurationFactory ssl = new SslConfigurationFactory();
		ssl.setKeystoreFile(KEYSTORE);
		ssl.setKeystorePassword("secret");
		FtpServerFactory factory = new FtpServerFactory();
		factory.addListener("default", listener(21, false, ssl));
		factory.addListener("ftps", listener(990, true, ssl));
		BaseUser user = new BaseUser();
		user.setName("demo");
		user.setPassword("demo");
		user.setHomeDirectory(getHome().getPath());
		user.setAuthorities(List.of(new WritePermission()));
		factory.getUserManager().save(user);
		BaseUser reader = new BaseUser(user);
		reader.setName("reader");
		reader.setAuthorities(List.of());
		factory.getUserManager().save(reader);
		factory.setFtplets(new HashMap<>(Map.of("tls", new DefaultFtplet() {
			@Override
			public FtpletResult onUploadStart(FtpSession session, FtpRequest request) throws org.apache.ftpserver.ftplet.FtpException {
				if (session.isSecure() && !session.getDataConnection().isSecure()) {
					session.write(new DefaultFtpReply(FtpReply.REPLY_550_REQUESTED_ACTION_NOT_TAKEN, "PROT P required"));
					return FtpletResult.SKIP;
				}
				return FtpletResult.DEFAULT;
			}
		})));
		_server = factory.createServer();
		_server.start();
	}

	private static Listener listener(int port, boolean implicitSsl, SslConfigurationFactory ssl) {
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(port);
		listener.setSslConfiguration(ssl.createSslConfiguration());
		listener.setImplicitSsl(implicitSsl);
		return listener.createListener();
	}

	@Override
	protected void after() {
		_server.stop();
		_home.delete();
	}

}
