// Stand-in for the host library's tree node with a check box.
package rma.swing.tree;

public interface CheckBoxNode
{
	boolean isSelected();
	void setSelected(boolean selected);
}
