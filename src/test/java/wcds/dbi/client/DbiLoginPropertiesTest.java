package wcds.dbi.client;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DbiLoginPropertiesTest {
	@Test
	void savedServerListIsReadBackByNewInstance(@TempDir Path home) {
		String oldHome = System.getProperty("user.home");
		System.setProperty("user.home", home.toString());
		try {
			DbiLoginProperties props = new DbiLoginProperties();
			assertEquals("0", props.getProp("numberOfServers", "0"));
			props.setProp("numberOfServers", "1");
			props.setProp("server.DBIServer0", new CustomDbiServerInfo("Main;//dbhost;1099;//login:2000/Login").toSerializeString());
			props.saveProperties();

			DbiLoginProperties again = new DbiLoginProperties();
			assertEquals("1", again.getProp("numberOfServers", "0"));
			assertEquals("//dbhost:1099/DbiHandler", new CustomDbiServerInfo(again.getProp("server.DBIServer0")).getDbiUrl());
		} finally {
			System.setProperty("user.home", oldHome);
		}
	}
}
