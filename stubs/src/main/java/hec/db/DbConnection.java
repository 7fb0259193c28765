// Stand-in for the database library's connection description (plug-in name, URL, user, office).
package hec.db;

public class DbConnection
{
	private final String _plugin;
	private String _url, _user, _password, _office;

	public DbConnection(String pluginName) { _plugin = pluginName; }

	public String getPluginName() { return _plugin; }
	public String getDatabaseUrl() { return _url; }
	public void setDatabaseUrl(String url) { _url = url; }
	public String getUserName() { return _user; }
	public void setUserName(String user) { _user = user; }
	// password for a factory that logs in on its own (no login info set on it)
	public String getPassword() { return _password; }
	public void setPassword(String password) { _password = password; }
	public String getSessionOfficeId() { return _office; }
	public void setSessionOfficeId(String office) { _office = office; }
	// this stand-in never shows a login
	public void setShowSecurityLogin(boolean b) {}
	public void setAlwaysShowSecurityLogin(boolean b) {}

	// same plug-in, URL, user and office (case ignored) describe the same connection
	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof DbConnection)) return false;
		DbConnection c = (DbConnection)o;
		return key().equals(c.key());
	}

	@Override
	public int hashCode() { return key().hashCode(); }

	private String key() { return (_plugin + "|" + _url + "|" + _user + "|" + _office).toLowerCase(); }

	@Override
	public String toString() { return _plugin + ":" + _user + "@" + _url + " (" + _office + ")"; }
}
