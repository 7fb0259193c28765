/*
 * A tree-table node that adds a checked flag and a description to its key and name. The model
 * reads these for its Assigned and Description columns and sets the flag when a box is edited.
 */
package wcds.dbi.plugins.admin;

import java.io.Serializable;

import rma.swing.tree.CheckBoxNode;

@SuppressWarnings("serial")
public class UserGroupCheckBoxNode extends UserGroupNode implements CheckBoxNode {

	/**
	 * Starts false, so a node is unchecked until the model sets it.
	 */
	private boolean _selected;
	private String _description;

	public UserGroupCheckBoxNode(Serializable key, String name) {
		super(key, name);
	}

	public int getSelectionMode() {
		return 0;
	}

	@Override
	public boolean isSelected() {
		return _selected;
	}

	@Override
	public void setSelected(boolean selected) {
		_selected = selected;

	}

	public String getDescription() {
		return _description;
	}

	public void setDescription(String description) {
		_description = description;
	}

}
