// Stand-in for the host library's passwords-file entry (id, user name, password).
package hec.lang;

public class PasswordFileEntry
{
	private final String _id, _user, _password;

	public PasswordFileEntry(String id, String userName, String password)
	{
		_id = id;
		_user = userName;
		_password = password;
	}

	// the connect string ("host:port:sid") the entry is for
	public String getId() { return _id; }
	public String getUserName() { return _user; }
	public String getPassword() { return _password; }
}
