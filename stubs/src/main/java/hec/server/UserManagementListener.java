// Stand-in for the listener of a user-managing server's user changes.
package hec.server;

import hec.lang.UserManagementException;

public interface UserManagementListener {
	void fireEvent(UserManagementEvent event, String userId) throws UserManagementException;
}
