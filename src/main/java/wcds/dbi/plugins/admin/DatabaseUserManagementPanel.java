/*
 * Swing tab for viewing and editing a user's Oracle database access: the EDIPI, whether a database
 * account exists, its locked or unlocked state per office, and the user's group assignments in a
 * tree table. fillPanel loads a PasswordEntry by connecting through the shared DataAccessFactory,
 * reading groups and office data with a short-lived SecurityDao, and choosing which cards to show.
 * Lock choices made in the combo are buffered in officeLockMap keyed by the current office.
 * savePanel later writes the EDIPI, applies the buffered locks and stores the group list. Every
 * SecurityDao is closed in a finally block, and database failures route through handleException,
 * which may switch the tab to its not-connected card.
 */
package wcds.dbi.plugins.admin;

import hec.data.authorization.UserGroupList;
import hec.db.DataAccessFactory;
import hec.db.DbConnectionException;
import hec.db.DbException;
import hec.db.DbIoException;
import hec.db.DbPluginNotFoundException;
import hec.db.InvalidDbConnectionException;
import hec.db.SecurityDao;
import hec.login.gui.AbstractUserPanel;
import hec.login.gui.UsersPanel;
import hec.security.AuthenticationType;
import hec.security.EncryptionType;
import hec.security.PasswordEntry;
import hec.serversuite.ServerSuiteUtil;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.Serializable;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.table.TableCellEditor;

import org.jdesktop.swingx.JXTreeTable;
import org.jdesktop.swingx.treetable.DefaultMutableTreeTableNode;

import rma.swing.RmaInsets;
import rma.swing.RmaJComboBox;
import rma.swing.RmaJLongField;
import rma.swing.RmaJTextField;
import rma.util.RMAIO;
import rma.util.RMAUtil;

/**
 * Tab panel that registers itself with the UsersPanel it is built for; construction alone makes it
 * visible to users.
 */
public class DatabaseUserManagementPanel extends AbstractUserPanel
{
	private static final Logger LOGGER = Logger.getLogger(DatabaseUserManagementPanel.class.getName());
	
	/**
	 * Entry point taking Object arguments: builds the panel only when the first argument is a
	 * UsersPanel, otherwise does nothing.
	 */
	public static void main(Object args[])
	{
		if (args!=null && args.length>0 && args[0] instanceof UsersPanel)
		{
			UsersPanel usersPanel = (UsersPanel)args[0];
			new DatabaseUserManagementPanel(usersPanel);
		}
	}

	/**
	 * Column widths for the read-only office and username text fields; the EDIPI field uses
	 * USER_COLUMNS-6, so 10 columns.
	 */
	private static final int OFFICE_COLUMNS=16;
	private static final int USER_COLUMNS = 16;
	/**
	 * Display text of the no-account card; setAccountState also matches its input against this
	 * text, ignoring case.
	 */
	private static final String NO_ACCOUNT="No Account";
	/**
	 * Yellow-ish and green-ish backgrounds: the mismatch color marks the no-account text, the
	 * match color the database office field.
	 */
	private static final Color OFFICE_MISMATCH_COLOR = new Color(255, 255, 153);
	private static final Color OFFICE_MATCH_COLOR = new Color(204, 255, 204);
	private static final long serialVersionUID = 4289989787610976367L;
	/**
	 * Card names for the account state panel; NO_DB_ACCOUNT is also passed to setAccountState,
	 * which matches it against NO_ACCOUNT ignoring case.
	 */
	private static final String NO_DB_ACCOUNT = "NO ACCOUNT";
	private static final String HAS_DB_ACCOUNT = "HAS ACCOUNT";
	/**
	 * Lock states offered by the combo; setAccountState compares database states against these
	 * ignoring case.
	 */
	private static final String OPEN = "UNLOCKED";
	private static final String LOCKED = "LOCKED";
	/**
	 * Key under which savePanel stores the saved office id in the entry's plugin data.
	 */
	private static final String USER_OFFICE_ID = "user.office.id";
	private static final String UNKNOWN_STATE = "UNKNOWN STATE";
	/**
	 * Card names for the outer user group panel, switched by showNoDbCard and showDbConnectedCard.
	 */
	private static final String NO_DB = "No Db";
	private static final String DB_CONNECTED = "Db Connected";
	

