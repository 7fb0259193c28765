// Stand-in for the server suite's login dialog (server, user name, password; Login, Cancel, Setup).
package hec.login.gui;

import hec.csinterface.RmiLogin;
import hec.lang.LoginException;
import hec.rmi.Naming;
import hec.serversuite.RemoteServerEnum;
import hec.security.UserProfile;
import hec.serversuite.data.ServerInfo;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

public class ClientLoginDialog extends JDialog implements ServerInfoDelegate {
	protected final JLabel jLabelTitle = new JLabel("Login");
	protected final JComboBox<ServerInfo> jComboBoxServer = new JComboBox<>();
	protected final JTextField jTextFieldUsername = new JTextField(16);
	protected final JPasswordField jPasswordField = new JPasswordField(16);
	protected final JLabel jLabelStatus = new JLabel(" ");
	protected final JButton jButtonLogin = new JButton("Login");
	protected final JButton jButtonCancel = new JButton("Cancel");
	protected final JButton jButtonLoginSetup = new JButton("Setup");
	protected RmiLogin _loginServer;
	protected UserProfile _userProfile;
	protected List<ServerInfo> _serverInfoList = new ArrayList<>();
	protected boolean _errorDialogOpen;
	private boolean _canceled;
	private String _appName = "Login";

	public ClientLoginDialog() {
		super((Frame) null, "Login", true);
		jComboBoxServer.setName("server");
		jTextFieldUsername.setName("username");
		jPasswordField.setName("password");
		JPanel form = new JPanel(new GridBagLayout());
		form.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		addRow(form, 0, "Server:", jComboBoxServer);
		addRow(form, 1, "User name:", jTextFieldUsername);
		addRow(form, 2, "Password:", jPasswordField);
		GridBagConstraints g = new GridBagConstraints(0, 3, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(6, 2, 2, 2), 0, 0);
		form.add(jLabelStatus, g);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(jButtonLogin);
		buttons.add(jButtonCancel);
		buttons.add(jButtonLoginSetup);
		jLabelTitle.setBorder(BorderFactory.createEmptyBorder(8, 8, 0, 8));
		getContentPane().add(jLabelTitle, BorderLayout.NORTH);
		getContentPane().add(form, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		jButtonLogin.addActionListener(this::actionPerformedLogin);
		jButtonCancel.addActionListener(this::actionPerformedCancel);
		jButtonLoginSetup.addActionListener(this::actionPerformedSetup);
		// another server means another login server
		jComboBoxServer.addActionListener(e -> _loginServer = null);
		getRootPane().registerKeyboardAction(e -> enterPressed(), KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) { cancelDialog(); }
		});
	}

	private static void addRow(JPanel p, int row, String label, JComponent field) {
		p.add(new JLabel(label), new GridBagConstraints(0, row, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 2, 2, 6), 0, 0));
		p.add(field, new GridBagConstraints(1, row, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));
	}

	/** Enter cancels unless a subclass says otherwise. */
	protected void enterPressed() { cancelDialog(); }

	protected void actionPerformedCancel(ActionEvent e) { cancelDialog(); }

	/** Opens the server setup; OK there replaces this dialog's server list. */
	protected void actionPerformedSetup(ActionEvent e) {
		ClientLoginSetup setup = new ClientLoginSetup(this, this, "Login Setup", true);
		setup.fillForm(_serverInfoList, ServerInfo.class);
		setup.setVisible(true);
	}

	/** Logs in to the selected server's login server as the application of setAppName; closes on success. */
	protected void actionPerformedLogin(ActionEvent e) {
		ServerInfo server = getSelectedServer();
		if (server == null) {
			displayMsgDialog("No server selected", "Error", JOptionPane.ERROR_MESSAGE);
			return;
		}
		String url = server.getUrl() + RemoteServerEnum.LOGIN_SERVER.getRemoteName();
		addStatus("Validating login...");
		try {
			if (_loginServer == null) {
				_loginServer = (RmiLogin) Naming.lookup(url);
			}
			_userProfile = doLogin(_appName);
		} catch (Exception ex) {
			_loginServer = null;
			addStatus(" ");
			displayMsgDialog("Error logging into login server " + url + "\n" + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
			return;
		}
		if (_userProfile == null) {
			addStatus(" ");
			displayMsgDialog("The Login or Password is incorrect.", "Login Failed", JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		setVisible(false);
		dispose();
	}

	/** Logs in to _loginServer with the typed user name and password. */
	protected UserProfile doLogin(String appName) throws LoginException, RemoteException {
		return _loginServer.login(jTextFieldUsername.getText(), new String(jPasswordField.getPassword()), appName);
	}

	protected void cancelDialog() {
		_canceled = true;
		_userProfile = null;
		setVisible(false);
	}

	public boolean isCanceled() { return _canceled; }

	@Override
	public void setVisible(boolean visible) {
		if (visible) {
			_canceled = false;
			pack();
			setLocationRelativeTo(null);
		}
		super.setVisible(visible);
	}

	public void addStatus(String status) { jLabelStatus.setText(status); }

	public void displayMsgDialog(String msg, String title, int type) {
		JOptionPane.showMessageDialog(this, msg, title, type);
	}

	public void setLabel(String label) {
		jLabelTitle.setText(label);
		setTitle(label);
	}

	public void setAppName(String appName) { _appName = appName; }

	/** Lists servers in the server box. */
	public void fillForm(List<? extends ServerInfo> servers) {
		_serverInfoList = new ArrayList<>(servers);
		jComboBoxServer.removeAllItems();
		for (ServerInfo s : _serverInfoList) {
			jComboBoxServer.addItem(s);
		}
	}

	@Override
	public void setServers(List<ServerInfo> servers) {
		ServerInfo selected = getSelectedServer();
		fillForm(servers);
		if (selected != null && servers.contains(selected)) {
			setSelectedServer(selected);
		}
	}

	public List<ServerInfo> getServers() { return _serverInfoList; }

	public ServerInfo getSelectedServer() { return (ServerInfo) jComboBoxServer.getSelectedItem(); }

	public void setSelectedServer(ServerInfo server) { jComboBoxServer.setSelectedItem(server); }

	public void setUsername(String user) { jTextFieldUsername.setText(user); }

	public void setPassword(String password) { jPasswordField.setText(password); }

	public UserProfile getUserProfile() { return _userProfile; }
}
