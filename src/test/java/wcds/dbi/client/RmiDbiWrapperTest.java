package wcds.dbi.client;

import static org.junit.jupiter.api.Assertions.*;

import hec.data.tx.DataSetTx;
import hec.data.tx.DataSetTxTemplate;
import hec.data.tx.DescriptionTx;
import hec.db.DbConnectionException;
import hec.msgsystem.ObservableActionCallbackImpl;

import java.sql.Connection;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Database;
import standin.Server;
import testsupport.Fixture;
import wcds.lang.Action;

/** RmiDbiWrapper against the stand-in DBI; store connections by the DBI's ACL login info. */
class RmiDbiWrapperTest {
	static String url;

	@BeforeAll
	static void start() throws Exception {
		// The extra user row gives the ACL test a database login to map localhost onto.
		url = Fixture.startServer("standin.db.seed=" + Fixture.file(DbiProgramsTest.SEED + "user;dbiuser;pw1;DBI User;0;SWT;Y;admin;\n"),
				"standin.dbi.authenticator=none");
	}

	@AfterAll
	static void stop() {
		Server.stop();
		Database.reset();
		// The authenticator is reset here as well, since a failed ACL test could leave it changed
		// for later classes.
		System.setProperty("standin.dbi.authenticator", "none");
	}

	@Test
	@SuppressWarnings("deprecation")
	void sendWhileDbiDownIsQueuedAndRetransmitted() throws Exception {
		RmiDbiWrapper wrapper = new RmiDbiWrapper(url);
		assertEquals("SWT", wrapper.getOfficeId());
		assertTrue(wrapper.getDbiStatus().startsWith("DBI up since"), wrapper.getDbiStatus());
		Server.stop();
		DescriptionTx desc = new DescriptionTx("KEYS.Elev.Inst.1Hour.0.OBS");
		ObservableActionCallbackImpl ac = new ObservableActionCallbackImpl();
		ac.setAction(new Action(new DataSetTxTemplate(desc, 0, Long.MAX_VALUE), desc, Action.RETRIEVE, "DBI", "TEST"));
		BlockingQueue<Object> returns = new ArrayBlockingQueue<>(1);
		// The observer pushes each answer into a one-slot queue, so the test can block until the
		// asynchronous return arrives.
		ac.addObserver((o, arg) -> returns.add(arg));
		assertFalse(wrapper.sendToDbi(ac));
		assertEquals(1, wrapper.size());
		assertEquals("Not connected to DBI.", wrapper.getDbiStatus());
		// The port is cut out of the server URL by the regex, so the restarted server listens
		// where the wrapper already points.
		Server.start(Integer.parseInt(url.replaceAll(".*:(\\d+)/.*", "$1")));
		// retransmit reports how many queued sends it resent; the returned action must carry the
		// five seeded values.
		assertEquals(1, wrapper.retransmit());
		Action back = (Action) returns.poll(20, TimeUnit.SECONDS);
		assertEquals(5, ((DataSetTx) back.getData()).getNumberValues());
	}

	@Test
	void aclRouteGivesStoreConnectionsOtherHostsNone() throws Exception {
		System.setProperty("standin.dbi.authenticator", "AclFile");
		System.setProperty("standin.dbi.acl", Fixture.file("localhost=dbiuser\n"));
		RmiDbiWrapper wrapper = new RmiDbiWrapper(url);
		try {
			Connection pooled = wrapper.getPooledConnection();
			assertEquals("dbiuser SWT", Fixture.who(pooled));
			pooled.close();
			Connection shared = wrapper.getSharedConnection();
			// Repeated calls give the same shared connection, while the pooled one is closed after
			// use.
			assertSame(shared, wrapper.getSharedConnection());
			assertEquals("dbiuser SWT", Fixture.who(shared));
			// Once the ACL names only another address, localhost has no login info and the wrapper
			// throws.
			System.setProperty("standin.dbi.acl", Fixture.file("192.0.2.1=dbiuser\n"));
			assertThrows(DbConnectionException.class, wrapper::getConnectionLoginInfo);
		} finally {
			wrapper.close();
			System.setProperty("standin.dbi.authenticator", "none");
			System.clearProperty("standin.dbi.acl");
		}
	}
}
