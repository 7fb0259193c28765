// Stand-in for the message system's action callback that fires ActionListeners.
package hec.msgsystem;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import rma.util.Timer;

/** Holds an action and fires ActionListeners (source = this callback) when it returns. */
public class ActionCallbackImpl implements ActionCallback {
  private volatile Object _action;
  private Timer _timer;
  private final List<ActionListener> _listeners = new CopyOnWriteArrayList<>();

  public void addActionListener(ActionListener l) { _listeners.add(l); }
  public void setAction(Object action) { _action = action; }
  public Object getAction() { return _action; }
  public void setTimer(Timer timer) { _timer = timer; }
  public Timer getTimer() { return _timer; }

  public void returnAction(Object action) {
    _action = action;
    ActionEvent e = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "return");
    for (ActionListener l : _listeners) l.actionPerformed(e);
  }
}
