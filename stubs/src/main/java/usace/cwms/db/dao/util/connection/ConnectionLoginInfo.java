// Stand-in for the database library's login details for a database connection.
package usace.cwms.db.dao.util.connection;

public interface ConnectionLoginInfo extends ConnectionInfo
{
	String getUser();
	String getPassword();
	String getUserOfficeId();
	// key of a session the connection acts for (null when none)
	String getSessionKey();
	// URL, user and password are all given
	boolean isValid();
}
