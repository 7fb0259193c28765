// Stand-in for a server that manages users and tells listeners of changes.
package hec.server;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface UserManagementAgent extends Remote {
	void addUserManagementListener(UserManagementListener listener) throws RemoteException;
}
