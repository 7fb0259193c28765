// Stand-in for the callback service's serializable handle of a client callback.
package hec.callback.services.generic;

import java.io.Serializable;
import java.rmi.Remote;

/** Handle given out by a server; carries the client's exported callback stub back to it. */
public class CallbackHandle implements Serializable {
  private static final long serialVersionUID = 1L;
  private final long _id;
  private Remote _client;

  public CallbackHandle(long id) { _id = id; }
  public Remote getClient() { return _client; }
  public void setClient(Remote client) { _client = client; }
  public String toString() { return "CallbackHandle#" + _id; }
}
