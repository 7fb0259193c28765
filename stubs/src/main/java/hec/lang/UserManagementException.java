// Stand-in for the server suite's user-management failure.
package hec.lang;

public class UserManagementException extends Exception {
}
