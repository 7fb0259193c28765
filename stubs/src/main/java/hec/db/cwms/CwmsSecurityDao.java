// Stand-in for the database library's CWMS security DAO: application login/logout sessions on the database stand-in.
package hec.db.cwms;

import hec.data.session.SessionInfo;
import hec.db.DbIoException;
import hec.db.SecurityDao;

import java.sql.Connection;

import standin.Database;

public class CwmsSecurityDao
{
	/** Records an application login of the connection's user. */
	public SessionInfo setApplicationLogin(Connection conn, long edipi, String applicationName, String hostName,
			String loginServerUrl, String officeId) throws DbIoException
	{
		return new SessionInfo(SecurityDao.session(conn).db.applicationLogin(edipi, applicationName).uuid);
	}

	/** Records the logout of the session with this id. */
	public SessionInfo setApplicationLogout(Connection conn, String uuid) throws DbIoException
	{
		Database.AppSession a = SecurityDao.session(conn).db.applicationLogout(uuid);
		if (a == null) throw new DbIoException("No application session " + uuid);
		return new SessionInfo(a.uuid);
	}
}
