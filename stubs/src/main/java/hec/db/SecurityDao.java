// Stand-in for the database library's security DAO: users, permissions, privilege groups and locks of the database stand-in.
package hec.db;

import hec.data.authorization.User;
import hec.data.authorization.UserGroup;
import hec.data.authorization.UserGroupDomain;
import hec.data.authorization.UserGroupList;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import standin.Database;

public class SecurityDao
{
	private final Connection _conn;

	public SecurityDao(Connection conn)
	{
		_conn = conn;
	}

	// the database stand-in's session of a connection it made (also used by the other DAOs)
	public static Database.Session session(Connection conn) throws DbIoException
	{
		try
		{
			return conn.unwrap(Database.Session.class);
		}
		catch (SQLException | RuntimeException e)
		{
			throw new DbIoException(e);
		}
	}

	/** The session user's permission line for the office ("createdBy|user|fullName|edipi|groups"), "" when none. */
	public String getCwmsPermissions(String officeId) throws DbIoException
	{
		Database.Session s = session(_conn);
		String line = s.db.permissionLine(s.user, officeId, true);
		return line == null ? "" : line;
	}

	/** The permission lines of all users of the office (all), or just the session user's. */
	public List<String> getCwmsPermissions(String officeId, boolean all) throws DbIoException
	{
		if (all) return session(_conn).db.permissionLines(officeId);
		List<String> l = new ArrayList<>();
		String line = getCwmsPermissions(officeId);
		if (!line.isEmpty()) l.add(line);
		return l;
	}

	/** Gives the user an account in the named groups of the office (the session's office when null). */
	public void createUser(String userId, List<String> userGroups, String officeId) throws DbIoException
	{
		Database.Session s = session(_conn);
		s.db.createUser(userId, userGroups, officeId == null ? s.office : officeId, s.user);
	}

	/** Sets the given (non-null) user details. */
	public void updateUserData(String userId, String fullName, String organization, String office, String phone, String email) throws DbIoException
	{
		Database db = session(_conn).db;
		synchronized (db)
		{
			Database.User u = user(db, userId);
			if (fullName != null) u.fullName = fullName;
			if (office != null) u.office = office;
		}
	}

	public void deleteUser(String userId) throws DbIoException
	{
		if (!session(_conn).db.deleteUser(userId)) throw new DbIoException("User " + userId + " does not exist");
	}

	/** "LOCKED", "UNLOCKED" or "NO ACCOUNT". */
	public String getUserState(String userId, String officeId) throws DbIoException
	{
		return session(_conn).db.state(userId, officeId);
	}

	public void lockUser(String userId, String officeId) throws DbIoException
	{
		setLocked(userId, officeId, true);
	}

	public void unlockUser(String userId, String officeId) throws DbIoException
	{
		setLocked(userId, officeId, false);
	}

	private void setLocked(String userId, String officeId, boolean locked) throws DbIoException
	{
		Database db = session(_conn).db;
		synchronized (db)
		{
			Database.User u = user(db, userId);
			if (locked) u.lockedOffices.add(officeId);
			else u.lockedOffices.remove(officeId);
		}
	}

	private static Database.User user(Database db, String userId) throws DbIoException
	{
		Database.User u = db.user(userId);
		if (u == null || !u.account) throw new DbIoException("User " + userId + " has no database account");
		return u;
	}

	/** The session user's office. */
	public String getUserOfficeId() throws DbIoException
	{
		Database.Session s = session(_conn);
		Database.User u = s.db.user(s.user);
		return u != null && u.office != null && !u.office.isEmpty() ? u.office : s.office;
	}

	/** The database's own office. */
	public String getDbOfficeId() throws DbIoException
	{
		return session(_conn).db.dbOffice();
	}

	/** Users with an account whose office is the given one. */
	public List<String> getDBUsers(String officeId) throws DbIoException
	{
		List<String> l = new ArrayList<>();
		for (Database.User u : session(_conn).db.users())
			if (u.account && officeId != null && officeId.equalsIgnoreCase(u.office)) l.add(u.id);
		return l;
	}

	/**
	 * The groups (of the office, or of all offices when null) by domain, each with the user's assignment; the
	 * root user is null when the user has no account.
	 */
	public UserGroupList getUserPrivilegeGroups(String userId, String officeId) throws DbIoException
	{
		Database db = session(_conn).db;
		UserGroupList list = new UserGroupList();
		synchronized (db)
		{
			Database.User u = db.user(userId);
			if (u == null || !u.account) return list;
			list.setRootUser(new User(u.id, u.office, true));
			for (Database.Group g : db.groups())
			{
				if (officeId != null && !officeId.equalsIgnoreCase(g.office)) continue;
				UserGroup ug = new UserGroup(g.name, g.description, g.office);
				ug.addUser(new User(u.id, u.office, g.members.contains(u.id)));
				list.getDomain(g.domain).addUserGroup(ug);
			}
		}
		return list;
	}

	/** Stores the root user's assignment of every group in the list. */
	public void storePrivilegeGroups(String userId, UserGroupList userGroupList) throws DbIoException
	{
		Database db = session(_conn).db;
		synchronized (db)
		{
			Database.User u = user(db, userId);
			for (UserGroupDomain d : userGroupList.getUserGroupDomainMap().values())
				for (UserGroup ug : d.getUserGroupMap().values())
				{
					User assignment = ug.getUser(userGroupList.getRootUser().getKey());
					if (assignment == null) continue;
					for (Database.Group g : db.groups())
						if (g.office.equalsIgnoreCase(ug.getOfficeId()) && g.name.equalsIgnoreCase(ug.getName()))
						{
							if (assignment.isAssigned()) g.members.add(u.id);
							else g.members.remove(u.id);
						}
				}
		}
	}

	/** Hands back the connection the DAO was given. */
	public void closeConnection() throws DbIoException
	{
		try
		{
			_conn.close();
		}
		catch (SQLException e)
		{
			throw new DbIoException(e);
		}
	}
}
