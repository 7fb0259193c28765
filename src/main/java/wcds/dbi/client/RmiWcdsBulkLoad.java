package wcds.dbi.client;

import hec.callback.services.generic.ClientFactory;
import hec.callback.util.CallbackLookupUtil;
import hec.data.tx.DataSetTx;
import hec.msgsystem.ActionCallback;
import hec.msgsystem.ActionCallbackImpl;
import hec.server.RemoteWrapper;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.Serializable;
import java.rmi.Naming;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import rma.util.RMAIO;
import rma.util.Timer;

import wcds.dbi.DbiProperties;
import wcds.dbi.RmiDbiHandler;
import wcds.dbi.TsTranslator;
import wcds.lang.Action;
import wcds.lang.WcdsProperties;

/**
 * Reads a translation file and bulk loads time series data from the given dss file
 * into the database through the DBI.
 */
public class RmiWcdsBulkLoad extends Thread implements ActionListener {

	/**
	 * Return counters are bumped only in actionPerformed and sent counters only in run, always in
	 * pairs.
	 */
	static int _returnActions = 0;
	static int _actionsBack = 0;
	static int _numberOfActions = 0;
	static int _actionsSent = 0;
	String[] args = null;
	static int _maxActions = 0;

	/**
	 * Counts actions returned through an ActionCallback.
	 */
	@Override
	public synchronized void actionPerformed(ActionEvent ae) {
		Object source = ae.getSource();
		if (source instanceof ActionCallback) {
			++_returnActions;
			++_actionsBack;
		}
		// Wakes both waitForRoomToSend and waitForAllReturns.
		notifyAll();
	}

	/**
	 * Loads the properties and starts the bulk load.
	 */
	public static void main(String[] args) {

		WcdsProperties.load();
		DbiProperties.load();

		RmiWcdsBulkLoad bl = new RmiWcdsBulkLoad(args);
		bl.start();
	}

	public RmiWcdsBulkLoad(String[] args) {
		this.args = args;
	}

	/**
	 * Reads in translation Map for DSS to TS.
	 * Sends one action per translated time series to the DBI, limiting the
	 * number of outstanding actions, then waits for all actions to return.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void run() {

		// Sets the JVM-wide default, so every later default-zone date conversion in this process
		// uses GMT.
		String strMyDBTimezoneID = "GMT";
		TimeZone tzDB = TimeZone.getTimeZone(strMyDBTimezoneID);
		TimeZone.setDefault(tzDB);

		// Requires two arguments, the translation file and the DSS file, or this thread throws
		// here.
		String transFilePath = args[0];
		String dssFilePath = args[1];

		// Action addressing.
		String to = System.getProperty("cwms.process.ID.dbi", "DBI");
		String from = "BULKLOAD";

		String rmidbi = System.getProperty("cwms.dbi.server", "rmi://203.0.113.10:8888/DbiHandler");

		RmiDbiHandler rdh = null;
		try {
			rdh = (RmiDbiHandler) Naming.lookup(rmidbi);
		} catch (Exception e) {
			System.out.println("Could not locate RMI DBI  " + e);
			// A failed lookup ends the process with exit code -1.
			System.exit(-1);
		}

		// First load the translation table properties
		TsTranslator.getListProperties(transFilePath);

		// Translation file, read line by line.
		BufferedReader in = null;
		// If opening fails, the process ends with exit code -1.
		try {
			in = new BufferedReader(new FileReader(transFilePath));
		} catch (Exception e) {
			System.out.println("Error reading translation file  " + e);
			System.exit(-1);
		}

		DataSetTx tsds = null;
		_numberOfActions = 0;
		_actionsSent = 0;
		_actionsBack = 0;

		// Throttling of actions sent (to prevent snowballing)
		_maxActions = RMAIO.parseInt(System.getProperty("cwms.dbi.MaxSimulActions"));
		// Integer.MIN_VALUE is treated as unset and replaced by 1.
		if (_maxActions == Integer.MIN_VALUE) {
			_maxActions = 1;
		}

		String line = null;
		try {
			line = in.readLine();
		} catch (Exception e) {
			System.out.println("Error reading line from translation file");
		}
		while (line != null) {
			// Wait for actions to come back before sending more.
			// Used to prevent snowballing actions.
			waitForRoomToSend();
			String dssPath = RMAIO.getType(line, "=");

			long t1 = new Date().getTime();

			String name = "RBL";
			Timer timer = new Timer(name);
			timer.setDescription(dssPath);
			tsds = null;
			try {
				tsds = TsTranslator.dssToTs(transFilePath, dssFilePath, dssPath);
			} catch (Exception e) {
				System.out.println("There was an error creating the time series  " + e);
			}
			// A failed translation skips the line without counting it, so the waits do not expect
			// a return for it.
			if (tsds != null) {

				// Create the action for the time series.
				Action action = new Action(tsds, tsds.getDescriptionTx(), Action.STORE, 101, to, from);
				ActionCallbackImpl ac = new ActionCallbackImpl();
				ac.addActionListener(this);
				RemoteWrapper wrap = new RemoteWrapper(ac);
				wrap.export();
				ac.setAction(action);

				try {
          Serializable handle = rdh.createActionCallbackHandle();
          ClientFactory<ActionCallback> clientFactory = (ClientFactory<ActionCallback>) CallbackLookupUtil.findInstance("hec/actioncallback",
                  ClientFactory.class);
          clientFactory.getInstance(handle, ac, ActionCallback.class);
				  List<Serializable> handleList = Arrays.asList(handle);
					rdh.doAction(5, handleList);
					// Counted only once sent, so the waits expect no return for a failed send.
					++_numberOfActions;
					++_actionsSent;
				} catch (Exception e) {
				  System.out.println("Error processing Action and ActionCallback during bulk load  " + e);
				}

				System.out.println("\nActions Sent :" + _actionsSent + "     Actions Back :" + _actionsBack);
			}

			long t2 = new Date().getTime();
			System.out.println("***** Operation took : " + (t2 - t1) + " milliseconds.");
			timer.stop();

			try {
				line = in.readLine();
			} catch (Exception e) {
				System.out.println("Error reading line from translation file");
			}
		}

		// wait for responses from all actions before quiting.
		System.out.println("\nDone with sends, Waiting for returns.");
		waitForAllReturns();

		System.exit(0);
	}

	/**
	 * Waits for all actions to return before finishing program.
	 */
	protected synchronized void waitForAllReturns() {
		// Exits once returns reach the number sent; progress is printed on each wakeup.
		while (_returnActions < _numberOfActions) {
			try {
				wait();
			} catch (Exception e) {
				System.out.println("Error waiting for return actions  " + e);
			}
			System.out.println("\nActions Sent :" + _actionsSent + "     Actions Back :" + _actionsBack);
		}
		notifyAll();
	}

	/*
	 * Wait while more than the maximum number of actions are outstanding.
	 */
	protected synchronized void waitForRoomToSend() {
		while ((_actionsSent - _actionsBack) > _maxActions) {
			try {
				wait();
			} catch (Exception e) {
				System.out.println("Error waiting for return actions  " + e);
			}
			System.out.println("\nActions Sent :" + _actionsSent + "     Actions Back :" + _actionsBack);
		}
	}
}
