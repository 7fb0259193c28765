/*
 * Draws the Assigned column. A Boolean value is shown as this centred checkbox, checked or not.
 * Any other value is shown as an empty opaque label. Both take the selection or normal background,
 * depending on whether the row is selected.
 */
package wcds.dbi.plugins.admin;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

import org.jdesktop.swingx.JXTreeTable;

@SuppressWarnings("serial")
public class UserGroupNodeCellRenderer extends JCheckBox implements TableCellRenderer{

    private  JXTreeTable userGroupTree;
	private JLabel label;

    public UserGroupNodeCellRenderer(JXTreeTable userGroupTree) {
        setHorizontalAlignment(JCheckBox.CENTER);
        this.userGroupTree = userGroupTree;
        label = new JLabel();
        // The label is opaque so that the per-row background is actually painted.
        label.setOpaque(true);
    }

    
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        Color background = table.getBackground();
        Color selectionBackground = table.getSelectionBackground();
 
 
         // The model returns null here for nodes that are not check-box nodes, so those rows get a
         // blank label.
         if(!(value instanceof Boolean)){
            if(isSelected){
                label.setBackground(selectionBackground);
            }
            else{
                label.setBackground(background);
            }
            return label;
         }
        if(isSelected){
            setBackground(selectionBackground);
        }
        else{
            setBackground(background);
        }

 	setSelected((value != null && ((Boolean)value).booleanValue()));
 


        return this;
    }

}
