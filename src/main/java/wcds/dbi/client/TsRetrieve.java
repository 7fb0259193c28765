package wcds.dbi.client;

import hec.data.Units;
import hec.data.tx.DataSetTx;
import hec.data.tx.DataSetTxTemplate;
import hec.data.tx.DescriptionTx;
import hec.msgsystem.ObservableActionCallbackImpl;
import hec.server.RemoteWrapper;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Observable;
import java.util.Observer;
import java.util.StringTokenizer;
import java.util.TimeZone;

import rma.util.RMAIO;
import rma.util.Timer;

import wcds.dbi.DbiProperties;
import wcds.lang.Action;
import wcds.lang.WcdsProperties;

/**
 * Reads a list file, sends one retrieve action per line to DBI, and waits until every sent action
 * has returned.
 */
public class TsRetrieve
  extends Thread
  implements Observer
{
  int _infoLevel = 0;
  int _actionCount = 0;
  int _returnActionCount  = 0;
  static BufferedReader _br = null;
  Timer _execTimer = null;
  protected boolean _dbiProcessFlag = false;
  protected String _process = System.getProperty("cwms.process.ID");
  RmiDbiWrapper _dbiWrapper = null;

  /**
   * Main.
   */
  public static void main(String[] args)
  {
    // The list file is required; the info level is optional.
    if (args.length < 1) {
      System.out.println("\nUSAGE wcds.dbi.TsRetrieve <list file> <info level>");
      System.out.println("List File Format is:");
      System.out.println(
          "AXEMA.PRECIP.INST.1HOUR.0.SHEF;01Nov1998 0030;01Dec1999 0002\n");
      System.exit(0);
    }

    // Force GMT as the default time zone.
    String strMyTimezoneID = "GMT";
    // Set before any list-file date is parsed, so parsing that uses the default zone reads those
    // times as GMT.
    TimeZone tz = TimeZone.getTimeZone(strMyTimezoneID);
    TimeZone.setDefault(tz);

    WcdsProperties.load();
    DbiProperties.load();
    TsRetrieve ret = new TsRetrieve(args);
    ret.start();
    try
    {
      // join covers waitForReturns inside run, so the process exits only after the returns arrive.
      ret.join();
    }
    catch (Exception e)
    {
      System.out.println(e);
    }
    System.exit(0);
  }

  /**
   * Constructor
   * @param args String[] command arguments.
   */
  public TsRetrieve(String[] args)
  {
    super();
    try
    {
      _br = new BufferedReader(new FileReader(args[0]));
    }
    catch (Exception e)
    {
      System.out.println(e);
      System.exit(-1);
    }
    if (args.length > 1 && args[1] != null)
    {
      _infoLevel = RMAIO.parseInt(args[1]);
      // Integer.MIN_VALUE marks an unparseable level, which falls back to 0.
      if (_infoLevel == Integer.MIN_VALUE)
      {
        _infoLevel = 0;
      }
    }

    // Construct class for sending actions
    _dbiWrapper = new RmiDbiWrapper(6);

    // Create Timers
    String name = "TSR";
    _execTimer = new Timer(_process, name);
    _execTimer.setDescription("EXEC");
    if (_infoLevel >= 1)
    {
      System.out.println(_execTimer.toString() + " START");
    }
  }

  /**
   * Read time series descriptions from specified file and send action requests to DBI.
   */
  public void run()
  {
    try
    {
      String line = _br.readLine();
      while (line != null)
      {
        line = line.trim();
        // Empty lines and lines starting with "//" (comments) are skipped.
        if( line.length() > 0 && line.indexOf("//") != 0 )
        {
          // The expected format is description;begin;end. A line with fewer fields throws inside
          // the loop, so reading stops there.
          StringTokenizer st = new StringTokenizer(line, ";");
          String strDesc = st.nextToken();
          String strBegin = st.nextToken();
          long begin = RMAIO.parseDate(strBegin);
          String strEnd = st.nextToken();
          long end = RMAIO.parseDate(strEnd);
          // Long.MAX_VALUE marks a date that failed to parse; such lines are skipped without a
          // message.
          if (begin != Long.MAX_VALUE && end != Long.MAX_VALUE)
          {
            DescriptionTx tsdesc = new DescriptionTx(strDesc);
            // Construct Retrieve Action
            Units units = tsdesc.getParameter().getUnits();
            DataSetTxTemplate dataset = new DataSetTxTemplate(tsdesc, begin, end, units);
            Action action = new Action(dataset, tsdesc, Action.RETRIEVE, "DBI", "TsRetrieve");
            // The raw line becomes the description, so each return can be traced to its input
            // line.
            action.setDescription(line);

            // Export Action Callback
            ObservableActionCallbackImpl ac = new ObservableActionCallbackImpl();
            RemoteWrapper rw = new RemoteWrapper(ac);
            rw.export();
            ac.setAction(action);
            ac.addObserver(this);

            // Send Action to DBI Wrapper. Only a sent action is counted, then the flag is cleared:
            // a flag set by returns that caught up with _actionCount mid-file must not end the wait.
            if (_dbiWrapper.sendToDbi(ac))
            {
              _actionCount++;
              setTransactionDone(false);
            }
            if( _infoLevel == 1 )
            	System.out.println("#" + _actionCount + " " + line + " sent.");
            else if( _infoLevel >= 2 )
            	System.out.println("Sent to DBI:\n" + dataset );
          }
        }
        line = _br.readLine();
      }
    }
    catch (Exception e)
    {
      System.out.println(e);
      e.printStackTrace();
    }
    if (_infoLevel >= 1)
      System.out.println("All Actions sent");
    // Reached even when reading stopped on an exception.
    waitForReturns();
  }

  /**
   * Handles callback update from DBI
   * @param o Object
   * @param arg Object
   */
  synchronized public void update(Observable o, Object arg)
  {
    if (_infoLevel >= 4)
      System.out.println("Process: Observer.update:  " + o + "  " + arg);
    if (o instanceof ObservableActionCallbackImpl)
    {
      ObservableActionCallbackImpl ac = (ObservableActionCallbackImpl) o;
      try
      {
        // Counted first, so a return that fails later in this block still counts toward
        // completion.
        _returnActionCount++;
        // The callback is detached from the wrapper and observer, so one action is never counted
        // twice.
        _dbiWrapper.removeActionCallback( ac );
        ac.deleteObserver(this);
        Object obj = ac.getAction();
        if (obj != null && obj instanceof Action)
        {
          Action returnAction = (Action) obj;
          if( _infoLevel >= 1)
            System.out.println("Return Value = " + returnAction.getReturnValue());
          try
          {
            Object returnObj = returnAction.getData();
            if (returnObj instanceof DataSetTx)
            {
              DataSetTx tsDataSet = (DataSetTx) returnObj;
              if( _infoLevel == 1)
              {
                System.out.println( tsDataSet.getDescriptionTx().toString() + ":" + tsDataSet.getNumberValues() + " Values." );
              }
              else if(_infoLevel == 2 )
            	  tsDataSet.tabulateStatistics();
              else if(_infoLevel >= 3 )
            	  tsDataSet.tabulateValues();
    	    }
          }
          catch(Exception e )
          {
            e.printStackTrace();
          }
        }
        if( _returnActionCount >= _actionCount )
          setTransactionDone( true );
      }
      catch (Exception re)
      {
        System.out.println("Process: Error getting timer  " + re);
      }
    }
    notifyAll();
  }

  /**
   * Sets transaction status, used to inform wait thread that all actions are complete.
   * @param tf boolean
   */
  synchronized private void setTransactionDone( boolean tf )
  {
    _dbiProcessFlag = tf;
    notifyAll();
  }

  /**
   * Wait until all DBI actions are complete before allowing main program to exit.
   */
  synchronized private void waitForReturns()
  {
    // Ends at once when every counted action is back, also when none was sent.
    while (!_dbiProcessFlag && _returnActionCount < _actionCount)
    {
      try
      {
        // There is no timeout; the loop relies on the notifyAll in setTransactionDone or update.
        wait();
      }
      catch (Exception e)
      {
        System.out.println("Error waiting for DBI Extract to finish  " + e);
      }
    }
    notifyAll();
  }
}
