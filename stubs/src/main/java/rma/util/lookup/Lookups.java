// Stand-in for the host suite's named-services lookup.
package rma.util.lookup;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;

public class Lookups {
	private final String _path;

	private Lookups(String path) {
		_path = path;
	}

	public static Lookups forPath(String path) {
		return new Lookups(path);
	}

	/** First class named in classpath resources META-INF/namedservices/PATH/TYPE-NAME, created; null when none. */
	public <T> T lookup(Class<T> type) {
		String res = "META-INF/namedservices/" + _path + "/" + type.getName();
		try {
			ClassLoader cl = Lookups.class.getClassLoader();
			Enumeration<URL> urls = cl.getResources(res);
			while (urls.hasMoreElements()) {
				try (BufferedReader r = new BufferedReader(new InputStreamReader(urls.nextElement().openStream(), StandardCharsets.UTF_8))) {
					for (String line; (line = r.readLine()) != null; ) {
						line = line.trim();
						if (line.isEmpty() || line.startsWith("#")) continue;
						return type.cast(Class.forName(line, true, cl).getDeclaredConstructor().newInstance());
					}
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException("Lookup of " + res + " failed: " + e, e);
		}
		return null;
	}
}
