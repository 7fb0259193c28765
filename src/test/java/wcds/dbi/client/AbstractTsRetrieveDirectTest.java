/*
 * Feeds the retrieval comment lines, a blank line, a line that is only ';', a line without a
 * window and an id that has no data. It checks that only the three lines naming an id give a
 * series, in input order, with the seeded values and times.
 */
package wcds.dbi.client;

import static org.junit.jupiter.api.Assertions.*;

import hec.data.tx.DataSetTx;
import hec.db.ConnectionFactory;
import hec.db.DbConnection;

import java.io.BufferedReader;
import java.io.StringReader;
import java.time.Instant;
import java.util.List;

import org.junit.jupiter.api.Test;

import standin.ClientExample;
import testsupport.Fixture;

/** "tsId;window" lines retrieved straight from the database through the example's subclass. */
class AbstractTsRetrieveDirectTest {
	@Test
	void linesComeBackAsSeededValues() throws Exception {
		Fixture.seed(Fixture.SEED);
		DbConnection db = Fixture.db("q0user", "userpw");
		List<DataSetTx> l;
		try {
			// call() runs the whole retrieval on this thread and returns one series for each id
			// line read.
			l = new ClientExample.Retrieve(new BufferedReader(new StringReader("# comment\n// comment\n\n"
					+ "KEYS.Elev.Inst.1Hour.0.Ccp-Rev;2026-12-01T01:00:00Z/2026-12-01T02:00:00Z\n"
					+ ";\n"
					// no window: the previous line's window stays
					+ "TULA.Flow.Inst.1Hour.0.Ccp-Rev\n"
					+ "NONE.Flow.Inst.1Hour.0.Ccp-Rev;2026-12-01T00:00:00Z/2026-12-02T00:00:00Z\n")), db).call();
		} finally {
			// the retrieval keeps its factory registered; later tests expect none
			if (ConnectionFactory.getInstance(db) != null) ConnectionFactory.removeInstance(db);
		}
		assertEquals(3, l.size());
		assertArrayEquals(new double[] {720.6, 720.8}, l.get(0).getValues());
		assertArrayEquals(new long[] {Instant.parse("2026-12-01T01:00:00Z").toEpochMilli(), Instant.parse("2026-12-01T02:00:00Z").toEpochMilli()},
				l.get(0).getTimes());
		// TULA gets two hourly values because it reuses the one-hour window of the KEYS line.
		assertArrayEquals(new double[] {1250, 1300}, l.get(1).getValues());
		// An id with no data in the window still yields a series, named by the id but holding no
		// values.
		assertEquals("NONE.Flow.Inst.1Hour.0.Ccp-Rev", l.get(2).getDescriptionTx().toString());
		assertEquals(0, l.get(2).getNumberValues());
	}
}
