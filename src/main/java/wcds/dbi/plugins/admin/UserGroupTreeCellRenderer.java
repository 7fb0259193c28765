/*
 * Renders the tree column with the standard tree renderer, but picks the leaf icon from depth
 * rather than from child count. A UserGroupNode directly under the model root is drawn as a
 * non-leaf and any deeper one as a leaf. Other values render normally.
 */
package wcds.dbi.plugins.admin;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

import org.jdesktop.swingx.treetable.TreeTableNode;

public class UserGroupTreeCellRenderer extends DefaultTreeCellRenderer {
	private static final long serialVersionUID = -8451453672277281671L;


	/* (non-Javadoc)
	 * @see javax.swing.tree.DefaultTreeCellRenderer#getTreeCellRendererComponent(javax.swing.JTree, java.lang.Object, boolean, boolean, boolean, int, boolean)
	 */
	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value,
			boolean isSelected, boolean expanded, boolean leaf, int row,
			boolean hasFocus) {
		if(!(value instanceof UserGroupNode)){
			return super.getTreeCellRendererComponent(tree, value, isSelected,
					expanded, leaf, row, hasFocus);
		}

		Object root  = tree.getModel().getRoot();

		UserGroupNode node = (UserGroupNode)value;
		TreeTableNode parent = node.getParent();

		// Because of this, a domain whose groups were all filtered out still gets a non-leaf icon.
		if(root.equals(parent)){
			return super.getTreeCellRendererComponent(tree, value, isSelected,
					expanded, false, row, hasFocus);
		}
		else{
			return super.getTreeCellRendererComponent(tree, value, isSelected,
					expanded, true, row, hasFocus);
		}
	}

}
