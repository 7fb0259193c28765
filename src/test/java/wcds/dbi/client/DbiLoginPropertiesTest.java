/*
 * Checks that a server list written through DbiLoginProperties is read back by a fresh instance,
 * and that the stored entry parses into CustomDbiServerInfo and serializes back to the same
 * string. user.home is pointed at a JUnit temporary directory for the duration, so both instances
 * start from an empty location.
 */
package wcds.dbi.client;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The saved server list: DbiLoginProperties holding CustomDbiServerInfo strings. */
class DbiLoginPropertiesTest {
	@Test
	void savedServerListIsReadBackByNewInstance(@TempDir Path home) {
		String oldHome = System.getProperty("user.home");
		System.setProperty("user.home", home.toString());
		try {
			// The entry holds display name, DBI host, DBI port and login URL, separated by
			// semicolons; the expected DBI URL //dbhost:1099/DbiHandler is built from the second
			// and third fields, and the login port 2000 is taken from the fourth.
			String s = "Main;//dbhost;1099;//login:2000/Login";
			DbiLoginProperties props = new DbiLoginProperties();
			assertEquals("0", props.getProp("numberOfServers", "0"));
			props.setProp("numberOfServers", "1");
			props.setProp("server.DBIServer0", s);
			props.saveProperties();

			DbiLoginProperties again = new DbiLoginProperties();
			assertEquals("1", again.getProp("numberOfServers", "0"));
			CustomDbiServerInfo info = new CustomDbiServerInfo(again.getProp("server.DBIServer0"));
			assertEquals("Main", info.getDisplayName());
			assertEquals("//dbhost:1099/DbiHandler", info.getDbiUrl());
			assertEquals("//login:2000/Login", info.getLoginServerUrl());
			assertEquals(2000, info.getLoginServerPort());
			assertEquals(s, info.toSerializeString());
		} finally {
			// Restoring the old value keeps later tests in the same JVM from inheriting the
			// temporary home.
			System.setProperty("user.home", oldHome);
		}
	}
}
