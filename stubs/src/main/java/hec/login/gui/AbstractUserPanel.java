// Stand-in for the host's base class of a tab in the users panel of the server admin program.
package hec.login.gui;

import hec.security.PasswordEntry;

import javax.swing.JPanel;

public abstract class AbstractUserPanel extends JPanel
{
	private static final long serialVersionUID = 1L;
	// Set while the tab changes its own fields from code; the users panel then ignores modifications.
	protected boolean _clearing;

	protected AbstractUserPanel(UsersPanel usersPanel) {}

	public abstract String getTitle();
	public abstract void setEditable(boolean editable);
	public abstract void setAccountDisabled(boolean locked);
	public abstract void clear();
	public abstract void fillPanel(PasswordEntry passwordEntry, String officeId);
	public abstract void savePanel(PasswordEntry passwordEntry);
	public abstract void undo(PasswordEntry passwordEntry);
}
