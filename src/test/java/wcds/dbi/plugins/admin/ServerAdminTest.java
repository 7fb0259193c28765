package wcds.dbi.plugins.admin;

import static org.junit.jupiter.api.Assertions.*;

import hec.data.authorization.UserGroupList;
import hec.login.gui.UsersPanel;
import hec.security.PasswordEntry;
import hec.security.ServerAdminClientService;
import hec.security.ServerAdminServiceException;
import hec.serversuite.ServerSuiteUtil;

import java.awt.Component;
import java.awt.Container;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.jdesktop.swingx.JXTreeTable;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.function.Executable;

import standin.Database;
import standin.Server;
import testsupport.Fixture;
import wcds.dbi.client.ServerAdminClientServiceImpl;

/** DatabaseUserManagementPanel in the users panel, ServerAdminClientServiceImpl, logged in as the admin program (Swing: run under Xvfb). */
@Timeout(value = 90, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class ServerAdminTest {
	static String seed, dbi;

	@BeforeAll
	static void start() throws Exception {
		// Users q0admin and q0user, plus q0noacct with an empty password field; SWT groups in
		// three domains and one NWDM group holding q0user.
		seed = Fixture.file("url;jdbc:oracle:thin:@localhost:1521:CWMS\noffice;SWT\n"
				+ "user;q0admin;adminpw;Ada Admin;1111111111;SWT;Y;;\nuser;q0user;userpw;Uma User;1234567890;SWT;Y;q0admin;\n"
				+ "user;q0noacct;;Nora;;SWT;N;;\ngroup;SWT;Admin Tools;Tool Users;Tools;\n"
				+ "group;SWT;CWMS;All Users;Everyone;q0admin,q0user\ngroup;SWT;CWMS;CWMS Users;General;q0admin,q0user\n"
				+ "group;SWT;Data Acquisition;DA Mgr;Feeds;\ngroup;NWDM;CWMS;CWMS Users;General;q0user\n");
		// The DBI logs into the seeded database URL and office with the q0admin credentials.
		dbi = Fixture.startServer("cwms.dbi.ConnectUsingUrl=" + Fixture.DB_URL, "cwms.dbi.OfficeId=SWT",
				"dbi.user.name=q0admin", "dbi.user.pass=adminpw");
	}

	@BeforeEach
	void login() {
		Fixture.seed(seed);
		System.setProperty("cwms.dbi.server", dbi);
		ServerSuiteUtil.login("ServerAdmin", null, null, true);
	}

	@AfterAll
	static void stop() {
		Server.stop();
		Database.reset();
	}

	static <T> T field(Object o, String name) throws Exception {
		// getDeclaredField finds only fields declared in DatabaseUserManagementPanel itself; the
		// unchecked cast fails at the caller's assignment if the type is wrong.
		var f = DatabaseUserManagementPanel.class.getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(o);
	}

	// index of the visible card
	static int card(Object o, String name) throws Exception {
		Container c = field(o, name);
		// Returns the index of the first visible child, or -1 when none is visible.
		for (int i = 0; i < c.getComponentCount(); i++) if (c.getComponent(i).isVisible()) return i;
		return -1;
	}

	// "name=assigned" per row of the group tree, read on the EDT once the tree table's queued updates are done
	static List<String> rows(JXTreeTable t) throws Exception {
		List<String> l = new ArrayList<>();
		// invokeAndWait runs behind the events already queued, so the rows are read after pending
		// tree updates.
		SwingUtilities.invokeAndWait(() -> {
			for (int r = 0; r < t.getRowCount(); r++) l.add(t.getValueAt(r, 0) + "=" + t.getValueAt(r, 1));
		});
		return l;
	}

	static <T> T find(Container c, Class<T> type) {
		for (Component k : c.getComponents()) {
			if (type.isInstance(k)) return type.cast(k);
			// Depth-first search in component order; the first match wins.
			T t = k instanceof Container ? find((Container) k, type) : null;
			if (t != null) return t;
		}
		return null;
	}

	// the panel as the admin program loads it into its users panel
	static DatabaseUserManagementPanel load(UsersPanel up) {
		// main takes the users panel inside an Object array; the panel then becomes the first tab
		// of the tabbed pane, which is the users panel's first component.
		DatabaseUserManagementPanel.main(new Object[] {up});
		return (DatabaseUserManagementPanel) ((JTabbedPane) up.getComponent(0)).getComponentAt(0);
	}

	static PasswordEntry entry(String user) throws Exception {
		// Users that the service does not list, such as q0noacct, get a fresh entry instead.
		for (PasswordEntry pe : new ServerAdminClientServiceImpl().getPaswordEntries("SWT")) if (pe.getUserName().equals(user)) return pe;
		return new PasswordEntry(user, false);
	}

	@Test
	void databaseUserManagementPanel() throws Exception {
		UsersPanel up = new UsersPanel();
		DatabaseUserManagementPanel p = load(up);
		PasswordEntry pe = entry("q0user");
		up.fillPanel(pe, "SWT");
		JXTreeTable t = field(p, "userGroupTree");
		JTextField edipi = field(p, "edipi");
		JComboBox<?> lock = field(p, "officeLockedCombo");
		assertEquals("SWT", ((JTextField) field(p, "dbOfficeTxt")).getText());
		assertEquals("1234567890", edipi.getText());
		assertEquals("UNLOCKED", lock.getSelectedItem());
		// Domains appear in the order CWMS, Admin Tools, Data Acquisition, each followed by its
		// groups; row 5 is the Data Acquisition domain and row 6 its DA Mgr group.
		assertEquals(List.of("CWMS=true", "All Users=true", "CWMS Users=true", "Admin Tools=false", "Tool Users=false",
				"Data Acquisition=false", "DA Mgr=false"), rows(t));
		assertFalse(t.isCellEditable(1, 1));
		// checking a domain through the Assigned column's editor checks its groups
		assertTrue(t.getCellEditor(5, 1) instanceof UserGroupNodeCellEditor && t.getCellRenderer(5, 1) instanceof UserGroupNodeCellRenderer);
		assertTrue(t.editCellAt(5, 1));
		((AbstractButton) t.getEditorComponent()).doClick();
		// Clicking the domain's checkbox in the editor also assigns its group.
		assertEquals("DA Mgr=true", rows(t).get(6));
		assertTrue(up.isModified());
		edipi.setText("1234567891");
		lock.setSelectedItem("LOCKED");
		up.savePanel(pe);
		assertEquals("SWT", pe.getPluginData().get("user.office.id"));

		// Filling from a newly fetched entry shows the saved EDIPI, lock and assignment, with
		// nothing marked modified.
		up.fillPanel(entry("q0user"), "SWT");
		assertEquals("1234567891", edipi.getText());
		assertEquals("LOCKED", lock.getSelectedItem());
		assertEquals("Data Acquisition=true", rows(t).get(5));
		assertFalse(up.isModified());

		// no account: the no-account card, whose Create Account button makes one in CWMS Users
		up.fillPanel(entry("q0noacct"), "SWT");
		// Card 1 is the no-account card; after Create Account the panel shows card 2.
		assertEquals(1, card(p, "accountStatePanel"));
		find((JPanel) ((Container) field(p, "accountStatePanel")).getComponent(1), AbstractButton.class).doClick();
		assertEquals(2, card(p, "accountStatePanel"));
		assertTrue(rows(t).contains("CWMS Users=true"));

		// a lock change not saved for one user is not applied to the next user filled and saved
		lock.setSelectedItem("LOCKED");
		// The unsaved LOCKED choice is made while q0noacct is shown; filling and saving q0admin
		// for NWDM must not store it.
		up.fillPanel(entry("q0admin"), "NWDM");
		up.savePanel(entry("q0admin"));
		up.fillPanel(entry("q0admin"), "SWT");
		assertEquals("UNLOCKED", lock.getSelectedItem());
	}

	@Test
	void databaseOutOfReach() throws Exception {
		// logged in, but the admin program's database url names another database: the no-database card on fill and save
		Fixture.seed(Fixture.file(Files.readString(Path.of(seed)).replace("@localhost:1521:CWMS", "@nowhere:1521:NONE")));
		// The seeded URL now names an unreachable database, so both fill and save must show card
		// 0.
		UsersPanel up = new UsersPanel();
		DatabaseUserManagementPanel p = load(up);
		PasswordEntry pe = new PasswordEntry("q0user", false);
		up.fillPanel(pe, "SWT");
		assertEquals(0, card(p, "userGroupPanel"));
		up.savePanel(pe);
		assertEquals(0, card(p, "userGroupPanel"));
	}

	@Test
	void serverAdminClientService() throws Exception {
		ServerAdminClientService s = new ServerAdminClientServiceImpl();
		List<PasswordEntry> entries = s.getPaswordEntries("SWT");
		// q0noacct is not listed; index 1 is q0user, whose creator and EDIPI come from the seed.
		assertEquals("[q0admin, q0user]", entries.toString());
		assertEquals("q0admin", entries.get(1).getCreatedBy());
		assertEquals(1234567890L, entries.get(1).getEdipi());
		s.addPasswordEntry(PasswordEntry.parseLine("|q0new|Ned New|0"), null, "SWT");
		assertEquals("[q0admin, q0new, q0user]", s.getAvailableAuthenticationServiceLogins("SWT").toString());
		PasswordEntry renamed = PasswordEntry.parseLine("|q0user|Uma Renamed|0");
		s.updatePasswordEntry(renamed, "SWT");
		assertEquals("Uma Renamed", s.getPaswordEntries("SWT").get(1).getUserFullName());
		UserGroupList groups = s.getUserPrivilegeGroups("q0user");
		assertEquals("q0user", groups.getRootUser().getKey());
		assertTrue(groups.getUserGroupDomainMap().get("CWMS").getUserGroup("SWT/CWMS Users").getUser("q0user").isAssigned());
		s.deletePasswordEntry(PasswordEntry.parseLine("|q0new||0"));
		// After deletion the user's group list has no root user.
		assertNull(s.getUserPrivilegeGroups("q0new").getRootUser());
		// Deleting a user that does not exist throws.
		assertThrows(ServerAdminServiceException.class, () -> s.deletePasswordEntry(PasswordEntry.parseLine("|q0none||0")));

		// no data access factory (login failed): every call throws
		System.setProperty("dbi.user.pass", "wrong");
		// Logging in with the wrong password leaves no data access factory; the property is
		// restored right after, so later logins use adminpw again.
		ServerSuiteUtil.login("ServerAdmin", null, null, true);
		System.setProperty("dbi.user.pass", "adminpw");
		ServerAdminClientService none = new ServerAdminClientServiceImpl();
		for (Executable e : List.<Executable>of(() -> none.getPaswordEntries("SWT"), () -> none.addPasswordEntry(renamed, null, "SWT"),
				() -> none.updatePasswordEntry(renamed, "SWT"), () -> none.deletePasswordEntry(renamed),
				() -> none.getUserPrivilegeGroups("q0user"), () -> none.getAvailableAuthenticationServiceLogins("SWT")))
			assertThrows(ServerAdminServiceException.class, e);
	}
}
