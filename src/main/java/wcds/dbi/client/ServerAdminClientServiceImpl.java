/*
 * Provides server admin operations on users and their permissions by handing each call to a
 * SecurityDao built on a pooled database connection. The DataAccessFactory is fetched once when
 * the object is constructed. Each public method first fails with ServerAdminServiceException when
 * that factory is null. It then takes a pooled connection, makes one or two DAO calls on it, and
 * turns DAO failures into ServerAdminServiceException. The connection is returned in a finally
 * block, so it goes back even when a call fails. Permission lines from the DAO are split at their
 * first '|' into a creator prefix and a remainder that becomes a PasswordEntry.
 */
package wcds.dbi.client;

import hec.data.authorization.UserGroupList;
import hec.db.DataAccessFactory;
import hec.db.DbConnectionException;
import hec.db.DbIoException;
import hec.db.SecurityDao;
import hec.security.PasswordEntry;
import hec.security.ServerAdminClientService;
import hec.security.ServerAdminServiceException;
import hec.serversuite.ServerSuiteUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ServerAdminClientServiceImpl implements ServerAdminClientService
{
	/**
	 * May be null when ServerSuiteUtil has no factory; every public method checks it before taking
	 * a connection.
	 */
	DataAccessFactory _daf;
	Logger _logger = Logger.getLogger(ServerAdminClientServiceImpl.class.getName());
	
	/**
	 * Gets the Security Dao
	 * @param co - connection
	 * @return security dao
	 * @throws DbIoException - Error getting connection
	 */
	protected SecurityDao getSecurityDao(Connection co)
	throws DbIoException
	{
		try {
			return _daf.getDao(SecurityDao.class, co);
		}
		catch(DbConnectionException e)
		{
			// Only the message survives the wrapping, so callers handle a single DbIoException
			// type for DAO lookup failures.
			throw new DbIoException(e.getMessage());
		}
	}

	public ServerAdminClientServiceImpl()
	{
		synchronized(this)
		{
			// A null factory is only logged, so construction still succeeds and the failure shows
			// up later as "No Data Access Factory" from each public method.
			_daf = ServerSuiteUtil.getDataAccessFactory();
			if(_daf == null)
			{
				_logger.severe("Error getting data access factory");
			}
			
		}
	}
	
	private String getCreatedByString(String permission)
	{
		// Returns the text before the first '|', e.g. "jdoe|rest" gives "jdoe"; a line without '|'
		// gives index -1 and substring throws StringIndexOutOfBoundsException.
		int ind = permission.indexOf('|');
		return permission.substring(0, ind);
	}
	/**
	* Parses the permissions returned by database login.
	* @param permission
	* @return the user permissions line in the login return
	*/
	protected String getPermissionString(String permission)
	{
		int ind = permission.indexOf('|'); 
		// Keeps the '|' itself, e.g. "jdoe|rest" gives "|rest", so the remainder handed to
		// PasswordEntry.parseLine still starts with the bar.
		return permission.substring(ind);
	}
	/**
	 * Closes the connection
	 * @param co
	 */
	protected void closeConnection(Connection co)
	{
		// The null check lets finally blocks call this when getPooledConnection failed before co
		// was assigned.
		if(co != null)
		{
			_daf.closeConnection(co, false);
		}
	}
	
	
	
	/**
	 * Gets a list of passwordEntries
	 * 
	 * @return list of password entries
	 * @throws ServerAdminServiceException
	 */
	@Override
	public List<PasswordEntry> getPaswordEntries(String officeId)
	throws ServerAdminServiceException
	{
		Connection co = null;
		if(_daf == null)
		{
			throw new ServerAdminServiceException("No Data Access Factory");
		}
		try {
			co = _daf.getPooledConnection();
			List<String> permissions = getSecurityDao(co).getCwmsPermissions(officeId, true);
			List<PasswordEntry> peArray = new ArrayList<PasswordEntry>();
			
			for(String permission : permissions)
			{
				// Must run before the next line overwrites permission, since the creator prefix is
				// only in the full line.
				String createdBy = getCreatedByString(permission);
				permission = getPermissionString(permission);
				PasswordEntry pe = PasswordEntry.parseLine(permission);
				peArray.add(pe);
				// substring never returns null, so in practice only an empty prefix (a line
				// starting with '|') skips setting the creator.
				if(createdBy != null && createdBy.length() != 0)
				{
					pe.setCreatedBy(createdBy);
				}
			}

			return peArray;
		}
		catch (DbIoException | DbConnectionException e) {
			_logger.log(Level.SEVERE,"Error getting permission entries" + e);
			throw new ServerAdminServiceException(e.getMessage());
		}
		finally {
			closeConnection(co);
		}
	}
	
	/**
	 * Adds a passwordentry.
	 * @param pe - password entry
	 * @return 0 if successful
	 * @throws ServerAdminServiceException
	 */
	public int addPasswordEntry(PasswordEntry pe, String profile, String officeID)
	throws ServerAdminServiceException
	{
		Connection co = null;
		if(_daf == null)
		{
			throw new ServerAdminServiceException("No Data Access Factory");
		}
		try {
			co = _daf.getPooledConnection();
			// Create the user, then add personal details.
			getSecurityDao(co).createUser(pe.getUserName(), new ArrayList<String>(), officeID);
			getSecurityDao(co).updateUserData(pe.getUserName(), pe.getUserFullName(), null, null, null, null);
			return 0;
		}
		catch (DbIoException | DbConnectionException e) {
			_logger.log(Level.SEVERE,"Error deleting user entry" + e);
			throw new ServerAdminServiceException(e.getMessage());
		}
		finally {
			closeConnection(co);
		}

	}
	
	
	/**
	 * Deletes the passwordentry.
	 * @param pe - password entry
	 * @return 0 if successful
	 * @throws ServerAdminServiceException
	 */
	public int deletePasswordEntry(PasswordEntry pe)
	throws ServerAdminServiceException
	{
		Connection co = null;
		if(_daf == null)
		{
			throw new ServerAdminServiceException("No Data Access Factory");
		}
		try {
			co = _daf.getPooledConnection();
			getSecurityDao(co).deleteUser(pe.getUserName());
			return 0;
		}
		catch (DbIoException | DbConnectionException e) {
			_logger.log(Level.SEVERE,"Error deleting user entry" + e);
			throw new ServerAdminServiceException(e.getMessage());
		}
		finally {
			closeConnection(co);
		}
		
	}

	@Override
	public UserGroupList getUserPrivilegeGroups(String userName) throws ServerAdminServiceException {
		Connection co = null;
		if(_daf == null)
		{
			throw new ServerAdminServiceException("No Data Access Factory");
		}
		try {
			co = _daf.getPooledConnection();
			// Any exception here, including runtime ones, is wrapped with its cause and is not
			// logged, unlike the other methods.
			return getSecurityDao(co).getUserPrivilegeGroups(userName, null);
			
		} catch (Exception e) {
			throw new ServerAdminServiceException(e);
		}
		finally {
			closeConnection(co);
		}
	}
	

	/**
	 * Updates the passwordentry.
	 * @param pe - password entry
	 * @return 0 if successful
	 * @throws ServerAdminServiceException
	 */
	public int updatePasswordEntry(PasswordEntry pe, String officeID)
	throws ServerAdminServiceException
	{
		Connection co = null;
		if(_daf == null)
		{
			throw new ServerAdminServiceException("No Data Access Factory");
		}
		try {
			co = _daf.getPooledConnection();
			// Only the user name and full name are sent; the four trailing fields are passed as
			// null.
			getSecurityDao(co).updateUserData(pe.getUserName(), pe.getUserFullName(), null, null, null, null);
			return 0;

		}
		catch (Exception e) {
			_logger.log(Level.SEVERE,"Error updating user entry" + e);
			throw new ServerAdminServiceException(e.getMessage());
		}
		finally {
			closeConnection(co);
		}
	}

	public Vector getAvailableAuthenticationServiceLogins(String officeID)
	throws ServerAdminServiceException
	{
		Connection co = null;
		if(_daf == null)
		{
			throw new ServerAdminServiceException("No Data Access Factory");
		}
		try
		{
			co = _daf.getPooledConnection();
			Vector<String> retval = new Vector<String>();
			List<String> availableLogins = getSecurityDao(co).getDBUsers(officeID);
			// Copies the DAO's list into a new raw Vector, so the caller gets its own container.
			retval.addAll(availableLogins);
			return retval;
			
		}
		catch (DbIoException | DbConnectionException e) {
			_logger.log(Level.SEVERE,"Error getting available logins" + e);
			throw new ServerAdminServiceException(e.getMessage());
		}
		finally {
			closeConnection(co);
		}
		
	}
}
