package testsupport;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import hec.db.DbConnection;
import standin.Database;

/** Seeds the database stand-in, starts the stand-in server in this JVM and runs programs in child JVMs. */
public class Fixture {
	public static final String SEED = "stubs/src/main/resources/standin/seed.txt", DB_URL = "jdbc:oracle:thin:@localhost:1521:CWMS";

	/** Points the database stand-in at the seed file; it loads afresh on next use. */
	public static void seed(String file) {
		System.setProperty(Database.SEED_PROPERTY, file);
		Database.reset();
	}

	/** A db-oracle connection description for user on the seeded database, office SWT. */
	public static DbConnection db(String user, String password) {
		DbConnection c = new DbConnection("db-oracle");
		c.setDatabaseUrl(DB_URL);
		c.setUserName(user);
		c.setPassword(password);
		c.setSessionOfficeId("SWT");
		return c;
	}

	/** "user office" of the session, as the cwms_util query answers it. */
	public static String who(Connection c) throws Exception {
		try (PreparedStatement st = c.prepareStatement("select cwms_util.get_user_id, cwms_util.user_office_id from dual");
				ResultSet rs = st.executeQuery()) {
			rs.next();
			return rs.getString(1) + " " + rs.getString(2);
		}
	}

	/** A port nobody listens on now. */
	public static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** Sets the "key=value" settings, starts the stand-in server (fresh store) on a free port and returns its DBI url. */
	public static String startServer(String... settings) throws Exception {
		Database.reset();
		for (String s : settings) System.setProperty(s.substring(0, s.indexOf('=')), s.substring(s.indexOf('=') + 1));
		int port = freePort();
		standin.Server.start(port);
		return "rmi://localhost:" + port + "/DbiHandler";
	}

	/** Writes text to a new temporary file and returns its path. */
	public static String file(String text) throws IOException {
		Path p = Files.createTempFile("fixture", ".txt");
		p.toFile().deleteOnExit();
		return Files.writeString(p, text).toString();
	}

	/** Exit code and combined output of a child JVM. */
	public record Run(int exit, String out) {}

	/** Runs mainClass in a child JVM with settings ("key=value" as -D, "$NAME=value" in its environment) and args; stdin as given (may be null). */
	public static Run run(List<String> settings, String stdin, String mainClass, String... args) throws Exception {
		List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")), "-Djava.rmi.server.hostname=localhost"));
		ProcessBuilder pb = new ProcessBuilder(cmd);
		for (String s : settings) {
			if (s.startsWith("$")) pb.environment().put(s.substring(1, s.indexOf('=')), s.substring(s.indexOf('=') + 1));
			else cmd.add("-D" + s);
		}
		cmd.add(mainClass);
		cmd.addAll(Arrays.asList(args));
		File out = File.createTempFile("child", ".out");
		out.deleteOnExit();
		Process p = pb.redirectErrorStream(true).redirectOutput(out).start();
		try (var in = p.getOutputStream()) {
			if (stdin != null) in.write(stdin.getBytes(StandardCharsets.UTF_8));
		}
		boolean ended = p.waitFor(60, TimeUnit.SECONDS);
		if (!ended) p.destroyForcibly().waitFor();
		return new Run(ended ? p.exitValue() : -999, Files.readString(out.toPath()));
	}
}
