// Stand-in for the server admin program's users panel: one tab per user panel, filled, saved and undone together.
package hec.login.gui;

import hec.security.PasswordEntry;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;

public class UsersPanel extends JPanel
{
	private static final long serialVersionUID = 1L;
	private final JTabbedPane tabs = new JTabbedPane();
	private final List<AbstractUserPanel> panels = new ArrayList<>();
	private boolean modified;

	public UsersPanel()
	{
		super(new BorderLayout());
		add(tabs, BorderLayout.CENTER);
	}

	public void addTab(AbstractUserPanel panel)
	{
		panels.add(panel);
		tabs.addTab(panel.getTitle(), panel);
	}

	public void fillPanel(PasswordEntry passwordEntry, String officeId)
	{
		for (AbstractUserPanel p : panels)
		{
			p.clear();
			p.fillPanel(passwordEntry, officeId);
		}
		setModified(false);
	}

	public void savePanel(PasswordEntry passwordEntry)
	{
		for (AbstractUserPanel p : panels)
		{
			p.savePanel(passwordEntry);
		}
		setModified(false);
	}

	public void undo(PasswordEntry passwordEntry)
	{
		for (AbstractUserPanel p : panels)
		{
			p.undo(passwordEntry);
		}
		setModified(false);
	}

	public boolean isModified() { return modified; }

	// Called by RMAUtil.setParentModified; changes made while a tab is clearing are not modifications.
	public void setModified(boolean modified)
	{
		if (!modified || panels.stream().noneMatch(p -> p._clearing)) this.modified = modified;
	}
}
