// Stand-in for the server admin program: its users panel with the database user tab, for the users of an office.
package standin;

import hec.login.gui.UsersPanel;
import hec.security.PasswordEntry;
import hec.security.ServerAdminClientService;
import hec.serversuite.ServerSuiteUtil;
import hec.serversuite.data.ServerLoginState;

import java.awt.BorderLayout;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import wcds.dbi.DbiProperties;
import wcds.dbi.client.ServerAdminClientServiceImpl;
import wcds.dbi.plugins.admin.DatabaseUserManagementPanel;
import wcds.lang.WcdsProperties;

/**
 * Usage: AdminExample [OFFICE [USER]]
 * Logs in to the login server of cwms.dbi.server (dbi.user.name/dbi.user.pass, else the login dialog), lists the
 * users of OFFICE (default cwms.dbi.OfficeId) and shows the chosen one in the users panel; USER is chosen at start
 * (a user not in the list is shown as a new entry). Save and Undo act on the shown user.
 */
public class AdminExample
{
	private final String office;
	private final ServerAdminClientService service = new ServerAdminClientServiceImpl();
	private final UsersPanel usersPanel = new UsersPanel();
	private final DefaultListModel<PasswordEntry> users = new DefaultListModel<>();
	private final JList<PasswordEntry> userList = new JList<>(users);
	private PasswordEntry shown;

	AdminExample(String office)
	{
		this.office = office;
		DatabaseUserManagementPanel.main(new Object[] {usersPanel});
		userList.addListSelectionListener(e -> {
			PasswordEntry pe = userList.getSelectedValue();
			if (!e.getValueIsAdjusting() && pe != null && pe != shown) show(pe);
		});
		JButton save = new JButton("Save"), undo = new JButton("Undo");
		save.addActionListener(e -> {
			if (shown == null) return;
			usersPanel.savePanel(shown);
			choose(shown.getUserName()); // fill again from a fresh list
		});
		undo.addActionListener(e -> { if (shown != null) usersPanel.undo(shown); });
		JPanel buttons = new JPanel();
		buttons.add(save);
		buttons.add(undo);
		JFrame frame = new JFrame("Server Admin - " + office + " (" + ServerSuiteUtil.getUserProfile().getUserName() + ")");
		frame.add(new JScrollPane(userList), BorderLayout.WEST);
		frame.add(usersPanel, BorderLayout.CENTER);
		frame.add(buttons, BorderLayout.SOUTH);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setSize(800, 500);
		frame.setVisible(true);
	}

	private void show(PasswordEntry pe)
	{
		shown = pe;
		usersPanel.fillPanel(pe, office);
	}

	// Lists the office's users again and shows the named one (a new entry when unlisted); null shows none.
	void choose(String userName)
	{
		users.clear();
		shown = null;
		try
		{
			List<PasswordEntry> entries = service.getPaswordEntries(office);
			entries.forEach(users::addElement);
		}
		catch (Exception e)
		{
			JOptionPane.showMessageDialog(userList, "Cannot list users: " + e.getMessage());
		}
		if (userName == null) return;
		PasswordEntry pe = new PasswordEntry(userName, false);
		int i = users.indexOf(pe);
		if (i < 0) show(pe);
		else userList.setSelectedIndex(i);
	}

	public static void main(String[] args) throws Exception
	{
		WcdsProperties.load();
		DbiProperties.load();
		String office = args.length > 0 ? args[0] : DbiProperties.getProperty("cwms.dbi.OfficeId");
		ServerSuiteUtil.login("ServerAdmin", null, null, false);
		if (ServerSuiteUtil.getState() != ServerLoginState.LOGGED_IN)
		{
			System.err.println("Login failed");
			System.exit(1);
		}
		SwingUtilities.invokeLater(() -> new AdminExample(office).choose(args.length > 1 ? args[1] : null));
	}
}
