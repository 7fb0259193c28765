// Stand-in for the server admin program's service interface for user entries.
package hec.security;

import hec.data.authorization.UserGroupList;

import java.util.List;
import java.util.Vector;

public interface ServerAdminClientService
{
	List<PasswordEntry> getPaswordEntries(String officeId) throws ServerAdminServiceException;
	int addPasswordEntry(PasswordEntry pe, String profile, String officeID) throws ServerAdminServiceException;
	int updatePasswordEntry(PasswordEntry pe, String officeID) throws ServerAdminServiceException;
	int deletePasswordEntry(PasswordEntry pe) throws ServerAdminServiceException;
	UserGroupList getUserPrivilegeGroups(String userName) throws ServerAdminServiceException;
	Vector getAvailableAuthenticationServiceLogins(String officeID) throws ServerAdminServiceException;
}
