// Stand-in for the server suite's server-list setup dialog (a table of servers, Add/Remove, OK/Cancel).
package hec.login.gui;

import hec.serversuite.data.ServerInfo;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Window;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;

import rma.swing.ButtonCmdPanel;
import rma.swing.RmaJTable;

public class ClientLoginSetup extends JDialog {
	protected final List<Integer> _colWidthsList = new ArrayList<>();
	protected final ServerTableModel _tableModel = new ServerTableModel();
	protected RmaJTable _table;
	private final ServerInfoDelegate _delegate;
	private Class<?> _infoClass = ServerInfo.class;

	public ClientLoginSetup(Window parent, ServerInfoDelegate delegate, String title, boolean modal) {
		super(parent, title, modal ? ModalityType.APPLICATION_MODAL : ModalityType.MODELESS);
		_delegate = delegate;
		_tableModel.putColumnInfo(0, new LoginSetupColumnInfo("Display Name", String.class));
		_tableModel.putColumnInfo(1, new LoginSetupColumnInfo("Host Address", String.class));
		_tableModel.putColumnInfo(2, new LoginSetupColumnInfo("Port", Integer.class));
		configureTableModel();
		_table = new RmaJTable(_tableModel);
		_table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		_table.setRowHeight(22);
		int[] widths = new int[_colWidthsList.size()];
		for (int i = 0; i < widths.length; i++) {
			widths[i] = _colWidthsList.get(i);
		}
		_table.setColumnWidths(widths);
		configureTableRendering();

		JButton add = new JButton("Add");
		add.addActionListener(e -> addRow());
		JButton remove = new JButton("Remove");
		remove.addActionListener(e -> {
			int r = _table.getSelectedRow();
			if (r >= 0) {
				stopEditing();
				_tableModel.rows.remove(r);
				_tableModel.fireTableDataChanged();
			}
		});
		JPanel rowButtons = new JPanel(new FlowLayout(FlowLayout.LEFT));
		rowButtons.add(add);
		rowButtons.add(remove);
		ButtonCmdPanel cmd = new ButtonCmdPanel(ButtonCmdPanel.OK_BUTTON + ButtonCmdPanel.CANCEL_BUTTON);
		cmd.addCmdPanelListener(e -> {
			stopEditing();
			if (e.getID() == ButtonCmdPanel.OK_BUTTON && _delegate != null) {
				_delegate.setServers(new ArrayList<>(_tableModel.rows));
			}
			setVisible(false);
		});
		JPanel south = new JPanel(new BorderLayout());
		south.add(rowButtons, BorderLayout.WEST);
		south.add(cmd, BorderLayout.EAST);
		getContentPane().add(new JScrollPane(_table), BorderLayout.CENTER);
		getContentPane().add(south, BorderLayout.SOUTH);
		setSize(760, 260);
		setLocationRelativeTo(parent);
	}

	/** Subclasses set their columns, widths and value access here. */
	protected void configureTableModel() {
	}

	/** Subclasses set renderers and editors here. */
	protected void configureTableRendering() {
	}

	/** Shows servers (edited in place); new rows are made as infoClass. */
	public void fillForm(List<? extends ServerInfo> servers, Class<?> infoClass) {
		stopEditing();
		_infoClass = infoClass;
		_tableModel.rows.clear();
		if (servers != null) {
			_tableModel.rows.addAll(servers);
		}
		_tableModel.fireTableDataChanged();
	}

	/** The server of a row, or null for no row. */
	public ServerInfo getServerInfo(int row) {
		return row < 0 || row >= _tableModel.rows.size() ? null : _tableModel.rows.get(row);
	}

	private void addRow() {
		try {
			_tableModel.rows.add((ServerInfo) _infoClass.getConstructor().newInstance());
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		_tableModel.fireTableDataChanged();
		_table.setRowSelectionInterval(_tableModel.rows.size() - 1, _tableModel.rows.size() - 1);
	}

	private void stopEditing() {
		if (_table != null && _table.isEditing()) {
			_table.getCellEditor().stopCellEditing();
		}
	}

	/** Rows are servers; columns by index are display name, host, port, extra column 1 unless set otherwise. */
	public static class ServerTableModel extends AbstractTableModel {
		final List<ServerInfo> rows = new ArrayList<>();
		private final Map<Integer, LoginSetupColumnInfo> columns = new HashMap<>();
		private final Map<Integer, ColumnGetterSetter> access = new HashMap<>();

		public void clearColumnInfo() {
			columns.clear();
			access.clear();
			fireTableStructureChanged();
		}

		public void putColumnInfo(int col, LoginSetupColumnInfo info) {
			columns.put(col, info);
			fireTableStructureChanged();
		}

		public void putColumnGetterSetter(int col, ColumnGetterSetter gs) { access.put(col, gs); }

		public int getRowCount() { return rows.size(); }
		public int getColumnCount() { return columns.size(); }
		public String getColumnName(int c) { return columns.get(c).getName(); }
		public Class<?> getColumnClass(int c) { return columns.get(c).getColumnClass(); }
		public boolean isCellEditable(int r, int c) { return true; }

		public Object getValueAt(int r, int c) {
			ServerInfo s = rows.get(r);
			if (access.containsKey(c)) {
				return access.get(c).getColumnValueAt(s, c);
			}
			switch (c) {
				case 0: return s.getDisplayName();
				case 1: return s.getHost();
				case 2: return s.getPort();
				default: return s.getExtraColumn1();
			}
		}

		public void setValueAt(Object v, int r, int c) {
			ServerInfo s = rows.get(r);
			String text = v == null ? null : v.toString();
			if (access.containsKey(c)) {
				access.get(c).setColumnValueAt(s, c, v);
			} else if (c == 0) {
				s.setDisplayName(text);
			} else if (c == 1) {
				s.setHost(text);
			} else if (c == 2) {
				s.setPort(text == null ? "" : text);
			} else {
				s.setExtraColumn1(text);
			}
		}
	}
}
