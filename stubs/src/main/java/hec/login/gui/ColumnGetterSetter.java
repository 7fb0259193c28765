// Stand-in for a column's value access in the login setup table.
package hec.login.gui;

import hec.serversuite.data.ServerInfo;

public interface ColumnGetterSetter {
	Object getColumnValueAt(ServerInfo info, int column);
	void setColumnValueAt(ServerInfo info, int column, Object value);
}
