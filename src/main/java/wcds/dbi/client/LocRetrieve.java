package wcds.dbi.client;

import hec.callback.services.generic.ClientFactory;
import hec.callback.util.CallbackLookupUtil;
import hec.data.location.Location;
import hec.data.location.LocationTemplate;
import hec.msgsystem.ActionCallback;
import hec.msgsystem.ActionCallbackImpl;
import hec.server.RemoteWrapper;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.Serializable;
import java.rmi.Naming;
import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;

import rma.util.Timer;

import wcds.dbi.DbiProperties;
import wcds.dbi.RmiDbiHandler;
import wcds.lang.Action;
import wcds.lang.WcdsProperties;

/**
 * Sends location retrieval requests read from a list file to the DBI
 * and waits for all of them to return.
 */
public class LocRetrieve extends Thread implements ActionListener {

    /**
     * The number of actions sent.
     */
    int _actionCount = 0;

    /**
     * The return action count.
     */
    int _returnActionCount = 0;

    // Buffered reader for reading request file.
    static BufferedReader _br = null;

    // Timer for overall performance timings.
    /**
     * The exec timer.
     */
    Timer _execTimer = null;

    /**
     * The dbi process flag.
     */
    protected boolean _dbiProcessFlag = false;

    /**
     * Display usage, read props, instantiate LocRetrieve and call run method.
     *
     * @param args the args
     */
    public static void main(String[] args) {
        // Usage
        if (args.length != 1) {
            // Each line of the list file names one location; run() uses only the text before the
            // first ';' on a line.
            System.out.println("\nUSAGE wcds.dbi.LocRetrieve <list file>");
            System.out.println("List File Format is:");
            System.out.println("NAB.AXEMA;\n");
            System.out.println("NAB.axema;\n");
            System.out.println("NAB.Axema;\n");
            System.exit(0);
        }

        // Wcds properties
        WcdsProperties.load();
        DbiProperties.load();

        // main returns once the thread starts; run() ends the process itself through System.exit.
        LocRetrieve ret = new LocRetrieve(args);
        ret.start();
    }

    /**
     * Create timer instance.
     * Create buffered reader for reading request file.
     *
     * @param args the args
     */
    public LocRetrieve(String[] args) {
        String name = "LCR";
        _execTimer = new Timer(name);
        _execTimer.setDescription("EXEC");
        if (WcdsProperties.WCDS_DEBUG >= 1) {
            System.out.println(_execTimer.toString() + " START");
        }

        try {
            // If the file cannot be opened, the error is printed and the process exits with -1.
            _br = new BufferedReader(new FileReader(args[0]));
        } catch (Exception e) {
            System.out.println(e);
            System.exit(-1);
        }
    }

    /**
     * Stop timer for action, print the results of the returned {@code Action} and set
     * extract flag when all actions have returned.
     */
    @Override
    public synchronized void actionPerformed(ActionEvent ae) {
        // Synchronized on the same monitor as setExtractDone and waitForReturns, so counts and the
        // flag change under one lock.
        Object source = ae.getSource();

        // Stop timer and print information
        if (source instanceof ActionCallback) {
            try {
                ActionCallback ac = (ActionCallback) source;
                Object obj = ac.getAction();
                if ((obj != null) && (obj instanceof Action)) {
                    Action returnAction = (Action) obj;
                    String key = returnAction.getDescription();
                    Timer timer = ac.getTimer();
                    timer.stop();
                    if (WcdsProperties.WCDS_DEBUG >= 1) {
                    	System.out.println(timer.toString() + key);
                        System.out.println("Return Value = " + returnAction.getReturnValue());

                        /*
                         * Print returned location to stdout for queries to specific locations.
                         */
                        if (WcdsProperties.WCDS_DEBUG >= 2) {
	                        try {
	                            Object returnObj = returnAction.getData();
	                            if (returnObj instanceof Location) {
	                                System.out.println("LOCATION  " + ((Location) returnObj).toStringBig());
	                            }
	                        } catch (Exception e) {
								e.printStackTrace();
	                        }
                        }
                    }
                }
            } catch (RemoteException re) {
                System.out.println("Caught remoteException on getAction() " + re);
            }

            // Counted even when getAction throws or returns a non-Action, so every callback moves
            // the total toward completion.
            ++_returnActionCount;
	        if (WcdsProperties.WCDS_DEBUG >= 1) {
	            System.out.println(_returnActionCount + " out of " + _actionCount + " returned.");
	        }
            // Can become true while run() is still sending; run() clears the flag again after
            // counting each further send.
            if (_returnActionCount >= _actionCount) {
                setExtractDone(true);
            }
        }

        // Wakes any waiter on every event, including sources that are not ActionCallbacks.
        notifyAll();
    }

    /**
     * Set extract finished flag.
     *
     * @param tf the tf
     */
    private synchronized void setExtractDone(boolean tf) {
        _dbiProcessFlag = tf;
        notifyAll();
    }