	private RmaJTextField loginNameTxt;
	private RmaJLongField edipi;
	private UserGroupTreeTableModel userGroupTreeTableModel;
	private JXTreeTable userGroupTree;
	private DataAccessFactory _dataAccessFactory;
	private PasswordEntry currentPasswordEntry;
	private ActionListener officeFilterComboActionListener;
	private RmaJComboBox officeLockedCombo;
	private ActionListener officeLockedActionListener;
	private JPanel accountStatePanel;
	private RmaJTextField dbOfficeTxt;
	private Color defaultTxtColor;
	private Color defaultComboColor;
	
	/**
	 * Pending lock choices keyed by office id, filled by officeLockChanged, applied and emptied by
	 * savePanel, and emptied by fillPanel.
	 */
	private Map<Object, Object> officeLockMap = new HashMap<Object, Object>();
	private JPanel userGroupPanel;
	private JTextArea noDbTextArea;
	/**
	 * Office the panel was last filled for; it keys lock changes and is reused by createDbAccount
	 * and undo to refill the panel.
	 */
	private String currentOfficeId;

	
	/**
	 * Both views and listeners must exist before the panel is added as a tab, because
	 * buildController attaches to components that buildView creates.
	 */
	public DatabaseUserManagementPanel(UsersPanel usersPanel)
	{
		super(usersPanel);
		buildView();
		buildController();
		usersPanel.addTab(this);
	}
	
