package wcds.dbi.client;

import static org.junit.jupiter.api.Assertions.*;

import hec.db.ConnectionFactory;
import hec.db.DbConnection;
import hec.db.DbConnectionException;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Database;

/** J19: JdbcConnection's routes to a database connection. */
class JdbcConnectionTest {
	static final String SEED = "stubs/src/main/resources/standin/seed.txt";
	static final String URL = "jdbc:oracle:thin:@localhost:1521:CWMS";

	@TempDir
	Path dir;

	@BeforeEach
	void seed() throws Exception {
		// factories other tests left registered would take the first route
		for (var f : ConnectionFactory.getInstances()) ConnectionFactory.removeInstance(f.getDbConnection());
		System.setProperty(Database.SEED_PROPERTY, SEED);
		Database.reset();
		System.setProperty("CWMS_HOME", "stubs/example");
	}

	@AfterEach
	void clear() {
		System.clearProperty("CWMS_HOME");
	}

	/** "user office" of the session, as the cwms_util query answers it. */
	static String who(Connection c) throws Exception {
		try (PreparedStatement st = c.prepareStatement("select cwms_util.get_user_id, cwms_util.user_office_id from dual");
				ResultSet rs = st.executeQuery()) {
			rs.next();
			return rs.getString(1) + " " + rs.getString(2);
		}
	}

	/** Child JVM main: the no-argument route. */
	public static void main(String[] args) throws Exception {
		Connection c = JdbcConnection.getConnection();
		System.out.println(c == null ? "no connection" : "session " + who(c));
	}

	/** Runs main in a child JVM with CWMS_HOME in its environment and the -D settings. */
	static String child(String cwmsHome, String... settings) throws Exception {
		List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")), "-D" + Database.SEED_PROPERTY + "=" + SEED));
		for (String s : settings) cmd.add("-D" + s);
		cmd.add(JdbcConnectionTest.class.getName());
		ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
		pb.environment().put("CWMS_HOME", cwmsHome);
		Process p = pb.start();
		String out = new String(p.getInputStream().readAllBytes());
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		return out;
	}

	static Path home(Path at) throws Exception {
		Path props = Files.createDirectories(at.resolve("config/properties"));
		for (String f : new String[] {"dbi.properties", "dbi.conf"})
			Files.copy(Path.of("stubs/example/config/properties", f), props.resolve(f));
		return at;
	}

	@Test
	void filesRoutes() throws Exception {
		// a CWMS account user ("q1cwp123", CWMS_HOME ending in that name) logs in with dbi.conf's entry
		Path cwp = home(dir.resolve("q1cwp123"));
		assertTrue(child(cwp.toString(), "user.name=q1cwp123").contains("session q1cwp123 SWT"));
		// any other user takes the entry for its name and the database from ~/db.conf (header line first)
		Files.writeString(dir.resolve("db.conf"), "header\nlocalhost:1521:CWMS q0user userpw\n");
		String db = home(dir.resolve("other")).toString();
		assertTrue(child(db, "user.name=q0user", "user.home=" + dir).contains("session q0user SWT"));
	}

	@Test
	void byUserAndRegisteredFactories() throws Exception {
		assertEquals("q0user SWT", who(JdbcConnection.getConnection("q0user", "userpw", "SWT")));
		assertThrows(DbConnectionException.class, () -> JdbcConnection.getConnection("q0user", "wrong", "SWT"));
		// the password argument may name a passwords file holding the user's entry for the URL
		Files.writeString(dir.resolve("pw"), "header\nlocalhost:1521:CWMS q0admin adminpw\n");
		Connection c = JdbcConnection.getConnection(URL, "q0admin", dir.resolve("pw").toString(), "SWT");
		assertEquals("q0admin SWT", who(c));
		JdbcConnection.closeConnection(c);
		assertTrue(c.isClosed());

		List<DbConnection> made = new ArrayList<>();
		try {
			for (String[] u : new String[][] {{"q0user", "userpw"}, {"q0admin", "adminpw"}}) {
				DbConnection d = new DbConnection("db-oracle");
				d.setDatabaseUrl(URL);
				d.setUserName(u[0]);
				d.setPassword(u[1]);
				d.setSessionOfficeId("SWT");
				ConnectionFactory.newInstance(d);
				made.add(d);
			}
			// getConnection() takes the first registered factory's login
			assertEquals("q0user SWT", who(JdbcConnection.getConnection()));
			assertEquals("q0admin SWT", who(JdbcConnection.retrieveConnection(URL, "Q0ADMIN", "swt")));
			assertNull(JdbcConnection.retrieveConnection(URL, "q0admin", "NWDM"));
			assertNull(JdbcConnection.retrieveConnection(URL + "2", "q0user", "SWT"));
		} finally {
			for (DbConnection d : made) ConnectionFactory.removeInstance(d);
		}
	}
}
