package wcds.dbi.client;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;

import org.junit.jupiter.api.Test;

import standin.Database;
import testsupport.Fixture;

/** J14 connections: the wrapper's database client gets the DBI's (ACL) login details and hands out store connections. */
class RmiDbiWrapperConnectionTest {
	@Test
	void connectionsForTheDbisLoginInfo() throws Exception {
		String dbi = Fixture.startServer(Database.SEED_PROPERTY + "=stubs/src/main/resources/standin/seed.txt",
				"standin.dbi.authenticator=AclFile", "standin.dbi.acl=" + Fixture.file("localhost=q0user\n"));
		Database.reset();
		RmiDbiWrapper w = new RmiDbiWrapper(dbi);
		try {
			Connection pooled = w.getPooledConnection();
			assertEquals("q0user SWT", JdbcConnectionTest.who(pooled));
			pooled.close();
			Connection shared = w.getSharedConnection();
			assertSame(shared, w.getSharedConnection());
			assertEquals("q0user SWT", JdbcConnectionTest.who(shared));
			assertTrue(w.isLoggedOn());
		} finally {
			w.close();
			System.clearProperty("standin.dbi.authenticator");
			System.clearProperty("standin.dbi.acl");
			standin.Server.stop();
		}
	}
}
