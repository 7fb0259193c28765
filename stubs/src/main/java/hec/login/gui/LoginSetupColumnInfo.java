// Stand-in for a column's heading and value class in the login setup table.
package hec.login.gui;

public class LoginSetupColumnInfo {
	private final String name;
	private final Class<?> columnClass;

	public LoginSetupColumnInfo(String name, Class<?> columnClass) {
		this.name = name;
		this.columnClass = columnClass;
	}

	public String getName() { return name; }
	public Class<?> getColumnClass() { return columnClass; }
}
