/*
 * Runs UpdateMsg in a child JVM and checks that it replaces StartTime and EndTime in each
 * semicolon line with the current whole hour plus the given offsets. A TZ field on a line sets the
 * zone for that line; other lines use UTC. All other fields and plain lines stay unchanged, also
 * when the output file is the input file.
 */
package wcds.dbi.client;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import testsupport.Fixture;

class UpdateMsgTest {
	@TempDir
	Path dir;

	static final List<String> IN = Arrays.asList(
		"MSG1;StartTime=01Jan2000 0000;EndTime=02Jan2000 0000;Keep=me",
		"MSG2;TZ=Asia/Tokyo;StartTime=x;EndTime=y",
		"plain line");

	/** Current whole hour plus hours, as UpdateMsg prints it in the zone. */
	static String at(String tz, int hours) {
		SimpleDateFormat f = new SimpleDateFormat("ddMMMyyyy HH00", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone(tz));
		// Integer division by 3,600,000 ms truncates to the whole hour before the offset is added;
		// for example, 10:37 with -6 gives 04:00.
		return f.format(new Date((System.currentTimeMillis() / 3600000L + hours) * 3600000L));
	}

	static List<String> expected() {
		return Arrays.asList(
			"MSG1;StartTime=" + at("UTC", -6) + ";EndTime=" + at("UTC", 12) + ";Keep=me",
			"MSG2;TZ=Asia/Tokyo;StartTime=" + at("Asia/Tokyo", -6) + ";EndTime=" + at("Asia/Tokyo", 12),
			"plain line");
	}

	/** Runs UpdateMsg in a child JVM (UTC, US locale, home in the temp dir). */
	Fixture.Run run(String... args) throws Exception {
		return Fixture.run(List.of("user.timezone=UTC", "user.language=en", "user.country=US", "user.home=" + dir), null, UpdateMsg.class.getName(), args);
	}

	@Test
	void rewritesWindowKeepsRestHonoursTzAndSameFile() throws Exception {
		Path in = Files.write(dir.resolve("in.txt"), IN), out = dir.resolve("out.txt");
		// The expected lines are computed both before and after the run, so a run that crosses an
		// hour boundary still matches one of them.
		List<String> before = expected();
		Fixture.Run r = run("-6", "12", in.toString(), out.toString());
		assertEquals(0, r.exit(), r.out());
		List<String> got = Files.readAllLines(out);
		assertTrue(got.equals(before) || got.equals(expected()), got.toString());
		// Writing to a separate file must leave the input untouched.
		assertEquals(IN, Files.readAllLines(in));

		before = expected();
		r = run("-6", "12", in.toString(), in.toString());
		assertEquals(0, r.exit(), r.out());
		got = Files.readAllLines(in);
		assertTrue(got.equals(before) || got.equals(expected()), got.toString());
	}

	@Test
	void wrongArgumentCountPrintsUsageAndFails() throws Exception {
		// Three arguments instead of four must print usage and fail.
		Fixture.Run r = run("-6", "12", "in.txt");
		assertNotEquals(0, r.exit());
		assertTrue(r.out().contains("Usage:  UpdateMsg"), r.out());
	}
}
