// Stand-in for the callback service's factory binding a client callback to a server handle.
package hec.callback.services.generic;

import java.io.Serializable;
import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.RemoteObject;
import java.rmi.server.UnicastRemoteObject;

/** Puts the client's exported stub (exporting it if needed) into a CallbackHandle. */
public class ClientFactory<T> {
  public T getInstance(Serializable handle, T client, Class<T> type) throws RemoteException {
    Remote stub;
    try {
      stub = RemoteObject.toStub((Remote) client);
    } catch (NoSuchObjectException e) {
      stub = UnicastRemoteObject.exportObject((Remote) client, 0);
    }
    ((CallbackHandle) handle).setClient(stub);
    return type.cast(stub);
  }
}
