/*
 * Runs as a load generator that sends a series of STORE actions with random values for one time
 * series to DBI over RMI. The constructor reads the series description, the maximum values per
 * transaction, the transaction count and the sleep between sends. run() looks up the DBI handler
 * and builds one data set per transaction, each an hour after the last. It wraps each set in an
 * action on an exported observable callback, sends the callback's handle and counts the send in
 * _transOut. update() is called as results return and counts them. When the two counts meet it
 * raises _dbiProcessFlag, so run() can leave waitForReturns() and end the process.
 */
package wcds.dbi.client;

import hec.callback.services.generic.ClientFactory;
import hec.callback.util.CallbackLookupUtil;
import hec.data.Units;
import hec.data.tx.DataSetTx;
import hec.data.tx.DescriptionTx;
import hec.data.tx.QualityTx;
import hec.msgsystem.ActionCallback;
import hec.msgsystem.ObservableActionCallbackImpl;
import hec.server.RemoteWrapper;

import java.io.Serializable;
import java.rmi.Naming;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Random;

import rma.util.RMAIO;
import rma.util.Timer;

import wcds.dbi.DbiProperties;
import wcds.dbi.RmiDbiHandler;
import wcds.lang.Action;
import wcds.lang.WcdsProperties;

/**
 * TsFeed sends a time series to DBI.
 */
