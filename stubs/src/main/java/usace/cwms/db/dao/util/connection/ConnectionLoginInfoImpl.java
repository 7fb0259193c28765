// Stand-in for the database library's plain login details.
package usace.cwms.db.dao.util.connection;

public class ConnectionLoginInfoImpl implements ConnectionLoginInfo
{
	private static final long serialVersionUID = 1L;
	private final String _url, _user, _password, _office, _sessionKey;

	public ConnectionLoginInfoImpl(String url, String user, String password, String office)
	{
		this(url, user, password, office, null);
	}

	public ConnectionLoginInfoImpl(String url, String user, String password, String office, String sessionKey)
	{
		_url = url;
		_user = user;
		_password = password;
		_office = office;
		_sessionKey = sessionKey;
	}

	public ConnectionLoginInfoImpl(ConnectionLoginInfo other)
	{
		this(other.getUrl(), other.getUser(), other.getPassword(), other.getUserOfficeId(), other.getSessionKey());
	}

	@Override public String getUrl() { return _url; }
	@Override public String getUser() { return _user; }
	@Override public String getPassword() { return _password; }
	@Override public String getUserOfficeId() { return _office; }
	@Override public String getSessionKey() { return _sessionKey; }

	@Override
	public boolean isValid()
	{
		return given(_url) && given(_user) && given(_password);
	}

	private static boolean given(String s) { return s != null && !s.isEmpty(); }

	@Override
	public String toString() { return _user + "@" + _url + " (" + _office + ")"; }
}
