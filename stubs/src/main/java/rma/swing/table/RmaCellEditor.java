// Stand-in for the host library's table cell editor: a component, a click count and a delegate moving the value.
package rma.swing.table;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.io.Serializable;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

public class RmaCellEditor extends AbstractCellEditor implements TableCellEditor
{
	private static final long serialVersionUID = 1L;
	protected JComponent editorComponent;
	protected EditorDelegate delegate;
	protected int clickCountToStart = 2;

	@Override
	public Object getCellEditorValue() { return delegate.getCellEditorValue(); }

	@Override
	public boolean isCellEditable(EventObject e)
	{
		return !(e instanceof MouseEvent) || ((MouseEvent)e).getClickCount() >= clickCountToStart;
	}

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
	{
		delegate.setValue(value);
		return editorComponent;
	}

	// Moves the value between the cell and the component; an action on the component ends the edit.
	public static class EditorDelegate implements ActionListener, Serializable
	{
		private static final long serialVersionUID = 1L;
		protected final RmaCellEditor editor;
		protected Object value;

		public EditorDelegate(RmaCellEditor editor) { this.editor = editor; }

		public void setValue(Object value) { this.value = value; }
		public Object getCellEditorValue() { return value; }

		@Override
		public void actionPerformed(ActionEvent e) { editor.stopCellEditing(); }
	}
}
