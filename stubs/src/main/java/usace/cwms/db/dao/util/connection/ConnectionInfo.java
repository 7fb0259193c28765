// Stand-in for the database library's description of where a database is (its JDBC URL).
package usace.cwms.db.dao.util.connection;

import java.io.Serializable;

public interface ConnectionInfo extends Serializable
{
	String getUrl();
}