	/**
	 * Wires user input to state: lock combo changes are buffered, and finishing an edit in the
	 * tree table marks the parent as modified.
	 */
	private void buildController()
	{
		officeFilterComboActionListener = new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				officeFilterChanged(currentOfficeId);
			}
		};
		officeLockedActionListener = new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				officeLockChanged();
			}
		};
		officeLockedCombo.addActionListener(officeLockedActionListener);
		// The editor is looked up by the class of model column 1, so it only gets the listener if
		// the tree table has a default editor for that class.
		Class columnClass = userGroupTreeTableModel.getColumnClass(1);
		TableCellEditor defaultEditor = userGroupTree.getDefaultEditor(columnClass);
		if (defaultEditor!=null)
		{
			defaultEditor.addCellEditorListener(new CellEditorListener()
			{
				@Override
				public void editingCanceled(ChangeEvent e)
				{}
				@Override
				public void editingStopped(ChangeEvent e)
				{
					RMAUtil.setParentModified(userGroupTree);
				}
			});
		}
	}

	/**
	 * Lays out four rows on a GridBagLayout: database office (row 0), username (row 1), EDIPI (row
	 * 2) and the user group card panel (row 3), which spans six columns and takes all spare space.
	 */
	private void buildView()
	{
		setLayout(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		JLabel label;
		
		// Username is display only; setEditable later keeps it non-editable.
		label = new JLabel("Username:");
		gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 1;
			gbc.anchor = GridBagConstraints.NORTHEAST;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.insets = RmaInsets.insets(5, 5, 0, 0);
		add(label, gbc);

		loginNameTxt = new RmaJTextField();
			loginNameTxt.setColumns(USER_COLUMNS);
			loginNameTxt.setEditable(false);
			loginNameTxt.setText("");
		gbc = new GridBagConstraints();
		gbc.gridx = 1;
		gbc.gridy = 1;
			gbc.anchor = GridBagConstraints.NORTHWEST;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.insets = RmaInsets.insets(5, 5, 0, 0);
			gbc.weightx=1.0;
		add(loginNameTxt, gbc);
		
		// EDIPI
		label = new JLabel("EDIPI:");
		gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 2;
			gbc.anchor = GridBagConstraints.NORTHEAST;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.insets = RmaInsets.insets(5, 5, 0, 0);
		add(label, gbc);
		edipi = new RmaJLongField();
			edipi.setColumns(USER_COLUMNS-6);
			// Bounds limit the EDIPI to ten digits, 1000000000 through 9999999999, while an empty
			// field stands for no EDIPI.
			edipi.setMinValue(1000000000L);
			edipi.setMaxValue(9999999999L);
			edipi.setEditable(true);
			edipi.setText("");
		gbc = new GridBagConstraints();
		gbc.gridx = 1;
		gbc.gridy = 2;
			gbc.anchor = GridBagConstraints.NORTHWEST;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.insets = RmaInsets.insets(5, 5, 0, 0);
			gbc.weightx=1.0;
		add(edipi, gbc);


		gbc = new GridBagConstraints();
		gbc.gridx = 4;
		gbc.gridy = 1;
			gbc.anchor = GridBagConstraints.NORTHWEST;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.insets = RmaInsets.insets(5, 5, 0, 0);
			gbc.weightx=1.0;
		gbc = new GridBagConstraints();
		gbc.gridx = 5;
		gbc.gridy = 1;
			gbc.anchor = GridBagConstraints.NORTHWEST;
			gbc.fill = GridBagConstraints.NONE;
			gbc.insets = RmaInsets.insets(5, 5, 0, 0);
		
		//
		// Database office
		//
		label = new JLabel("Database Office:");
			gbc = new GridBagConstraints();
			gbc.gridx = 0;
			gbc.gridy = 0;
			gbc.anchor = GridBagConstraints.NORTHEAST;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.insets = RmaInsets.insets(5, 5, 0, 0);
		add(label, gbc);
		dbOfficeTxt = new RmaJTextField();
			dbOfficeTxt.setColumns(OFFICE_COLUMNS);
			dbOfficeTxt.setEditable(false);
			dbOfficeTxt.setText("");
			dbOfficeTxt.setBackground(OFFICE_MATCH_COLOR);
		gbc = new GridBagConstraints();
			gbc.gridx = 1;
			gbc.gridy = 0;
			gbc.gridwidth = 2;
			gbc.anchor = GridBagConstraints.NORTHWEST;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.insets = RmaInsets.insets(5, 5, 0, 0);
			gbc.weightx = 1.0;
		add(dbOfficeTxt, gbc);

		// CardLayout holder: NO_DB shows an explanatory text area, DB_CONNECTED shows the account
		// state and group tree.
		userGroupPanel = new JPanel();
			userGroupPanel.setBorder(BorderFactory.createTitledBorder("User Group Assignments"));
			userGroupPanel.setLayout(new CardLayout());
			
			JPanel noDbUserGroupCard = new JPanel();
				noDbUserGroupCard.setLayout(new BorderLayout());
				noDbTextArea = new JTextArea();
					noDbTextArea.setEditable(false);
					noDbTextArea.setText("Not connected to the Oracle database.");
				noDbUserGroupCard.add(new JScrollPane(noDbTextArea), BorderLayout.CENTER);
				
			JPanel dbUserGroupCard = new JPanel();
				dbUserGroupCard.setLayout(new GridBagLayout());
				
				// Account State, shown in its own card layout panel.
				label = new JLabel("Oracle Account State:");
					gbc = new GridBagConstraints();
					gbc.gridx = 2;
					gbc.gridy = 0;
					gbc.anchor = GridBagConstraints.NORTHEAST;
					gbc.fill = GridBagConstraints.HORIZONTAL;
					gbc.insets = RmaInsets.insets(5, 5, 0, 0);
				dbUserGroupCard.add(label, gbc);
				
				JPanel unknownStateCard = new JPanel();
					unknownStateCard.setLayout(new GridBagLayout());
					RmaJTextField unknownStateTxt = new RmaJTextField();
						unknownStateTxt.setEditable(false);
						unknownStateTxt.setText("Unknown State");
					gbc = new GridBagConstraints();
					gbc.gridx = 0;
					gbc.gridy = 0;
						gbc.anchor = GridBagConstraints.NORTHWEST;
						gbc.fill = GridBagConstraints.HORIZONTAL;
						gbc.insets = RmaInsets.insets(5, 5, 0, 0);
						gbc.weightx = 1.0;
					unknownStateCard.add(unknownStateTxt, gbc);
				JPanel noAccountCard = new JPanel();
					noAccountCard.setLayout(new GridBagLayout());
					
					RmaJTextField noAccountTxt = new RmaJTextField();
						noAccountTxt.setEditable(false);
						noAccountTxt.setText(NO_ACCOUNT);
						noAccountTxt.setBackground(OFFICE_MISMATCH_COLOR);
					gbc = new GridBagConstraints();
					gbc.gridx = 0;
					gbc.gridy = 0;
						gbc.anchor = GridBagConstraints.NORTHWEST;
						gbc.fill = GridBagConstraints.HORIZONTAL;
						gbc.insets = RmaInsets.insets(5, 5, 0, 0);
						gbc.weightx = 1.0;
					noAccountCard.add(noAccountTxt, gbc);
					gbc.gridx = 1;
					JButton createAccountButton = new JButton("Create Account");
					// Creating an account refills the panel afterwards, so the state card updates
					// from the database.
					createAccountButton.addActionListener(e -> createDbAccount());
					noAccountCard.add(createAccountButton, gbc);
				JPanel hasAccountCard = new JPanel();
					hasAccountCard.setLayout(new GridBagLayout());
					// Selections here fire officeLockedActionListener; programmatic selections are
					// silenced through the _clearing flag in setAccountState.
					officeLockedCombo = new RmaJComboBox(new Object[] {OPEN, LOCKED});
						officeLockedCombo.setModifiable(true);
					gbc = new GridBagConstraints();
					gbc.gridx = 0;
					gbc.gridy = 0;
						gbc.anchor = GridBagConstraints.NORTHWEST;
						gbc.fill = GridBagConstraints.HORIZONTAL;
						gbc.insets = RmaInsets.insets(5, 5, 0, 0);
						gbc.weightx = 1.0;
					hasAccountCard.add(officeLockedCombo, gbc);
				// Three nested cards for account state: unknown, no account with a create button,
				// or the lock combo.
				accountStatePanel = new JPanel();
					accountStatePanel.setLayout(new CardLayout());
					accountStatePanel.add(unknownStateCard, UNKNOWN_STATE);
					accountStatePanel.add(noAccountCard, NO_DB_ACCOUNT);
					accountStatePanel.add(hasAccountCard, HAS_DB_ACCOUNT);
				gbc = new GridBagConstraints();
				gbc.gridx = 3;
				gbc.gridy = 0;
					gbc.anchor = GridBagConstraints.NORTHWEST;
					gbc.fill = GridBagConstraints.HORIZONTAL;
					gbc.insets = RmaInsets.insets(0, 0, 0, 0);
					gbc.weightx = 1;
				dbUserGroupCard.add(accountStatePanel, gbc);

				// User Groups
				DefaultMutableTreeTableNode userGroupRoot = new DefaultMutableTreeTableNode();
				// Hidden root whose children are the group nodes; the model is filled and cleared
				// through fillForm and clearForm.
				userGroupTreeTableModel = new UserGroupTreeTableModel(userGroupRoot);
				userGroupTree = new JXTreeTable(userGroupTreeTableModel);
					userGroupTree.setRootVisible(false);
					userGroupTree.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
					userGroupTree.setTreeCellRenderer(new UserGroupTreeCellRenderer());
					userGroupTree.setDefaultRenderer(Boolean.class, new UserGroupNodeCellRenderer(userGroupTree));
					// Boolean cells use custom renderer and editor; buildController attaches its
					// modified listener to the editor found for column 1's class.
					userGroupTree.setDefaultEditor(Boolean.class, new UserGroupNodeCellEditor(userGroupTree));
				JScrollPane scrollPane = new JScrollPane(userGroupTree);
				gbc = new GridBagConstraints();
					gbc.gridx = 0;
					gbc.gridy = 1;
					gbc.anchor = GridBagConstraints.NORTHWEST;
					gbc.fill = GridBagConstraints.BOTH;
					gbc.insets = RmaInsets.insets(5,5,0,0);
					gbc.gridwidth=6;
					gbc.weightx = 1.0;
					gbc.weighty = 1.0;
				dbUserGroupCard.add(scrollPane, gbc);
			
			// Card names must match those passed to CardLayout.show in showNoDbCard and
			// showDbConnectedCard.
			userGroupPanel.add(noDbUserGroupCard, NO_DB);
			userGroupPanel.add(dbUserGroupCard, DB_CONNECTED);
		gbc = new GridBagConstraints();
			gbc.gridx = 0;
			gbc.gridy = 3;
			gbc.anchor = GridBagConstraints.NORTHWEST;
			gbc.fill = GridBagConstraints.BOTH;
			gbc.insets = RmaInsets.insets(0,0,0,0);
			gbc.gridwidth = 6;
			gbc.weightx = 1.0;
			gbc.weighty = 1.0;
		add(userGroupPanel, gbc);
		// Captured after construction so the username field's stock background is kept.
		defaultTxtColor = loginNameTxt.getBackground();
	}

	/**
	 * Sets the inherited _clearing flag while resetting fields so listeners ignore these changes;
	 * the finally block restores it even if a setter throws.
	 */
	public void clear()
	{
		try
		{
			_clearing = true;
			loginNameTxt.setText("");
			edipi.setText("");
			dbOfficeTxt.setText("");
			setAccountState(UNKNOWN_STATE);
			
		}
		finally
		{
			_clearing = false;
		}
	}

	/**
	 * Reuses a connected factory; otherwise fetches one from ServerSuiteUtil and connects it if
	 * needed. Connection failures propagate to the caller.
	 */
	private void connect() throws DbConnectionException, DbPluginNotFoundException,  InvalidDbConnectionException
	{
		if (_dataAccessFactory!=null && _dataAccessFactory.isConnected())
		{
			return;
		}
		_dataAccessFactory = ServerSuiteUtil.getDataAccessFactory();
		if (_dataAccessFactory!=null && !_dataAccessFactory.isConnected())
		{
			_dataAccessFactory.connect();
		}
	}

	/**
	 * Creates a database user for the displayed username in the single group "CWMS Users", closing
	 * the DAO afterwards.
	 */
	private void createDbAccount()
	{
		String username = loginNameTxt.getText();
		List<String> userGroupList = new ArrayList<String>();
		userGroupList.add("CWMS Users");
		String officeId=null; // Not sure what to do.
		SecurityDao securityDao=null;
		try
		{
			securityDao = getSecurityDao();
			securityDao.createUser(username, userGroupList, officeId);
		}
		catch (DbException e)
		{
			handleException(e);
		}
		finally
		{
			if (securityDao!=null)
			{
				try
				{
					securityDao.closeConnection();
				}
				catch (DbIoException e)
				{
					handleException(e);
				}
			}
		}
		// Runs whether creation succeeded or failed, reloading groups and account state for the
		// same entry and office.
		fillPanel(currentPasswordEntry, currentOfficeId);
	}

	/**
	 * Applies an office filter to the group tree, then queries and shows the account state for
	 * that office.
	 */
	private void officeFilterChanged(String officeFilterString)
	{
		userGroupTreeTableModel.setFilter(officeFilterString);
		userGroupTree.expandAll();
		String username = loginNameTxt.getText();
		String accountState = getUserState(username, officeFilterString);
		setAccountState(accountState);
	}

	/**
	 * Buffers the combo's current lock choice for the current office instead of writing it to the
	 * database immediately.
	 */
	private void officeLockChanged() // we'll just see if the account is locked or unlocked regardless of the other fields.
	{
		// Selections made from code (while _clearing) are not recorded.
		if (_clearing)
		{
			return;
		}
		Object lockstate = officeLockedCombo.getSelectedItem();
		// One entry per office. A later change for the same office replaces the earlier one.
		// Entries stay until savePanel applies them or the panel is filled again.
		officeLockMap.put(currentOfficeId, lockstate);
	}

	/**
	 * Asks the database for the user's state in one office. Returns null when the office text is
	 * "No Account" or a query fails; setAccountState treats null as unknown.
	 */
	private String getUserState(String username, String officeId)
	{
		String userState = null;
		if (officeId.equals(NO_ACCOUNT))
		{
			return null;
		}
		SecurityDao securityDao = null;
		try
		{
			securityDao = getSecurityDao();
			userState = securityDao.getUserState(username, officeId);
		}
		catch (DbConnectionException e)
		{
			// Errors are reported here directly rather than through handleException, so the view
			// stays on its current card.
			RMAIO.postError(this, "Unable to connect to database.");
		}
		catch (DbIoException e)
		{
			RMAIO.postError(this, "Error acquiring database user details.");
		}
		finally
		{
			if (securityDao!=null)
			{
				try
				{
					securityDao.closeConnection();
				}
				catch (DbIoException e)
				{
					LOGGER.log(Level.WARNING, "", e);
				}
			}
		}
		return userState;
	}

	/**
	 * Loads an entry into the panel. Pending lock changes are dropped first, so a refill discards
	 * unsaved lock choices. A zero EDIPI shows as an empty field.
	 */
	public void fillPanel(PasswordEntry passwordEntry, String officeId)
	{
		officeLockMap.clear();
		currentPasswordEntry = passwordEntry;
		currentOfficeId = officeId;
		String username = passwordEntry.getUserName();
		loginNameTxt.setText(username);
		String edipiText = passwordEntry.getEdipi()!=0L?Long.toString(passwordEntry.getEdipi()):"";
		edipi.setText(edipiText);
		try
		{
			// If connecting fails, the not-connected card is shown and nothing further is read.
			connect();
		}
		catch (DbException e1)
		{
			showNoDbCard(e1);
			return;
		}
		showDbConnectedCard();
		UserGroupList userPrivilegeGroups=null;
		String dbOfficeId=null;
		String adminUserOfficeId=null;
		SecurityDao securityDao=null;
		try
		{
			securityDao = getSecurityDao();
			// One DAO reads the user's groups for all offices (null office), the admin's office
			// and the database office; the finally block closes it even on the early return.
			userPrivilegeGroups = securityDao.getUserPrivilegeGroups(username, null);
			adminUserOfficeId = securityDao.getUserOfficeId();
			dbOfficeId = securityDao.getDbOfficeId();
		}
		catch (DbException e)
		{
			handleException(e);
			return;
		}
		finally
		{
			if (securityDao!=null)
			{
				try
				{
					securityDao.closeConnection();
				}
				catch (DbIoException e)
				{
					LOGGER.log(Level.WARNING, "", e);
				}
			}
		}
		
		if (dbOfficeId!=null)
		{
			dbOfficeTxt.setText(dbOfficeId);
		}
		// A group list with a root user means a database account exists: the tree is filled for
		// the office and the lock state is queried. Otherwise the no-account card is shown.
		if (userPrivilegeGroups!=null && userPrivilegeGroups.getRootUser()!=null)
		{
			userGroupTreeTableModel.fillForm(officeId, userPrivilegeGroups);
			String accountState = getUserState(username, officeId);
			setAccountState(accountState);
		}
		else
		{
			new DefaultComboBoxModel<>(new String[] {NO_ACCOUNT});
			// "NO ACCOUNT" equals "No Account" ignoring case, so setAccountState selects the
			// no-account card.
			setAccountState(NO_DB_ACCOUNT);
		}
		userGroupTree.expandAll();
	}

	/**
	 * Posts a message for application errors, but for any other SQL error switches to the
	 * not-connected card and closes the factory, so the next connect builds a fresh one.
	 */
	private void handleException(DbException e)
	{
		String errorMessage;
		if (e instanceof DbConnectionException)
		{
			errorMessage = "Unable to connect to database.";
		}
		else
		{
			errorMessage = "Error performing database operation. "+e.getMessage();
		}
		// Example: a cause with error code 20001 falls in the range and only posts a message; a
		// code such as 942 shows the not-connected card instead. A DbException with no
		// SQLException cause always posts a message.
		Throwable cause = e.getCause();
		if (cause instanceof SQLException)
		{
			SQLException sqle = (SQLException)cause;
			int errorCode = sqle.getErrorCode();
			// Oracle user-defined application errors
			if (errorCode>=20000 && errorCode<=20999)
			{
				RMAIO.postError(this, errorMessage);
			}
			else
			{
				showNoDbCard(e);
				_dataAccessFactory.close();
			}
		}
		else
		{
			RMAIO.postError(this, errorMessage);
		}
	}

	/**
	 * Details of the failure go only to the FINE log; the user sees a fixed message.
	 */
	private void showNoDbCard(DbException e)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("Not connected to the Oracle database.\n\n");
		Logger logger = Logger.getLogger(this.getClass().getName());
		if (logger.isLoggable(Level.FINE))
		{
			logger.log(Level.FINE, "Not connected to the Oracle database.", e);
		}
		sb.append("Please have your CWMS admin check the DBI server and or the Oracle database.");
		noDbTextArea.setText(sb.toString());
		CardLayout cards = (CardLayout)userGroupPanel.getLayout();
		cards.show(userGroupPanel, NO_DB);
	}

	private void showDbConnectedCard()
	{
		CardLayout cards = (CardLayout)userGroupPanel.getLayout();
		cards.show(userGroupPanel, DB_CONNECTED);
	}

	/**
	 * Each call takes a new pooled connection, so every caller must close the returned DAO.
	 */
	private SecurityDao getSecurityDao() throws DbConnectionException
	{
		_dataAccessFactory.isConnected();
		return _dataAccessFactory.getDao(SecurityDao.class, _dataAccessFactory.getPooledConnection());
	}

	/**
	 * Picks the account state card. Null or UNKNOWN_STATE clears the tree and shows unknown; "No
	 * Account" (any case) shows the create button; any other value shows the lock combo, which is
	 * set only for LOCKED or UNLOCKED.
	 */
	private void setAccountState(String accountState)
	{
		if (accountState!=null && !accountState.equals(UNKNOWN_STATE))
		{
			if (accountState.equalsIgnoreCase(NO_ACCOUNT))
			{
				CardLayout cards = (CardLayout)accountStatePanel.getLayout();
				cards.show(accountStatePanel, NO_DB_ACCOUNT);
			}
			else
			{
				CardLayout cards = (CardLayout)accountStatePanel.getLayout();
				cards.show(accountStatePanel, HAS_DB_ACCOUNT);
				try
				{
					// Raising _clearing keeps officeLockChanged from recording this
					// database-driven selection as a user change.
					_clearing = true;
					if (accountState.equalsIgnoreCase(LOCKED))
					{
						officeLockedCombo.setSelectedItem(LOCKED);
					}
					else if (accountState.equalsIgnoreCase(OPEN))
					{
						officeLockedCombo.setSelectedItem(OPEN);
					}
				}
				finally
				{
					_clearing = false;
				}
			}
		}
		else
		{
			userGroupTreeTableModel.clearForm();
			CardLayout cards = (CardLayout)accountStatePanel.getLayout();
			cards.show(accountStatePanel, UNKNOWN_STATE);
		}
	}

	/**
	 * Saves in order: EDIPI into the entry and database, buffered lock changes, then group
	 * assignments. If connecting fails, nothing is written to the database and pending lock
	 * choices stay buffered.
	 */
	public void savePanel(PasswordEntry passwordEntry)
	{
		String username = passwordEntry.getUserName();

		// EDIPI
		String edipiText = edipi.getText();
		long edipi=0;
		// Empty text stores 0, the same value fillPanel shows as an empty field.
		if (edipiText==null || edipiText.length()==0)
		{
			passwordEntry.setEdipi(0);
		}
		else
		{
			passwordEntry.setEdipi(Long.parseLong(edipiText));
		}
		edipi = passwordEntry.getEdipi();
		
		try
		{
			connect();
		}
		catch (DbException e1)
		{
			showNoDbCard(e1);
			return;
		}

		Connection conn=null;
		try
		{
			conn=_dataAccessFactory.getPooledConnection();
			// The stored procedure takes the username and the EDIPI, 0 when cleared.
			String updateEdipiSql = "begin cwms_sec.update_edipi(?,?); end;";
			try (CallableStatement callStmt = conn.prepareCall(updateEdipiSql))
			{
				callStmt.setString(1, username);
				callStmt.setLong(2, edipi);
				callStmt.execute();
			}
		}
		catch (SQLException e)
		{
			handleException(new DbException(e));
		}
		catch (DbConnectionException e)
		{
			handleException(new DbException(e));
		}
		finally
		{
			// The pooled connection is released whether or not the update succeeded.
			_dataAccessFactory.closeConnection(conn, true);
		}
		
		if (officeLockMap.size()>0)
		{
			Set<Object> keySet = officeLockMap.keySet();
			for (Object key : keySet)
			{
				// Entries recorded while no office was current are skipped.
				if (key==null)
				{
					continue;
				}
				String officeId = key.toString();
				Object officeLocked = officeLockMap.get(key);
				SecurityDao securityDao = null;
				try
				{
					securityDao = getSecurityDao();
					// Each office gets its own DAO, and an error on one office is reported without
					// stopping the others.
					if (officeLocked==OPEN)
					{
						securityDao.unlockUser(username, officeId);
					}
					else if (officeLocked==LOCKED)
					{
						securityDao.lockUser(username, officeId);
					}
				}
				catch (DbException e)
				{
					handleException(e);
				}
				finally
				{
					if (securityDao!=null)
					{
						try
						{
							securityDao.closeConnection();
						}
						catch (DbIoException e)
						{
							LOGGER.log(Level.WARNING, "", e);
						}
					}
					
				}
			}
			// The map is emptied even when some updates failed, so failed lock changes are not
			// retried on the next save.
			officeLockMap.clear();
		}
		
		// Add or update the user access.
		UserGroupList userGroupList = userGroupTreeTableModel.getUserGroupList();
		// Groups are stored only when the model returns a list; the root user's office is then
		// recorded in the entry's plugin data.
		if (userGroupList != null)
		{
			SecurityDao securityDao = null;
			try
			{
				securityDao = getSecurityDao();
				securityDao.storePrivilegeGroups(username, userGroupList);
				// Remember which office was modified.
				Map<Serializable, Serializable> pluginData = passwordEntry.getPluginData();
				pluginData.put(USER_OFFICE_ID, userGroupList.getRootUser().getUserOfficeId());
			}
			catch (DbException e)
			{
				handleException(e);
			}
			finally
			{
				if (securityDao!=null)
				{
					try
					{
						securityDao.closeConnection();
					}
					catch (DbIoException e)
					{
						LOGGER.log(Level.WARNING, "", e);
					}
				}
			}
		}
	}
	public void setAuthenticationControls(AuthenticationType authenticationType, EncryptionType encryptionType)
	{
	}

	@Override
	public void setEditable(boolean editable)
	{
		loginNameTxt.setEditable(false);
	}

	@Override
	public String getTitle()
	{
		return "Oracle Access";
	}

	@Override
	public void setAccountDisabled(boolean locked)
	{
	}

	/**
	 * Reverts by refilling from the database, only for the entry currently shown, with the office
	 * it was last filled for.
	 */
	@Override
	public void undo(PasswordEntry passwordEntry)
	{
		if (currentPasswordEntry!=null && currentPasswordEntry.equals(passwordEntry))
		{
			fillPanel(passwordEntry, currentOfficeId);
		}
	}
}
