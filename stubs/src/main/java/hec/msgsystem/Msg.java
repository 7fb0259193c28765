// Stand-in for the message system's addressed text message.
package hec.msgsystem;

import java.io.Serializable;

/** A text message with addressing and priority. */
public class Msg implements Serializable {
  private static final long serialVersionUID = 1L;
  private final String _to, _from, _text;
  private final int _priority;

  public Msg(String to, String from, String text, int priority) { _to = to; _from = from; _text = text; _priority = priority; }
  public String getText() { return _text; }
  public String toString() { return _from + "->" + _to + " (" + _priority + "): " + _text; }
}
