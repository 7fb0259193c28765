package rma.util;

import static org.junit.jupiter.api.Assertions.*;

import hec.data.DataSetIllegalArgumentException;
import hec.data.tx.DataSetTx;
import hec.data.tx.DescriptionTx;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.GregorianCalendar;
import org.junit.jupiter.api.Test;

/** Parsing and data-set rules that TsRetrieve, TsFeed, RmiWcdsBulkLoad and RmiDssDbiClient rest on. */
class SharedRulesTest {
	@Test
	void parseRules() {
		assertEquals(12, RMAIO.parseInt(" 12 "));
		assertEquals(Integer.MIN_VALUE, RMAIO.parseInt(null));
		assertEquals(Integer.MIN_VALUE, RMAIO.parseInt("x"));
		assertEquals(10, RMAIO.parseInt("", 10));
		assertEquals(1440L, RMAIO.parseLong("1.5", 1440L));
		assertEquals(new GregorianCalendar(1998, 10, 1, 0, 30).getTimeInMillis(), RMAIO.parseDate("01Nov1998 0030"));
		assertEquals(new GregorianCalendar(1998, 10, 2).getTimeInMillis(), RMAIO.parseDate("01Nov1998 2400"));
		assertEquals(Long.MAX_VALUE, RMAIO.parseDate("31Feb1998 0030"));
		assertEquals(Long.MAX_VALUE, RMAIO.parseDate("01Nov1998 0030x"));
		assertEquals("/A/B/FLOW//1HOUR/OBS/", RMAIO.getType("/A/B/FLOW//1HOUR/OBS/ = B.Flow.Inst.1Hour.0.OBS", "="));
		assertEquals(900000L, new TimeInterval("mi", 15).getInterval());
		assertThrows(IllegalArgumentException.class, () -> new TimeInterval("xx", 15));
	}

	@Test
	void dataSetRules() {
		DescriptionTx hourly = new DescriptionTx("LOC.Flow.Inst.1Hour.0.OBS");
		assertEquals("cfs", hourly.getParameter().getUnits().toString());
		long t0 = new GregorianCalendar(2005, 0, 1, 1, 0).getTimeInMillis();
		DataSetTx ds = new DataSetTx(hourly, t0, new double[]{1, DataSetTx.MISSING, 5}, null, null);
		assertArrayEquals(new long[]{t0, t0 + 3600000L, t0 + 7200000L}, ds.getTimes());
		assertThrows(DataSetIllegalArgumentException.class, () -> new DescriptionTx("LOC.Flow.Inst.7Fortnights.0.OBS"));
		DescriptionTx irr = new DescriptionTx("LOC.Flow.Inst.0.0.OBS");
		assertFalse(irr.getInterval().isRegular());
		assertThrows(DataSetIllegalArgumentException.class, () -> new DataSetTx(irr, t0, new double[]{1}, null, null));
		assertThrows(DataSetIllegalArgumentException.class, () -> new DataSetTx(irr, new long[]{t0, t0}, new double[]{1, 2}, null, null));

		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			ds.tabulateStatistics();
		} finally {
			System.setOut(old);
		}
		assertTrue(buf.toString().contains("count=2 missing=1 min=1.0 max=5.0 mean=3.0"), buf.toString());
	}
}
