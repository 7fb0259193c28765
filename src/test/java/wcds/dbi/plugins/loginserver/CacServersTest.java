package wcds.dbi.plugins.loginserver;

import static org.junit.jupiter.api.Assertions.*;

import hec.db.ConnectionFactory;
import hec.db.DbConnection;
import hec.security.PasswordEntry;
import hec.security.PasswordGenerator;
import hec.security.SSLCertUtil;
import hec.security.UserProfile;

import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Path;
import java.rmi.registry.LocateRegistry;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.time.Duration;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import rma.util.RMAIO;
import standin.Database;
import standin.LoginServer;
import testsupport.Fixture;

/** CACServer, JettySSLServer with LoginServlet, CACAuthenticationService in the login server stand-in. */
class CacServersTest {
	static {
		// The value is kept small so that the expiry wait in the last test, at most 600 × 100 ms,
		// sees the key expire.
		System.setProperty("cac_session_expiration", "4000"); // read when CACCredentials loads
	}
	static final String PW = "changeit";
	@TempDir
	static Path dir;
	/**
	 * Registered in setUp and removed in tearDown, so the connection factory holds this login for
	 * the whole class.
	 */
	static DbConnection host;

	@BeforeAll
	static void setUp() throws Exception {
		Fixture.seed(Fixture.SEED);
		System.setProperty("CWMS_HOME", "stubs/example"); // dbi.properties and dbi.conf for LoginServlet
		System.setProperty("cwms.dbi.ConnectUsingUrl", Fixture.DB_URL);
		System.setProperty("cwms.dbi.OfficeId", "SWT");
		// server key; client certificates whose CN ends in an EDIPI (of the seed, and unknown); trust store of the client's
		keytool("-genkeypair", "-alias", "c", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-storetype", "JKS", "-keystore", at("server.ks"));
		// Stores without a -storetype get keytool's default PKCS12 format, which store picks by
		// the .p12 extension.
		keytool("-genkeypair", "-alias", "c", "-dname", "CN=q0user1234567890", "-keystore", at("client.p12"));
		keytool("-genkeypair", "-alias", "c", "-dname", "CN=nobody9999999999", "-keystore", at("other.p12"));
		keytool("-exportcert", "-alias", "c", "-keystore", at("client.p12"), "-file", at("client.crt"));
		// The trust store ends up holding the client certificate (alias c) and the expired one
		// (alias e), but not the untrusted one.
		keytool("-importcert", "-noprompt", "-alias", "c", "-file", at("client.crt"), "-storetype", "JKS", "-keystore", at("trust.ts"));
		// a certificate of q0user that the trust store does not hold; an expired one of q0admin that it holds
		keytool("-genkeypair", "-alias", "c", "-dname", "CN=q0user1234567890", "-keystore", at("untrusted.p12"));
		// Thirty days from 2020/01/01 makes this certificate already expired.
		keytool("-genkeypair", "-alias", "c", "-dname", "CN=q0admin1111111111", "-startdate", "2020/01/01", "-validity", "30", "-keystore", at("expired.p12"));
		keytool("-exportcert", "-alias", "c", "-keystore", at("expired.p12"), "-file", at("expired.crt"));
		keytool("-importcert", "-noprompt", "-alias", "e", "-file", at("expired.crt"), "-storetype", "JKS", "-keystore", at("trust.ts"));
		String[] settings = {"cac.trustStore", "trust.ts", "javax.net.ssl.cwms.keyStore", "server.ks", "javax.net.ssl.cwms.trustStore", "trust.ts"};
		// The array holds property name and file pairs, hence the step of 2.
		for (int i = 0; i < settings.length; i += 2) System.setProperty(settings[i], at(settings[i + 1]));
		for (String p : new String[] {"cac.trustStorePassword", "javax.net.ssl.cwms.keyStorePassword", "javax.net.ssl.cwms.trustStorePassword"})
			System.setProperty(p, PW);
		// CACServerThread's JdbcConnection.getConnection() takes the login its host registered
		ConnectionFactory.newInstance(host = Fixture.db("q1cwp123", "dbipw"));
	}

	@AfterAll
	static void tearDown() throws Exception {
		LoginServer.stop();
		if (host != null) ConnectionFactory.removeInstance(host);
		for (String p : new String[] {"CWMS_HOME", "cac.nossl", "standin.login.service", "cwms.cavi.server.port"}) System.clearProperty(p);
	}

	static String at(String file) {
		return dir.resolve(file).toString();
	}

	static void keytool(String... args) throws Exception {
		// Every call passes the store password; genkeypair also gets the key password and a
		// 2048-bit RSA key.
		List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/keytool", "-storepass", PW));
		if (args[0].equals("-genkeypair")) cmd.addAll(List.of("-keypass", PW, "-keyalg", "RSA", "-keysize", "2048"));
		cmd.addAll(List.of(args));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		// A nonzero keytool exit fails setup and shows the tool's output.
		assertEquals(0, p.waitFor(), out);
	}

	static KeyStore store(String file) throws Exception {
		// The store type follows the file extension: .p12 is PKCS12, anything else JKS.
		KeyStore ks = KeyStore.getInstance(file.endsWith(".p12") ? "PKCS12" : "JKS");
		try (InputStream in = new FileInputStream(at(file))) {
			ks.load(in, PW.toCharArray());
		}
		return ks;
	}

	/** Runs the call again while the server it reaches is still starting. */
	static <T> T retry(Callable<T> call) throws Exception {
		// Only ConnectException is retried, every 100 ms for about 30 s; any other exception
		// propagates at once.
		for (int i = 0;; i++) {
			try {
				return call.call();
			} catch (ConnectException e) {
				if (i > 300) throw e;
				Thread.sleep(100);
			}
		}
	}

	/** A free port for the credential server (cwms.cavi.server.port is one above it). */
	static int port() throws IOException {
		int port = Fixture.freePort();
		// The property is set to port + 1, while the caller connects on the returned port.
		System.setProperty("cwms.cavi.server.port", Integer.toString(port + 1));
		return port;
	}

	/** Runs the server start, which blocks, in a daemon thread. */
	static void background(Callable<?> server) {
		Thread t = new Thread(() -> {
			try {
				server.call();
			} catch (Exception e) {
				// A failed start is only printed; the client's retries then run out and fail the
				// test.
				e.printStackTrace();
			}
		});
		t.setDaemon(true);
		t.start();
	}

	/** The CAC client: sends the certificate of the store and decrypts the answer; null when none comes. */
	static String cac(int port, String file) throws Exception {
		KeyStore ks = store(file);
		return retry(() -> {
			try (Socket s = new Socket("localhost", port)) {
				// The exchange sends the serialized certificate and reads back one serialized byte
				// array, which is decrypted with the matching private key.
				ObjectOutputStream out = new ObjectOutputStream(s.getOutputStream());
				out.writeObject(ks.getCertificate("c"));
				out.flush();
				byte[] answer = (byte[]) new ObjectInputStream(s.getInputStream()).readObject();
				return SSLCertUtil.decrypt(answer, (PrivateKey) ks.getKey("c", PW.toCharArray()));
			} catch (EOFException e) {
				return null;
			}
		});
	}

	@Test
	void cacServerAnswersKnownEdipiWithEncryptedSessionKey() throws Exception {
		int port = port();
		background(() -> {
			CACServer.startSSLServer();
			return null;
		});
		// The decrypted answer is user:key.
		String[] answer = cac(port, "client.p12").split(":");
		assertEquals("q0user", answer[0]);
		assertEquals("q0user", CACCredentials.getUserid(answer[1]));
		// The unknown EDIPI, the certificate missing from the trust store and the expired one must
		// all be closed without an answer.
		assertNull(cac(port, "other.p12"));
		assertNull(cac(port, "untrusted.p12"));
		assertNull(cac(port, "expired.p12"));
	}

	@Test
	void loginServletSetsCookieOnlyForClientCertificate() throws Exception {
		int port = port();
		background(() -> {
			JettySSLServer.startSSLServer();
			return null;
		});
		// The client presents the q0user certificate and trusts the server store, which holds the
		// server's own certificate.
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(store("client.p12"), PW.toCharArray());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
		tmf.init(store("server.ks"));
		SSLContext withCert = SSLContext.getInstance("TLS"), noCert = SSLContext.getInstance("TLS");
		withCert.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		// Without key managers this context presents no client certificate.
		noCert.init(null, tmf.getTrustManagers(), null);
		URL login = new URL("https://localhost:" + port + "/login");
		String cookie = retry(() -> {
			HttpsURLConnection c = (HttpsURLConnection) login.openConnection();
			c.setSSLSocketFactory(withCert.getSocketFactory());
			assertEquals(200, c.getResponseCode()); // throws ConnectException while Jetty starts; getHeaderField would give null
			return c.getHeaderField("Set-Cookie");
		});
		assertTrue(cookie.startsWith("UserCredential=q0user:"), cookie);
		// The session key is everything after the first colon.
		assertEquals("q0user", CACCredentials.getUserid(cookie.substring(cookie.indexOf(':') + 1)));
		HttpsURLConnection c = (HttpsURLConnection) login.openConnection();
		c.setSSLSocketFactory(noCert.getSocketFactory());
		// Without a client certificate the HTTPS request fails before any response code arrives.
		assertThrows(IOException.class, c::getResponseCode);
	}

	@Test
	void cacServiceLogsInWithSessionKeyAndGivesServiceCredentials() throws Exception {
		// Both properties are set before the login server starts, and tearDown clears them.
		System.setProperty("cac.nossl", "true");
		System.setProperty("standin.login.service", CACAuthenticationService.class.getName());
		int port = port();
		LoginServer.start(LocateRegistry.createRegistry(Fixture.freePort())); // initializeService starts CACServer in the background
		String key = cac(port, "client.p12").split(":")[1];
		LoginServer server = LoginServer.get();
		CACAuthenticationService service = (CACAuthenticationService) server.getService();
		// The session key serves as the password.
		UserProfile profile = server.login("q0user", key, "app1");
		assertNotNull(profile);
		PasswordEntry pe = service.getPasswordEntry("q0user");
		// The password entry holds the key as its password, together with the service database
		// login.
		assertEquals(List.of(key, "q0service", "servicepw"), List.of(pe.getPassword(), pe.getDbUser(), pe.getDbPassword()));

		// Decrypted with the version stamp, the service credentials read user:password.
		assertEquals("q0service:servicepw", PasswordGenerator.getDecryptedPassword(service.getServiceUserCredentials(), RMAIO.getVersionStamp()));
		KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		// With a public key, the payload is opened with the matching private key and yields the
		// XML read below.
		String xml = service.getServiceUserCredentials(keys.getPublic()).getPayload(keys.getPrivate());
		assertEquals("q0service", CACCredentials.getServiceCredentialsUser(xml));
		assertEquals("servicepw", CACCredentials.getServiceCredentialsPassword(xml));
		assertEquals(Duration.ofMinutes(60), CACCredentials.getServiceCredentialsDuration(xml));
		assertTrue(CACCredentials.getServiceCredentialsServerDate(xml).isAfter(ZonedDateTime.now().minusMinutes(1)));

		// Logout drops the key both from CACCredentials and from the database session.
		assertTrue(server.logout(profile));
		assertNull(CACCredentials.getUserid(key));
		assertNull(Database.get().sessionUser(key));
		// keys expire after cac_session_expiration (the service's loop looks every 10 s)
		String other = cac(port, "client.p12").split(":")[1];
		// A new key taken after logout is valid at first.
		assertEquals("q0user", CACCredentials.getUserid(other));
		// Polls for up to 60 s until the key expires.
		for (int i = 0; i < 600 && CACCredentials.getUserid(other) != null; i++) Thread.sleep(100);
		assertNull(CACCredentials.getUserid(other));
	}
}
