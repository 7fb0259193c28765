package wcds.dbi.client;

import static org.junit.jupiter.api.Assertions.*;

import hec.data.tx.DataSetTx;
import hec.db.ConnectionFactory;
import hec.db.DbConnection;
import hec.db.DbConnectionException;

import java.io.BufferedReader;
import java.io.StringReader;
import java.time.Instant;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.ClientExample;
import standin.Database;

/** J20: "tsId;window" lines retrieved straight from the database through the example's subclass. */
class AbstractTsRetrieveDirectTest {
	DbConnection made;

	@AfterEach
	void drop() throws Exception {
		// the retrieval keeps its factory registered; later tests expect none
		if (made != null && ConnectionFactory.getInstance(made) != null) ConnectionFactory.removeInstance(made);
	}

	@BeforeEach
	void seed() {
		System.setProperty(Database.SEED_PROPERTY, "stubs/src/main/resources/standin/seed.txt");
		Database.reset();
	}

	ClientExample.Retrieve retrieve(String lines, String password) {
		DbConnection c = new DbConnection("db-oracle");
		c.setDatabaseUrl("jdbc:oracle:thin:@localhost:1521:CWMS");
		c.setUserName("q0user");
		c.setPassword(password);
		c.setSessionOfficeId("SWT");
		made = c;
		return new ClientExample.Retrieve(new BufferedReader(new StringReader(lines)), c);
	}

	static long t(String iso) {
		return Instant.parse(iso).toEpochMilli();
	}

	@Test
	void linesComeBackAsSeededValues() throws Exception {
		List<DataSetTx> l = retrieve("# comment\n// comment\n\n"
				+ "KEYS.Elev.Inst.1Hour.0.Ccp-Rev;2026-12-01T01:00:00Z/2026-12-01T02:00:00Z\n"
				+ ";\n"
				// no window: the previous line's window stays
				+ "TULA.Flow.Inst.1Hour.0.Ccp-Rev\n"
				+ "NONE.Flow.Inst.1Hour.0.Ccp-Rev;2026-12-01T00:00:00Z/2026-12-02T00:00:00Z\n", "userpw").call();
		assertEquals(3, l.size());
		assertArrayEquals(new double[] {720.6, 720.8}, l.get(0).getValues());
		assertArrayEquals(new long[] {t("2026-12-01T01:00:00Z"), t("2026-12-01T02:00:00Z")}, l.get(0).getTimes());
		assertArrayEquals(new double[] {1250, 1300}, l.get(1).getValues());
		assertEquals("NONE.Flow.Inst.1Hour.0.Ccp-Rev", l.get(2).getDescriptionTx().toString());
		assertEquals(0, l.get(2).getNumberValues());
	}

	@Test
	void wrongPasswordFailsToConnect() {
		ClientExample.Retrieve r = retrieve("KEYS.Elev.Inst.1Hour.0.Ccp-Rev;60\n", "wrong");
		assertThrows(DbConnectionException.class, r::call);
		assertFalse(r.isConnected());
	}
}
