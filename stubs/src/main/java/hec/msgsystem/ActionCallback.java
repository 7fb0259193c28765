// Stand-in for the message system's remote action callback of the host suite.
package hec.msgsystem;

import java.rmi.Remote;
import java.rmi.RemoteException;
import rma.util.Timer;

/** Client-side object the DBI reads an action from and hands the finished action back to. */
public interface ActionCallback extends Remote {
  Object getAction() throws RemoteException;
  Timer getTimer() throws RemoteException;
  /** Called by the DBI with the finished action; notifies the client's listeners. */
  void returnAction(Object action) throws RemoteException;
}
