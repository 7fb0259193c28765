package testsupport;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Starts the stand-in server in this JVM and runs programs in child JVMs. */
public class Fixture {
	/** A port nobody listens on now. */
	public static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** Sets the "key=value" settings, starts the stand-in server on a free port and returns its DBI url. */
	public static String startServer(String... settings) throws Exception {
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

	/** Runs mainClass in a child JVM with -D settings ("key=value") and args; stdin as given (may be null). */
	public static Run run(List<String> settings, String stdin, String mainClass, String... args) throws Exception {
		List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")), "-Djava.rmi.server.hostname=localhost"));
		for (String s : settings) cmd.add("-D" + s);
		cmd.add(mainClass);
		cmd.addAll(Arrays.asList(args));
		File out = File.createTempFile("child", ".out");
		out.deleteOnExit();
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(out).start();
		try (var in = p.getOutputStream()) {
			if (stdin != null) in.write(stdin.getBytes(StandardCharsets.UTF_8));
		}
		boolean ended = p.waitFor(60, TimeUnit.SECONDS);
		if (!ended) p.destroyForcibly().waitFor();
		return new Run(ended ? p.exitValue() : -999, Files.readString(out.toPath()));
	}
}
