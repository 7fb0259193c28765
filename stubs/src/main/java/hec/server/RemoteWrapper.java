// Stand-in for the server library's helper that exports a remote object once.
package hec.server;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.ExportException;
import java.rmi.server.UnicastRemoteObject;

/** Exports its remote object for RMI unless it is marked exported already. */
public class RemoteWrapper {
  private Remote _remote;
  private boolean _exported;

  public RemoteWrapper() {}
  public RemoteWrapper(Remote remote) { _remote = remote; }
  public void setRemote(Remote remote) { _remote = remote; }
  public void setExported(boolean exported) { _exported = exported; }

  /** Returns whether the remote is exported afterwards. */
  public boolean export() {
    if (_exported || _remote == null) return _exported;
    try {
      UnicastRemoteObject.exportObject(_remote, 0);
    } catch (ExportException e) {
      // already exported
    } catch (RemoteException e) {
      System.out.println("RemoteWrapper: export failed " + e);
      return false;
    }
    return _exported = true;
  }
}
