package wcds.dbi.client;

import static org.junit.jupiter.api.Assertions.*;

import hec.db.ConnectionFactory;
import hec.db.DbConnection;
import hec.db.DbConnectionException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Database;
import standin.Server;
import testsupport.Fixture;

/** JdbcConnection's routes to a database connection. */
class JdbcConnectionTest {
	@TempDir
	Path dir;

	@BeforeEach
	void seed() throws Exception {
		// factories other tests left registered would take the first route
		for (var f : ConnectionFactory.getInstances()) ConnectionFactory.removeInstance(f.getDbConnection());
		Fixture.seed(Fixture.SEED);
		System.setProperty("CWMS_HOME", "stubs/example");
	}

	@AfterEach
	void clear() {
		System.clearProperty("CWMS_HOME");
	}

	/** Child JVM main: the no-argument route. */
	public static void main(String[] args) throws Exception {
		Connection c = JdbcConnection.getConnection();
		System.out.println(c == null ? "no connection" : "session " + Fixture.who(c));
	}

	/** Runs main in a child JVM with CWMS_HOME in its environment and the settings; its output. */
	static String child(String cwmsHome, String... settings) throws Exception {
		List<String> s = new ArrayList<>(List.of("$CWMS_HOME=" + cwmsHome, Database.SEED_PROPERTY + "=" + Fixture.SEED));
		s.addAll(List.of(settings));
		return Fixture.run(s, null, JdbcConnectionTest.class.getName()).out();
	}

	static Path home(Path at) throws Exception {
		Path props = Files.createDirectories(at.resolve("config/properties"));
		for (String f : new String[] {"dbi.properties", "dbi.conf"})
			Files.copy(Path.of("stubs/example/config/properties", f), props.resolve(f));
		return at;
	}

	@Test
	void filesAndServerSuiteRoutes() throws Exception {
		// a CWMS account user ("q1cwp123", CWMS_HOME ending in that name) logs in with dbi.conf's entry
		Path cwp = home(dir.resolve("q1cwp123"));
		assertTrue(child(cwp.toString(), "user.name=q1cwp123").contains("session q1cwp123 SWT"));
		// CWMS_HOME given as a System property alone serves the same
		assertTrue(Fixture.run(List.of("CWMS_HOME=" + cwp, Database.SEED_PROPERTY + "=" + Fixture.SEED, "user.name=q1cwp123"), null,
				JdbcConnectionTest.class.getName()).out().contains("session q1cwp123 SWT"));
		// any other user takes the entry for its name and the database from ~/db.conf (header line first)
		Files.writeString(dir.resolve("db.conf"), "header\nlocalhost:1521:CWMS q0user userpw\n");
		String db = home(dir.resolve("other")).toString();
		assertTrue(child(db, "user.name=q0user", "user.home=" + dir).contains("session q0user SWT"));
		// without an entry there: the server-suite login of dbi.user.name/dbi.user.pass
		String dbi = Fixture.startServer();
		try {
			assertTrue(child(db, "user.name=q0admin", "user.home=" + db, "cwms.dbi.server=" + dbi, "dbi.user.name=q0user", "dbi.user.pass=userpw")
					.contains("session q0user SWT"));
		} finally {
			Server.stop();
		}
	}

	@Test
	void byUserAndRegisteredFactories() throws Exception {
		assertEquals("q0user SWT", Fixture.who(JdbcConnection.getConnection("q0user", "userpw", "SWT")));
		assertThrows(DbConnectionException.class, () -> JdbcConnection.getConnection("q0user", "wrong", "SWT"));
		// the password argument may name a passwords file holding the user's entry for the URL
		Files.writeString(dir.resolve("pw"), "header\nlocalhost:1521:CWMS q0admin adminpw\n");
		Connection c = JdbcConnection.getConnection(Fixture.DB_URL, "q0admin", dir.resolve("pw").toString(), "SWT");
		assertEquals("q0admin SWT", Fixture.who(c));
		JdbcConnection.closeConnection(c);
		assertTrue(c.isClosed());

		List<DbConnection> made = new ArrayList<>();
		try {
			for (String[] u : new String[][] {{"q0user", "userpw"}, {"q0admin", "adminpw"}}) {
				DbConnection d = Fixture.db(u[0], u[1]);
				ConnectionFactory.newInstance(d);
				made.add(d);
			}
			// getConnection() takes the first registered factory's login
			assertEquals("q0user SWT", Fixture.who(JdbcConnection.getConnection()));
			assertEquals("q0admin SWT", Fixture.who(JdbcConnection.retrieveConnection(Fixture.DB_URL, "Q0ADMIN", "swt")));
			assertNull(JdbcConnection.retrieveConnection(Fixture.DB_URL, "q0admin", "NWDM"));
			assertNull(JdbcConnection.retrieveConnection(Fixture.DB_URL + "2", "q0user", "SWT"));
		} finally {
			for (DbConnection d : made) ConnectionFactory.removeInstance(d);
		}
	}
}
