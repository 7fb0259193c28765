/*
 * Edits the Assigned column of the user-group tree table. A single click toggles a centred
 * checkbox, whose state is handed back as a Boolean. For a row whose node is not a CheckBoxNode it
 * returns a plain label instead, so only check-box nodes offer a box. Backgrounds follow the
 * table's normal or selection colour.
 */
package wcds.dbi.plugins.admin;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;
import javax.swing.tree.TreePath;

import org.jdesktop.swingx.JXTreeTable;

import rma.swing.RmaJCheckBox;
import rma.swing.table.RmaCellEditor;
import rma.swing.tree.CheckBoxNode;

@SuppressWarnings("serial")

public class UserGroupNodeCellEditor extends RmaCellEditor implements TableCellEditor{

    private RmaJCheckBox checkBox;
    private JLabel label;
    private JXTreeTable treeTable;


        /**
         * The tree table is kept so a row index can be turned back into its node.
         */
        public UserGroupNodeCellEditor(JXTreeTable treeTable) {
            this.treeTable = treeTable;
            checkBox = new RmaJCheckBox();
            checkBox.setHorizontalAlignment(JCheckBox.CENTER);
            label = new JLabel();
            editorComponent = checkBox;
            // One click starts editing, so a box toggles without a double click.
            clickCountToStart = 1;
            editorComponent = checkBox;
            // The delegate turns the incoming cell value into the checkbox state and reports that
            // state back as a Boolean. It is added as the checkbox's action listener below, so it
            // hears each toggle.
            delegate = new EditorDelegate(this){

                // Accepts a Boolean or a String; null, any other type, or any string other than
                // "true" in some case leaves the box unchecked. For example, "TRUE" checks it and
                // "yes" does not.
                public void setValue(Object value) {
                    boolean selected = false;
                    if(value instanceof Boolean){
                        selected = ((Boolean)value).booleanValue();
                    }
                    else if(value instanceof String){
                        selected = value.toString().equalsIgnoreCase("true");
                    }
                    checkBox.setSelected(selected);
                }

                public Object getCellEditorValue() {
                    return Boolean.valueOf(checkBox.isSelected());
                }
            };
            checkBox.addActionListener(delegate);

        }

        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
            Component component = super.getTableCellEditorComponent(table, value, isSelected, row, column);
            Color background = table.getBackground();
            Color selectionBackground = table.getSelectionBackground();

            if(isSelected){
                component.setBackground(selectionBackground);
            }
            else{
                component.setBackground(background);
            }
            // The row is resolved to its node, so the choice between checkbox and label depends on
            // the node's type, not on the cell value.
            TreePath pathForRow = treeTable.getPathForRow(row);
            Object node = pathForRow.getLastPathComponent();
            if(!(node instanceof CheckBoxNode)){
                if(isSelected){
                    label.setBackground(selectionBackground);
                }
                else{
                                    label.setBackground(background);
                }
                return label;
            }
            // A checkbox row ends up with the table's plain background, which replaces the
            // selection colour set above.
            component.setBackground(table.getBackground());
            return component;

        }

}
