// Stand-in for a server that reports its start and shutdown to listeners.
package hec.csinterface;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface ControllableServer extends Remote {
	void addControllableServerListener(ControllableServerListener listener) throws RemoteException;
}
