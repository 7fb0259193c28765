// Stand-in for the kinds of user change a user-managing server reports.
package hec.server;

public enum UserManagementEvent {
	USER_ADDED, USER_DELETED
}
