// Stand-in for the host library's table: per-column editing, check-box and button columns.
package rma.swing;

import java.awt.Component;
import java.util.HashSet;
import java.util.Set;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

public class RmaJTable extends JTable {
	private final Set<Integer> disabledColumns = new HashSet<>();
	private final Set<Integer> buttonColumns = new HashSet<>();
	private final Set<Integer> checkBoxColumns = new HashSet<>();

	/** A table of empty rows with the given column names; setCell adds rows. */
	public RmaJTable(Component parent, String[] columnNames) {
		super(new DefaultTableModel(columnNames, 0));
	}

	public RmaJTable(TableModel model) { super(model); }

	/** Check boxes in column col; rows setCell adds start unchecked. */
	public void setCheckBoxCellEditor(int col) {
		checkBoxColumns.add(col);
	}

	/** Sets value at (row, col), adding rows to a DefaultTableModel as needed. */
	public void setCell(Object value, int row, int col) {
		if (getModel() instanceof DefaultTableModel) {
			DefaultTableModel m = (DefaultTableModel) getModel();
			while (m.getRowCount() <= row) {
				Object[] r = new Object[m.getColumnCount()];
				for (int c : checkBoxColumns) {
					r[c] = Boolean.FALSE;
				}
				m.addRow(r);
			}
		}
		getModel().setValueAt(value, row, convertColumnIndexToModel(col));
	}

	public void setColumnEnabled(boolean enabled, int col) {
		if (enabled) {
			disabledColumns.remove(col);
		} else {
			disabledColumns.add(col);
		}
	}

	/** Button columns stay clickable; a disabled column's values cannot be edited. */
	@Override
	public boolean isCellEditable(int row, int col) {
		int c = convertColumnIndexToModel(col);
		return buttonColumns.contains(c) || (!disabledColumns.contains(c) && super.isCellEditable(row, col));
	}

	@Override
	public TableCellRenderer getCellRenderer(int row, int col) {
		if (checkBoxColumns.contains(convertColumnIndexToModel(col))) {
			return getDefaultRenderer(Boolean.class);
		}
		return super.getCellRenderer(row, col);
	}

	@Override
	public TableCellEditor getCellEditor(int row, int col) {
		if (checkBoxColumns.contains(convertColumnIndexToModel(col))) {
			return getDefaultEditor(Boolean.class);
		}
		return super.getCellEditor(row, col);
	}

	/** Shows a button in every cell of column col; the caller adds its action to the returned button. */
	public JButton setButtonCellEditor(int col) {
		buttonColumns.add(col);
		JButton editorButton = new JButton();
		JButton rendererButton = new JButton();
		class ButtonCell extends AbstractCellEditor implements TableCellEditor, TableCellRenderer {
			public Object getCellEditorValue() { return editorButton.getText(); }
			public Component getTableCellEditorComponent(JTable t, Object v, boolean s, int r, int c) { return editorButton; }
			public Component getTableCellRendererComponent(JTable t, Object v, boolean s, boolean f, int r, int c) {
				rendererButton.setText(editorButton.getText());
				return rendererButton;
			}
		}
		ButtonCell cell = new ButtonCell();
		editorButton.addActionListener(e -> cell.stopCellEditing());
		getColumnModel().getColumn(col).setCellEditor(cell);
		getColumnModel().getColumn(col).setCellRenderer(cell);
		return editorButton;
	}

	public void setColumnWidths(int[] widths) {
		for (int i = 0; i < widths.length && i < getColumnCount(); i++) {
			getColumnModel().getColumn(i).setPreferredWidth(widths[i]);
		}
	}

	/** Rows are added and removed by the owner's own buttons; this table adds none. */
	public void setAddRemoveEnabled(boolean enabled) {
	}

	/** This table has no popup menu. */
	public void setPopupMenuEnabled(boolean enabled) {
	}
}
