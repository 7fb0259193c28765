package wcds.dbi.client;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Database;
import standin.Server;
import testsupport.Fixture;
import testsupport.Fixture.Run;

/** The command-line programs against the stand-in server, each in a child JVM. */
class DbiProgramsTest {
	/**
	 * One office, two locations and one hourly series of five values from 01:00 UTC; the tests
	 * below rely on 723.2 at 02:00 and 723.4 at 03:00, and RmiDbiWrapperTest reuses this seed with
	 * an extra user row.
	 */
	static final String SEED = "office;SWT\nlocation;NAB.AXEMA;SWT;40.1;-75.2;120.5;Axema gage\nlocation;KEYS;SWT;36.1;-96.2;723;Keystone\n"
			+ "ts;KEYS.Elev.Inst.1Hour.0.OBS;ft;2005-01-01T01:00:00Z;60;723.1,723.2,723.4,723.3,723.0\n";
	static List<String> settings, noDbi;

	@BeforeAll
	static void start() throws Exception {
		// The URL returned by startServer contains the DbiHandler binding, which noDbi rewrites;
		// user.timezone=GMT makes each child read the seed's time strings in GMT.
		settings = List.of("cwms.dbi.server=" + Fixture.startServer("standin.db.seed=" + Fixture.file(SEED), "standin.dbi.authenticator=none"),
				"user.timezone=GMT");
		noDbi = List.of(settings.get(0).replace("DbiHandler", "NoDbi"), "user.timezone=GMT");
	}

	/** Runs a program against the DBI while it refuses every call (no login session). */
	static Run refused(String mainClass, String... args) throws Exception {
		System.setProperty("standin.dbi.authenticator", "login");
		try {
			return Fixture.run(settings, null, mainClass, args);
		} finally {
			System.setProperty("standin.dbi.authenticator", "none");
		}
	}

	@AfterAll
	static void stop() {
		Server.stop();
		Database.reset();
	}

	/**
	 * Epoch milliseconds of an ISO instant, for comparison with stored times.
	 */
	static long t(String iso) {
		return Instant.parse(iso).toEpochMilli();
	}

	@Test
	void tsFeedStoresEveryTransaction() throws Exception {
		// The run must report 4 of 4 returns and end with the closing line; the stored series must
		// then start at 01:00 and have its fourth time at 04:00, one hour per transaction.
		Run r = Fixture.run(settings, null, "wcds.dbi.client.TsFeed", "FEED.Elev.Inst.1Hour.0.T", "3", "4", "0");
		assertTrue(r.out().contains("Got return :4/4") && r.out().endsWith("Got all of the returns. Exiting.\n"), r.out());
		// transaction i starts at 01Jan2005 0100 + i hours with at least one value
		Database.Series s = Database.get().retrieveTs("FEED.Elev.Inst.1Hour.0.T", 0, Long.MAX_VALUE);
		assertEquals(t("2005-01-01T01:00:00Z"), s.times[0]);
		assertTrue(s.times.length >= 4 && s.times[3] == t("2005-01-01T04:00:00Z"));
		// no DBI bound: every send fails and the feed still ends (-999: killed after 60 s)
		assertNotEquals(-999, Fixture.run(noDbi, null, "wcds.dbi.client.TsFeed", "FEED.Elev.Inst.1Hour.0.T", "3", "2", "0").exit());
	}

	@Test
	void tsRetrieveSkipsCommentsAndPrintsEachReturn() throws Exception {
		// The list has a comment line, a blank line and two requests; 02:00 to 04:00 takes three
		// hourly values (both ends included), and the whole day takes all five seeded ones.
		String list = Fixture.file("// comment\nKEYS.Elev.Inst.1Hour.0.OBS;01Jan2005 0200;01Jan2005 0400\n\nKEYS.Elev.Inst.1Hour.0.OBS;01Jan2005 0000;02Jan2005 0000\n");
		Run r = Fixture.run(settings, null, "wcds.dbi.client.TsRetrieve", list, "1");
		assertEquals(0, r.exit(), r.out());
		assertTrue(r.out().contains("KEYS.Elev.Inst.1Hour.0.OBS:3 Values.") && r.out().contains("KEYS.Elev.Inst.1Hour.0.OBS:5 Values."), r.out());
	}

	@Test
	void tsRetrieveEndsWhenNothingIsSent() throws Exception {
		// A missing list file must end with status 255 and a list holding only a comment must end
		// with 0; with no DBI bound, or with every call refused, the program must still terminate.
		assertEquals(255, Fixture.run(settings, null, "wcds.dbi.client.TsRetrieve", "no-such-list.txt").exit());
		assertEquals(0, Fixture.run(settings, null, "wcds.dbi.client.TsRetrieve", Fixture.file("// only a comment\n")).exit());
		String list = Fixture.file("KEYS.Elev.Inst.1Hour.0.OBS;01Jan2005 0200;01Jan2005 0400\n");
		assertNotEquals(-999, Fixture.run(noDbi, null, "wcds.dbi.client.TsRetrieve", list).exit());
		assertNotEquals(-999, refused("wcds.dbi.client.TsRetrieve", list).exit());
	}

