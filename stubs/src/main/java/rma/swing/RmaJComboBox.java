// Stand-in for the host library's combo box; a modifiable one marks its parent modified on a user's choice.
package rma.swing;

import javax.swing.JComboBox;

import rma.util.RMAUtil;

public class RmaJComboBox extends JComboBox<Object>
{
	private static final long serialVersionUID = 1L;
	private boolean modifiable;

	public RmaJComboBox(Object[] items)
	{
		super(items);
		addActionListener(e -> { if (modifiable) RMAUtil.setParentModified(this); });
	}

	public void setModifiable(boolean modifiable) { this.modifiable = modifiable; }
}
