// Stand-in for the server library's status report of a running server.
package hec.io;

import java.io.Serializable;

/** A server's status as lines of text. */
public class StatusObject implements Serializable {
  private static final long serialVersionUID = 1L;
  private final String _status;

  public StatusObject(String status) { _status = status; }
  public String toString() { return _status; }
}