	@Test
	void locRetrievePrintsLocationsFoundIgnoringCase() throws Exception {
		// The requests use lower-case nab.axema and mixed-case Keys, yet they must match the
		// upper-case seeded ids.
		Run r = Fixture.run(List.of(settings.get(0), "wcds.debug=2"), null, "wcds.dbi.client.LocRetrieve", Fixture.file("nab.axema;\n\n// comment\nKeys;\n"));
		assertTrue(r.out().contains("LOCATION  NAB.AXEMA; Axema gage;") && r.out().contains("LOCATION  KEYS; Keystone;"), r.out());
		assertTrue(r.out().contains("2 out of 2 returned."), r.out());
	}

	@Test
	void locRetrieveEndsWhenNothingIsSent() throws Exception {
		assertEquals(255, Fixture.run(settings, null, "wcds.dbi.client.LocRetrieve", "no-such-list.txt").exit());
		// An empty list sends nothing and must exit with 0.
		assertEquals(0, Fixture.run(settings, null, "wcds.dbi.client.LocRetrieve", Fixture.file("")).exit());
		assertNotEquals(-999, refused("wcds.dbi.client.LocRetrieve", Fixture.file("KEYS;\n")).exit());
	}

	@Test
	void bulkLoadStoresEachTranslatedRecord() throws Exception {
		// Each record is a pathname line followed by time;value rows; the translation file maps
		// each pathname to a time series id, so the two records are stored in two series.
		String dss = Fixture.file("/SWT/BULK/ELEV//1HOUR/OBS/\n01Jan2005 0100;1.5\n01Jan2005 0200;2.5\n/SWT/BULK/FLOW//IR-DAY/OBS/\n01Jan2005 0115;100\n");
		String trans = Fixture.file("/SWT/BULK/ELEV//1HOUR/OBS/=BULK.Elev.Inst.1Hour.0.DSS\n/SWT/BULK/FLOW//IR-DAY/OBS/=BULK.Flow.Inst.0.0.DSS\n");
		Run r = Fixture.run(settings, null, "wcds.dbi.client.RmiWcdsBulkLoad", trans, dss);
		assertEquals(0, r.exit(), r.out());
		assertArrayEquals(new double[] {1.5, 2.5}, Database.get().retrieveTs("BULK.Elev.Inst.1Hour.0.DSS", 0, Long.MAX_VALUE).values);
		// The irregular record keeps its 01:15 time rather than being moved to an hourly slot.
		assertArrayEquals(new long[] {t("2005-01-01T01:15:00Z")}, Database.get().retrieveTs("BULK.Flow.Inst.0.0.DSS", 0, Long.MAX_VALUE).times);
		// refused sends are not waited for
		assertNotEquals(-999, refused("wcds.dbi.client.RmiWcdsBulkLoad", trans, dss).exit());
	}

	@Test
	void dssClientExtractsPostsAndSkipsInvalidRequests() throws Exception {
		// The Extract writes to out, and the Post reads the three rows of in; its 01:00 to 02:00
		// window keeps only 5 and 7.
		String out = Fixture.file(""), in = Fixture.file("/SWT/KEYS/ELEV//1HOUR/IN/\n01Jan2005 0100;5\n01Jan2005 0200;7\n01Jan2005 0300;9\n");
		String servers = "DssServer=DssServer;FileServer=FileServer;";
		// After the first line come a valid Extract for 02:00 to 03:00, a malformed Extract, and a
		// Post.
		String stdin = "EP;localhost;SPACE\n"
				+ "Type=Extract;" + servers + "File=" + out + ";Path=/SWT/KEYS/ELEV//1HOUR/OUT/;TsId=KEYS.Elev.Inst.1Hour.0.OBS;StartTime=01Jan2005 0200;EndTime=01Jan2005 0300;TZ=GMT\n"
				+ "Type=Extract;StartTime=bad\n"
				+ "Type=Post;" + servers + "File=" + in + ";Path=/SWT/KEYS/ELEV//1HOUR/IN/;TsId=KEYS.Elev.Inst.1Hour.0.IN;StartTime=01Jan2005 0100;EndTime=01Jan2005 0200\n";
		Run r = Fixture.run(settings, stdin, "wcds.dbi.client.RmiDssDbiClient");
		assertEquals(0, r.exit(), r.out());
		// The malformed request is echoed and skipped, and the Post after it is still processed.
		assertTrue(r.out().contains("Request is: Type=Extract;StartTime=bad"), r.out());
		assertTrue(r.out().matches("(?s).*Extract /SWT/KEYS/ELEV//1HOUR/OUT/ +2 +723.200 +723.400.*Post KEYS.Elev.Inst.1Hour.0.IN +2 +5.000 +7.000.*"), r.out());
		assertTrue(Files.readString(Paths.get(out)).contains("01Jan2005 0300;723.4"));
		assertArrayEquals(new double[] {5, 7}, Database.get().retrieveTs("KEYS.Elev.Inst.1Hour.0.IN", 0, Long.MAX_VALUE).values);
		// Empty stdin, or no DBI bound, must give a nonzero exit.
		assertNotEquals(0, Fixture.run(settings, "", "wcds.dbi.client.RmiDssDbiClient").exit());
		assertNotEquals(0, Fixture.run(noDbi, stdin, "wcds.dbi.client.RmiDssDbiClient").exit());
	}
}
