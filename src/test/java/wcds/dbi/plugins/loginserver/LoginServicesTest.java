/*
 * Tests two pieces of login-server code. The first test seeds the database, starts LoginServer on
 * a fresh RMI registry and drives its OracleAuthenticationService through login, failed logins,
 * logout and password-entry changes, checking both the recorded application sessions and the
 * service's cached entries. The second test feeds UserManagementPlugin.main a dynamic proxy and
 * checks which listeners it registers for each authentication type.
 */
package wcds.dbi.plugins.loginserver;

import static org.junit.jupiter.api.Assertions.*;

import hec.csinterface.ControllableServer;
import hec.csinterface.RmiLogin;
import hec.security.AuthenticationServiceException;
import hec.security.AuthenticationType;
import hec.security.PasswordEntry;
import hec.security.UserAuthenticationRequest;
import hec.security.UserProfile;
import hec.server.UserManagementAgent;

import java.lang.reflect.Proxy;
import java.rmi.registry.LocateRegistry;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.Database;
import standin.LoginServer;
import testsupport.Fixture;

/** OracleAuthenticationService in the login server stand-in; UserManagementPlugin's registration. */
class LoginServicesTest {
	@AfterEach
	void stop() {
		// Runs after every test, including the one that never starts a server.
		LoginServer.stop();
	}

	@Test
	void oracleServiceLogsInRecordsSessionsAndCaches() throws Exception {
		Fixture.seed(Fixture.SEED);
		// Both properties are set before LoginServer.start, and the office SWT is the one later
		// passed to addPasswordEntry.
		System.setProperty("cwms.dbi.ConnectUsingUrl", Fixture.DB_URL);
		System.setProperty("cwms.dbi.OfficeId", "SWT");
		LoginServer.start(LocateRegistry.createRegistry(Fixture.freePort()));
		LoginServer server = LoginServer.get();
		OracleAuthenticationService service = (OracleAuthenticationService) server.getService();

		UserProfile profile = server.login("q0user", "userpw", "app1");
		assertNotNull(profile);
		// get() throws when no app1 session was recorded, which fails the test.
		Database.AppSession session = Database.get().appSessions().stream().filter(s -> s.application.equals("app1")).findFirst().get();
		assertEquals(1234567890L, session.edipi);
		// A logoutTime of 0 marks an open session; it becomes nonzero once the session is logged
		// out.
		assertEquals(0, session.logoutTime);
		// The service's current session is the one just written to the database.
		assertEquals(session.uuid, service.getSessionInfo().get().getUuid());
		assertEquals(1234567890L, service.getPasswordEntry("q0user").getEdipi());
		assertEquals("Uma User", service.getUserFullName("q0user"));

		UserAuthenticationRequest wrong = new UserAuthenticationRequest("q0user", "nope", "app1", "localhost", null);
		assertThrows(AuthenticationServiceException.class, () -> service.authenticateUser(wrong));
		// A refused request must not be marked authenticated.
		assertFalse(wrong.isAuthenticated());
		// locked at the office: the right password but no permission line
		assertThrows(AuthenticationServiceException.class,
				() -> service.authenticateUser(new UserAuthenticationRequest("q0locked", "lockedpw", "app1", "localhost", null)));
		// Two failures counted: the wrong password and the locked user, but not the successful
		// login.
		assertEquals(2, service.getLoginFailureCount());

		// a later login of another user: logout ends the caller's session only; a logout with no login records none
		server.login("q0admin", "adminpw", "app2");
		// Logging out the q0user profile closes only the app1 session, and the app2 session keeps
		// logoutTime 0.
		assertTrue(server.logout(profile));
		assertNotEquals(0, session.logoutTime);
		assertEquals(0, Database.get().appSessions().stream().filter(s -> s.application.equals("app2")).findFirst().get().logoutTime);
		// A new service that never logged in; the test only requires that this call does not
		// throw.
		new OracleAuthenticationService().logout(new UserAuthenticationRequest("q0user", "userpw", "app3", "localhost", null));

		PasswordEntry added = PasswordEntry.parseLine("|q0new|Nell New|4444444444|CWMS Users");
		server.addPasswordEntry(added, "SWT");
		assertEquals("Nell New", service.getUserFullName("q0new"));
		server.deletePasswordEntry(added);
		// Deleting the entry also drops it from what the service returns.
		assertNull(service.getPasswordEntry("q0new"));
	}

	@Test
	void pluginListensForUserChangesOnlyWithoutDatabaseAuthentication() {
		for (AuthenticationType type : AuthenticationType.values()) {
			List<String> calls = new ArrayList<>();
			// The proxy returns the current type for getAuthenticationServiceType, records every
			// other method name it receives and returns null for those calls.
			Object server = Proxy.newProxyInstance(getClass().getClassLoader(),
					new Class<?>[] {RmiLogin.class, UserManagementAgent.class, ControllableServer.class}, (p, m, a) -> {
						if (m.getName().equals("getAuthenticationServiceType")) return type;
						calls.add(m.getName());
						return null;
					});
			UserManagementPlugin.main(new Object[] {server});
			// Only password-file authentication adds the user-management listener, and it must
			// come before the server listener, because the two lists are compared in order.
			List<String> expected = type == AuthenticationType.PasswordFileAuthentication
					? List.of("addUserManagementListener", "addControllableServerListener") : List.of("addControllableServerListener");
			assertEquals(expected, calls, type.name());
		}
	}
}
