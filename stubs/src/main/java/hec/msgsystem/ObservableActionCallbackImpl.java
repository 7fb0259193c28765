// Stand-in for the message system's action callback that notifies Observers.
package hec.msgsystem;

import java.util.Observable;
import rma.util.Timer;

/** Holds an action and notifies its Observers (arg = the action) when it returns. */
@SuppressWarnings("deprecation")
public class ObservableActionCallbackImpl extends Observable implements ActionCallback {
  private volatile Object _action;
  private Timer _timer;

  public void setAction(Object action) { _action = action; }
  public Object getAction() { return _action; }
  public void setTimer(Timer timer) { _timer = timer; }
  public Timer getTimer() { return _timer; }

  public void returnAction(Object action) {
    _action = action;
    setChanged();
    notifyObservers(action);
  }
}