public class TsFeed
  extends Thread
  implements Observer
{
    protected Timer _execTimer = null;
    /**
     * Milliseconds slept after each send attempt.
     */
    protected long _sleepTime = 1440L;
    protected DescriptionTx _tsdesc = null;
    /**
     * Exclusive upper bound on values per transaction; see the count computed in run().
     */
    protected int _maxVals = 10;
    protected int _numberOfTrans = 250;
    protected int _numberOfReturns = 0;
    /**
     * Counts only sends whose doAction call returned without an exception; compared with
     * _numberOfReturns to decide completion.
     */
    protected int _transOut = 0;
	protected String _process = System.getProperty("cwms.process.ID");
    boolean _dbiProcessFlag;

  public TsFeed(String[] args)
  {
    super();

    // Parse time series description.
    try {
      // An unparsable description ends the process with status 0 and no message.
      _tsdesc = new DescriptionTx(args[0]);
    }
    catch (Exception e) {
      System.exit(0);
    }

    _maxVals = RMAIO.parseInt( args[1], 10 );
    _numberOfTrans = RMAIO.parseInt( args[2], 2500);
    _sleepTime = RMAIO.parseLong( args[3], 1440L);

    //Create Timer.
    String tname = "TDF";
    Timer timer = new Timer(_process,tname);
    timer.setDescription("EXEC");
    System.out.println(timer.toString() + " START");
  }

  /**
   * Main code.
   * @param args
   */
  public static void main(String[] args)
  {
    // Exactly four arguments are required; any other count prints usage and exits.
    if (args.length != 4) {
      System.out.println( "\nUSAGE: wcds.dbi.TsFeed <Time Series Id> <max # of values/transaction> <# of transactions> <time between transactions (ms)>" );
      System.out.println( "<Time Series Description> should be in this format: CHEM-ARKPO.Elev.Inst.1Hour.0.SMOOTH" );
      System.out.println( "<# of values> should be 2500 values for 1 hour.");
      System.out.println( "<sleep time in ms> should be 1440 for 2500 values per hour.");
      System.exit(0);
    }

    // Properties are loaded before the constructor and run(), which read system properties.
    WcdsProperties.load();
    DbiProperties.load();
    TsFeed feed = new TsFeed( args );
    feed.start();
  }

   /**
    * Handles action callbacks from DBI
    * @param o
    * @param arg
    */
   synchronized public void update(Observable o, Object arg)
   {
     System.out.println("Process: Observer.update:  "+ o + "  " + arg );
     if(o instanceof ObservableActionCallbackImpl)
     {
       ObservableActionCallbackImpl ac = (ObservableActionCallbackImpl)o;
       try {
         // Stops the timer that run() attached to this callback, closing the round-trip
         // measurement for that action.
         ac.getTimer().stop();

         notifyAll();
       }
       catch(Exception re)
       {
         System.out.println( "Error getting timer  " + re );
       }
       // Counted even when stopping the timer failed, so a bad timer cannot stall the final wait.
       _numberOfReturns++;
       // With 3 actions sent and 3 returned the flag goes true; a later send clears it again in
       // run().
       if ( _numberOfReturns >= _transOut )
         setTransactionDone(true);
       // Reports against the requested transaction count, not the number actually sent.
       System.out.println("Got return :" + _numberOfReturns +"/" + _numberOfTrans);
     }
   }

   public void run()
   {
     System.out.println("TsFeed running");
     double[] vals;
     Random random = new Random();
     DataSetTx tsds = null;

     // Connect to DBI
    String dbiRmiUrl = System.getProperty("cwms.dbi.server","rmi://203.0.113.10:8888/DbiHandler");
    String dbi = System.getProperty("cwms.process.ID.dbi","DBI");
    String shef = System.getProperty("cwms.process.ID.shef","SHEF");
    System.out.println("Connecting to DBI: "  + dbiRmiUrl);
    RmiDbiHandler rdh = null;
	try {
	  // On failure rdh stays null, every later send throws and is caught below, nothing is
	  // counted, and waitForReturns() ends at once.
	  rdh = (RmiDbiHandler) Naming.lookup(dbiRmiUrl);
	}
	catch (Exception re) {
	  System.out.println("DBI not available at " + new Date().toString() + ".");
	}

     // Determine interval.
    if (!_tsdesc.getInterval().isRegular())
    	System.out.println("Irregular");
    else
    	System.out.println("Regular");

    GregorianCalendar cal = new GregorianCalendar(2005, 0, 1, 1, 0);
    for (int jj = 0; jj < _numberOfTrans; jj++ ) {
      long curTime = cal.getTimeInMillis();
      // curTime is read before the hour is added, so transaction jj starts jj hours after the
      // fixed start.
      cal.add(Calendar.HOUR, 1);
      // With _maxVals 10, random 0.05 gives 0, bumped to 1; random 0.99 gives 9, so counts run 1
      // to 9.
      int valcount = (int) (_maxVals * random.nextDouble());
      if (valcount == 0)
        valcount++;
      vals = new double[valcount];
      for (int ii = 0; ii < valcount; ii++) {
        vals[ii] = 1000.0 * random.nextDouble();
      }
      Units units = _tsdesc.getParameter().getUnits();
      QualityTx q = null;

       if (_tsdesc.getInterval().isRegular())
       {
         try
         {
           tsds = new DataSetTx(_tsdesc, curTime, vals, units, q);
           tsds.tabulateValues();
         }
         catch (Exception e)
         {
           e.printStackTrace();
         }
       }
       else
       {
         long[] srcTimes = new long[valcount];
         srcTimes[0] = curTime;
         for (int ii = 1; ii < valcount; ii++)
         {
           int randMins = (int)(60.0 * random.nextDouble());
           // Value ii sits ii hours after curTime plus 0 to 59 random minutes, e.g. ii 2 with 15
           // minutes gives curTime plus 2h15m; the first value stays exactly at curTime.
           srcTimes[ii] = curTime + ii * 3600L * 1000L;
           srcTimes[ii] += randMins * 60L * 1000L;
         }
         try
         {
           tsds = new DataSetTx(_tsdesc, srcTimes, vals, units, q);
           tsds.tabulateValues();
         }
         catch (Exception e)
         {
           e.printStackTrace();
         }
       }

       // Construct Store Action
       Action tsAction = new Action(tsds,_tsdesc,Action.STORE,103,dbi, shef);
       // Export Action Callback
       ObservableActionCallbackImpl ac = new ObservableActionCallbackImpl();
       // The observer is registered before export, so any return reaches update().
       ac.addObserver(this);
       RemoteWrapper wrap = new RemoteWrapper( ac );
       wrap.export();

    // Add Timer To Action Callback
    ac.setAction( tsAction );

    String name = "DEC";
    Timer timer = new Timer(_process,name);
    timer.setDescription(tsAction.getDescription());
    // The same timer goes on both the callback and the action, so update() can stop the one this
    // action carries.
    ac.setTimer(timer);
    tsAction.setTimer( timer );

    //Send Action To Dbi.
    System.out.println("Sending action at: " + new Date().toString());

    try
    {
  	  Serializable handle = rdh.createActionCallbackHandle();
	  ClientFactory<ActionCallback> clientFactory = CallbackLookupUtil.findInstance("hec/actioncallback", ClientFactory.class);
	  // Binds the DBI-issued handle to the local callback so DBI's reply is delivered to ac.
	  clientFactory.getInstance(handle,ac,ActionCallback.class);
	  List<Serializable> handleList = Arrays.asList(new Serializable[] {handle});
	  rdh.doAction(5,handleList);
      _transOut++;
      // Cleared after the count, so a return from an earlier action cannot end the final wait
      // early.
      setTransactionDone(false);
    }
    catch (Exception e)
    {
      System.out.println("Error processing action on DBI.  " + e );
    }

    try
    {
      // The sleep runs even after a failed send, keeping the pace between attempts.
      Thread.sleep(_sleepTime);
    }
    catch (Exception e)
    {
      System.out.println("Error sleeping Feed.  " + e );
    }
  }
  // Blocks until the returns catch up with the counted sends before the process is ended.
  waitForReturns();
  System.out.println("Got all of the returns. Exiting.");
  System.exit(0);
}

  /**
   * Sets the transaction done flag and wakes waiting threads.
   * @param tf
   */
  synchronized private void setTransactionDone( boolean tf )
  {
	  _dbiProcessFlag = tf;
	  // Wakes waitForReturns() so it re-tests its loop condition at once.
	  notifyAll();
  }

  /**
   * Waits for Transactions to return.
   */
  synchronized private void waitForReturns()
  {
	  // Ends at once when every counted action is back, also when none was sent.
	  while ( !_dbiProcessFlag && _numberOfReturns < _transOut )
	  {
		  try
		  {
			  // The one-second timeout makes the loop re-test the counts even without a notify.
			  wait(1000);
		  }
		  catch(Exception e )
		  {
			  System.out.println("Error waiting for DBI Extract to finish  " + e );
     	}
  	}
  	notifyAll();
}

}
