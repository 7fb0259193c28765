package wcds.dbi.client;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class CustomDbiServerInfoTest {
	@Test
	void parsesAndSerializesBack() {
		String s = "Main;//dbhost;1099;//login:2000/Login";
		CustomDbiServerInfo info = new CustomDbiServerInfo(s);
		assertEquals("Main", info.getDisplayName());
		assertEquals("//dbhost:1099/DbiHandler", info.getDbiUrl());
		assertEquals("//login:2000/Login", info.getLoginServerUrl());
		assertEquals(2000, info.getLoginServerPort());
		assertEquals(s, info.toSerializeString());
	}
}