    /**
     * Wait for all actions to return.
     */
    private synchronized void waitForReturns() {
        // Loops because a wakeup does not imply completion; an interrupt is printed and waiting
        // resumes. Ends at once when every counted action is back, also when none was sent.
        while (!_dbiProcessFlag && _returnActionCount < _actionCount) {
            try {
                wait();
            } catch (Exception e) {
                System.out.println("Error waiting for DBI Extract to finish  " + e);
            }
        }
        notifyAll();
    }

    /**
     * Read queries from line, creating {@code LocationTemplate} objects
     * for each query and {@code Action} objects for each {@code LocationTemplate}.
     * Creates {@code ActionCallback} objects to handle returns of {@code Action}s
     * and creates timers.
     * Exports {@code ActionCallback}s, gets an action callback handle from the DBI program, and use
     * it to send the {@code Action}s to the DBI. Wait for all the {@code Action}s
     * to return before continuing.
     */
    @Override
    public void run() {

        // Wrapper for Server class.
        RemoteWrapper wrap = new RemoteWrapper();

        // URL.
        String dbiurl = System.getProperty("cwms.dbi.server", "rmi://203.0.113.10:8888/DbiHandler");

        // Action addressing - Process ID of the program processing the action.
        String to = System.getProperty("cwms.process.ID.dbi", "DBI");

        // Action addressing - Process ID of program sending the Action.
        String from = System.getProperty("cwms.dbi.LocRetrieveName", "LCR");

        // Any exception here stops reading further lines, but the wait for already-sent actions
        // below still runs.
        try {

            // Get reference to the exported RMI DBI handler.
            RmiDbiHandler rdh = (RmiDbiHandler) Naming.lookup(dbiurl);

            // Read first line in request file.
            String line = _br.readLine();

            // Only lines longer than one character are trimmed, so "//" after leading blanks still
            // marks a comment.
            while (line != null) {

                // Skip comment lines.
                if (line.length() > 1) {
                    line = line.trim();
                    if (line.indexOf("//") == 0) {
                        line = _br.readLine();
                        continue;
                    }
                }

                // Tokenize line, get location.
                StringTokenizer st = new StringTokenizer(line, ";");
                // Skip lines without a location, such as blank lines.
                if (!st.hasMoreTokens()) {
                    line = _br.readLine();
                    continue;
                }
                String strDesc = st.nextToken();

                // Create {@code Location} objects from line.
                LocationTemplate loctemplate = new LocationTemplate(strDesc);
                Location loc = new Location(loctemplate);

                // Create {@code Action} objects from {@code LocationTemplate} objects,
                // and build {@code ActionCallback}s.
                Action locaction = new Action(loc, loctemplate, Action.RETRIEVE, to, from);
                // This description is the key printed with the timer when the action returns.
                locaction.setDescription(loctemplate.toString());
                ActionCallbackImpl locac = new ActionCallbackImpl();
                locac.setAction(locaction);
                locac.addActionListener(this);

                // Set timers.
                String lockey = locaction.getDescription();
                String locname = "LCR";
                // Each action gets its own timer, carried by its callback and stopped in
                // actionPerformed.
                Timer loctimer = new Timer(locname);
                loctimer.setDescription(lockey);
				if (WcdsProperties.WCDS_DEBUG >= 1) {
					System.out.println(loctimer.toString());
				}
                locac.setTimer(loctimer);

                // Export {@code ActionCallbackImpl}.
                wrap.setRemote(locac);
                // One wrapper is reused for every callback: its remote is replaced and its
                // exported flag cleared before each export.
                wrap.setExported(false);
                wrap.export();

                // Get an action callback handle from the DBI and send the action.
                Serializable handle = rdh.createActionCallbackHandle();
                // The callback is bound to the DBI-issued handle before doAction is called with
                // that handle.
                ClientFactory<ActionCallback> clientFactory = (ClientFactory<ActionCallback>) CallbackLookupUtil.findInstance("hec/actioncallback", ClientFactory.class);
                clientFactory.getInstance(handle, locac, ActionCallback.class);
                List<Serializable> handleList = Arrays.asList(handle);
                rdh.doAction(5, handleList);
                // Counted only once sent. Cleared after the count so returns of earlier actions
                // cannot end waitForReturns before this one is back.
                ++_actionCount;
                setExtractDone(false);

				if (WcdsProperties.WCDS_DEBUG >= 1) {
	                System.out.println("#" + _actionCount + " " + line + " sent.");
				}
                // Read next line, re-iterate.
                line = _br.readLine();
            }
        } catch (Exception e) {
            System.out.println(e);
			e.printStackTrace();
        }

		if (WcdsProperties.WCDS_DEBUG >= 1) {
			System.out.println("All Actions sent");
		}

		// Wait for all Actions to return.
		waitForReturns();

		// Stop exectimer and print.
		_execTimer.stop();
		if (WcdsProperties.WCDS_DEBUG >= 1) {
			System.out.println(_execTimer.toString() + " FINISH");
		}

		// Finished
		System.exit(0);
	}
}
