/*
 * Exercises RmiDbiWrapper logins with each client security class against one DBI server, started
 * for the whole class with login authentication, office SWT and default credentials from
 * dbi.user.name and dbi.user.pass. Modal dialogs that block the test thread are driven from helper
 * threads, which wait for the window and then act on the event dispatch thread. Tests change
 * System properties such as user.home, the credentials and the authenticator, and restore them in
 * finally blocks because later tests expect the defaults. The class-wide timeout runs each test in
 * its own thread, so a dialog that is never closed fails the test instead of hanging it.
 */
package wcds.dbi.client;

import static org.junit.jupiter.api.Assertions.*;

import hec.data.tx.DataSetTxTemplate;
import hec.data.tx.DescriptionTx;
import hec.db.DbConnectionException;
import hec.msgsystem.ObservableActionCallbackImpl;
import hec.security.LoginState;
import hec.serversuite.ServerSuiteUtil;
import hec.serversuite.data.ServerLoginState;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.rmi.Naming;
import java.rmi.Remote;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import standin.Database;
import standin.LoginServer;
import standin.Server;
import testsupport.Fixture;
import usace.cwms.db.dao.util.connection.ConnectionLoginInfo;
import wcds.dbi.RmiDbiHandler;
import wcds.lang.Action;

/** DBI logins through each DbiClientSecurity class against the stand-in server (Swing: run under Xvfb). */
@Timeout(value = 90, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class DbiLoginJobsTest {
	static final String HOST = "127.0.0.1";
	static String dbi;

	@BeforeAll
	static void start() throws Exception {
		dbi = Fixture.startServer(Database.SEED_PROPERTY + "=" + Fixture.SEED, "standin.dbi.authenticator=login",
				"cwms.dbi.ConnectUsingUrl=" + Fixture.DB_URL, "cwms.dbi.OfficeId=SWT",
				"dbi.user.name=q0user", "dbi.user.pass=userpw");
		// Set after startup so that code in this JVM reading cwms.dbi.server finds the started
		// server.
		System.setProperty("cwms.dbi.server", dbi);
	}

	@AfterAll
	static void stop() {
		Server.stop();
		for (String p : new String[]{"standin.dbi.authenticator", "cwms.dbi.server", "dbi.user.name", "dbi.user.pass"}) {
			System.clearProperty(p);
		}
	}

	static RmiDbiWrapper wrapper(String dbiUrl, Class<?> security) {
		new RmiDbiWrapper(dbiUrl).close(); // drops the security object all wrappers share
		RmiDbiWrapper w = new RmiDbiWrapper(dbiUrl);
		w.setDbiClientSecurityClassName(security.getName(), false);
		w.setShowSecurityLogin(true);
		return w;
	}

	@Test
	void quietLoginRetriesLogoutEndsSessionWrongPasswordDialogCancels() throws Exception {
		// The default credentials log in without a dialog; the login server then holds a session
		// until close.
		RmiDbiWrapper w = wrapper(dbi, DbiClientSecurityImpl.class);
		assertEquals("SWT", w.getOfficeId());
		assertTrue(LoginServer.hasSession(HOST));
		w.close();
		assertFalse(LoginServer.hasSession(HOST));

		// With a wrong password the login needs the dialog, and Cancel there makes loginToDbi
		// answer CANCELED.
		System.setProperty("dbi.user.name", "q0admin");
		System.setProperty("dbi.user.pass", "wrong");
		w = wrapper(dbi, DbiClientSecurityImpl.class);
		// drive starts before loginToDbi because the modal dialog blocks the calling thread until
		// it is closed.
		drive(DbiLoginDialog.class, d -> click(d, "Cancel"));
		try {
			assertEquals(LoginState.CANCELED, w.loginToDbi(LoginServer.urls()));
			// closed without Cancel and without a login, it yields no profile: the login failed
			drive(DbiLoginDialog.class, d -> onEdt(d::dispose));
			assertEquals(LoginState.ERROR, w.loginToDbi(LoginServer.urls()));
		} finally {
			System.setProperty("dbi.user.name", "q0user");
			System.setProperty("dbi.user.pass", "userpw");
			w.close();
		}
	}

	@Test
	void serverSetupGetsLoginServerLoginReconnectsAndSavesList() throws Exception {
		String home = System.getProperty("user.home");
		Path dir = Files.createTempDirectory("home");
		// a second DBI, registering two login servers, forwards to the stand-in's
		RmiDbiHandler real = (RmiDbiHandler) Naming.lookup(dbi);
		String login = LoginServer.urls()[0];
		Object two = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {RmiDbiHandler.class}, (p, m, a) -> {
			if (m.getName().equals("getLoginServerUrlsRegisteredWith")) return List.of("//localhost:1/LoginServer", login);
			try {
				return m.invoke(real, a);
			} catch (InvocationTargetException e) {
				// Rethrowing the cause keeps the handler's exceptions in their declared types
				// instead of the proxy wrapping them as undeclared.
				throw e.getCause();
			}
		});
		int port = Fixture.freePort();
		Registry registry = LocateRegistry.createRegistry(port);
		// The proxy is exported on an anonymous port and bound in a new registry on a free port,
		// so the saved server list can name it.
		registry.rebind("DbiHandler", UnicastRemoteObject.exportObject((Remote) two, 0));
		// The single saved DBI entry has nothing after its last ';'; the setup below has to fill
		// in the login server.
		Files.writeString(dir.resolve("dbilogin.properties"), "numberOfServers=1\nserver.DBIServer0=Local;//localhost;" + port + ";\n");
		System.setProperty("user.home", dir.toString());
		// A null url leaves the DBI to be chosen in the dialog from the saved server list.
		RmiDbiWrapper w = wrapper(null, CustomDbiClientSecurityImpl.class);
		drive(CustomDbiLoginDialog.class, d -> {
			click(d, "Server Setup");
			DbiLoginSetup setup = await(DbiLoginSetup.class);
			// Get Server(s) asks in SelectServer which of the two to take
			drive(DbiLoginSetup.SelectServer.class, s -> onEdt(() -> {
				// Ticks column 0 of row 1, which takes the second listed login server.
				find(s, JTable.class, "").setValueAt(true, 1, 0);
				click(s, "OK");
			}));
			onEdt(() -> {
				JTable t = find(setup, JTable.class, "");
				t.setRowSelectionInterval(0, 0);
				// Editing column 4 makes the row's button the editor component; clicking it opens
				// SelectServer, which is driven above.
				t.editCellAt(0, 4);
				((AbstractButton) t.getEditorComponent()).doClick();
				click(setup, "OK");
				find(d, JTextField.class, "username").setText("q0user");
				find(d, JTextField.class, "password").setText("userpw");
			});
			click(d, "Login");
		});
		try {
			assertEquals("SWT", w.getOfficeId());
			assertEquals("//localhost:" + port + "/DbiHandler", w.getDbiUrl());
			// The chosen login server is saved after the last ';' of the entry.
			assertEquals("Local;//localhost;" + port + ";" + login, new DbiLoginProperties().getProp("server.DBIServer0"));
		} finally {
			w.close();
			System.setProperty("user.home", home);
			// Forced unexport stops the proxy and the registry from accepting calls during later
			// tests.
			UnicastRemoteObject.unexportObject((Remote) two, true);
			UnicastRemoteObject.unexportObject(registry, true);
		}
	}

	@Test
	void dbiDownFailsEachReconnectAndExtractPostAfterLogin() throws Exception {
		String home = System.getProperty("user.home");
		int port = Fixture.freePort();
		// Nothing is bound on this free port, so each reconnect to it fails.
		String down = "//localhost:" + port + "/DbiHandler";
		RmiDbiWrapper w = wrapper(dbi, DbiClientSecurityImpl.class);
		for (int i = 0; i < 2; i++) {
			// Each failed reconnect shows a warning dialog, and it must be closed before
			// reconnectToDbi returns false.
			drive(JDialog.class, d -> click(d, "OK")); // the warning
			assertFalse(DbiLoginUtils.reconnectToDbi(null, null, w, down));
		}
		// its login server up, the custom login succeeds but the DBI stays unreached
		Path dir = Files.createTempDirectory("home");
		Files.writeString(dir.resolve("dbilogin.properties"), "numberOfServers=1\nserver.DBIServer0=Down;//localhost;" + port + ";" + LoginServer.urls()[0] + "\n");
		System.setProperty("user.home", dir.toString());
		RmiDbiWrapper c = wrapper(down, CustomDbiClientSecurityImpl.class);
		drive(CustomDbiLoginDialog.class, d -> {
			onEdt(() -> {
				find(d, JTextField.class, "username").setText("q0user");
				find(d, JTextField.class, "password").setText("userpw");
			});
			click(d, "Login");
		});
		try {
			// Even an empty list has to reach the DBI, so the call fails with
			// DbConnectionException.
			assertThrows(DbConnectionException.class, () -> c.doExtractPost(List.of()));
		} finally {
			c.close();
			System.setProperty("user.home", home);
		}
	}

	@Test
	void sendMeetingTheLoginIsQueuedOnce() throws Exception {
		RmiDbiWrapper w = wrapper(dbi, DbiClientSecurityImpl.class);
		DescriptionTx desc = new DescriptionTx("KEYS.Elev.Inst.1Hour.0.Ccp-Rev");
		ObservableActionCallbackImpl ac = new ObservableActionCallbackImpl();
		ac.setAction(new Action(new DataSetTxTemplate(desc, 0, Long.MAX_VALUE), desc, Action.RETRIEVE, "DBI", "TEST"));
		try {
			assertTrue(w.sendToDbi(ac));
			// A size of 1 shows the action was queued once, not a second time after the login that
			// the send set off.
			assertEquals(1, w.size());
		} finally {
			w.close();
		}
	}

	@Test
	void serverSuiteLoginIsReused() throws Exception {
		// Starts from a logged-out server suite, so the first login has no session to reuse and
		// answers ERROR.
		ServerSuiteUtil.logout();
		RmiDbiWrapper w = wrapper(dbi, ServerSuiteDbiClientSecurityImpl.class);
		try {
			assertEquals(LoginState.ERROR, w.loginToDbi(LoginServer.urls()));
			// After the suite login, the wrapper reuses that session instead of logging in on its
			// own.
			ServerSuiteUtil.login("DBI", null, null, true);
			assertEquals(ServerLoginState.LOGGED_IN, ServerSuiteUtil.getState());
			assertEquals(LoginState.SUCCESS, w.loginToDbi(LoginServer.urls()));
			assertEquals("SWT", w.getOfficeId());
		} finally {
			w.close();
			ServerSuiteUtil.logout();
		}
		assertFalse(LoginServer.hasSession(HOST));
	}

	@Test
	void daemonSucceedsWithoutLoginAndKeepsDbi() {
		RmiDbiWrapper w = wrapper(dbi, DaemonClientSecurityImpl.class);
		// The daemon security class succeeds without a login, so the login server keeps no
		// session.
		assertEquals(LoginState.SUCCESS, w.loginToDbi(LoginServer.urls()));
		assertEquals(dbi, w.getDbiUrl());
		assertFalse(LoginServer.hasSession(HOST));
		w.close();
	}

	@Test
	void interactiveLoginInfoFromLastProfileRefusedInAclMode() throws Exception {
		RmiDbiWrapper w = wrapper(dbi, DbiClientSecurityImpl.class);
		try {
			ConnectionLoginInfo info = w.getConnectionLoginInfo();
			assertEquals("q0user userpw SWT jdbc:oracle:thin:@localhost:1521:CWMS",
					info.getUser() + " " + info.getPassword() + " " + info.getUserOfficeId() + " " + info.getUrl());
			// In AclFile mode the server refuses interactive login details; a new wrapper is used
			// so that the server is asked again.
			System.setProperty("standin.dbi.authenticator", "AclFile");
			DbConnectionException e = assertThrows(DbConnectionException.class, wrapper(dbi, DbiClientSecurityImpl.class)::getConnectionLoginInfo);
			assertTrue(e.getMessage().contains("cannot login interactively because of active ACL entry"), e.getMessage());
		} finally {
			System.setProperty("standin.dbi.authenticator", "login");
			w.close();
		}
	}

	// ---- driving dialogs that the code under test shows modally on the test thread

	static void drive(Class<? extends Window> type, Consumer<Window> steps) {
		// Waiting on a daemon thread lets the test thread block in the modal dialog, and a thread
		// still waiting cannot keep the JVM running.
		Thread t = new Thread(() -> steps.accept(await(type)));
		t.setDaemon(true);
		t.start();
	}

	static <T extends Window> T await(Class<T> type) {
		// 300 tries 100 ms apart give the window about 30 seconds to appear.
		for (int i = 0; i < 300; i++) {
			for (Window w : Window.getWindows()) {
				if (type.isInstance(w) && w.isShowing()) {
					return type.cast(w);
				}
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				break;
			}
		}
		throw new AssertionError("no " + type.getSimpleName() + " shown");
	}

	static void onEdt(Runnable r) {
		try {
			// Runs r directly on the event thread, since invokeAndWait throws when called from
			// that thread.
			if (SwingUtilities.isEventDispatchThread()) {
				r.run();
			} else {
				SwingUtilities.invokeAndWait(r);
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	static void click(Container c, String text) {
		onEdt(() -> find(c, AbstractButton.class, text).doClick());
	}

	/** The first component of the type whose name or (button) text is key; "" matches any. */
	static <C extends Component> C find(Container c, Class<C> type, String key) {
		for (Component k : c.getComponents()) {
			// The search is depth first, so a match nested in an earlier child is found before a
			// later sibling.
			if (type.isInstance(k) && (key.isEmpty() || key.equals(k.getName())
					|| (k instanceof AbstractButton && key.equals(((AbstractButton) k).getText())))) {
				return type.cast(k);
			}
			if (k instanceof Container) {
				C found = find((Container) k, type, key);
				if (found != null) {
					return found;
				}
			}
		}
		// With no match, click fails on the event thread, and onEdt turns that into an
		// AssertionError.
		return null;
	}
}
