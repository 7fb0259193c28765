package wcds.dbi.client;

import hec.data.extractpost.ListStatisticsModel;
import hec.db.DbConnectionException;
import hec.lang.ServerSecurityException;
import hec.lang.UserId;
import hec.msgsystem.Msg;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.rmi.NotBoundException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import rma.util.RMAIO;
import rma.util.TimeInterval;

import wcds.lang.DssAction;
import wcds.lang.WcdsProperties;

/**
* Reads extract/post requests from stdin, sends them to the DBI and
* writes the returned statistics or errors to stdout.
*/
public class RmiDssDbiClient {

	
	private RmiDbiWrapper _dbiWrapper;
    private List<DssAction> _dssActionList = new ArrayList<DssAction>();
    private List<Serializable> _returnList = new ArrayList<Serializable>();
    static int _testmode = 0;
    static long _timeoutInterval;

    /* Static section sets the timeout */

    static {
        WcdsProperties.load();
        // A negative test mode is clamped to 0; any positive value only prints the TEST banner.
        _testmode = RMAIO.parseInt(System.getProperty("dbi.test.mode","0"));
        if(_testmode < 0) _testmode = 0;
        if(_testmode > 0) {
            System.out.println("Extract/Post: Running in TEST mode.");
        }
        String strTimeoutLength = System.getProperty("dbi.timeout.length");
        String timeoutType      = System.getProperty("dbi.timeout.type");
        // The warning prints if either property is missing, but each value is defaulted
        // independently below.
        if(strTimeoutLength==null || timeoutType==null) {
            System.out.println("Extract/Post: Default extract/post timeout values not found.");
            System.out.println("Extract/Post: Using default value of '15' for property 'dbi.timeout.length'.");
            System.out.println("Extract/Post: Using default value of 'mi' for property 'dbi.timeout.type'.");
        }
        // 15 is passed as the fallback length, matching the warning above.
        int timeoutLength = RMAIO.parseInt(strTimeoutLength,15);
        if (timeoutType == null) {
            timeoutType = "mi";
        }
        try {
            TimeInterval ti   = new TimeInterval(timeoutType,timeoutLength);
            _timeoutInterval  = ti.getInterval();
        } catch (Exception e) {
            // Long.MIN_VALUE marks a failed interval; it is replaced just below.
            _timeoutInterval = Long.MIN_VALUE;
            System.out.println("Extract/Post: Warning: Illegal dbi timeout.");
            System.out.println("Extract/Post: Property 'dbi.timeout.length' value: " + strTimeoutLength);
            System.out.println("Extract/Post: Property 'dbi.timeout.type'   value: " + timeoutType);
            System.out.println("Extract/Post: Timeout set to: 15 mi.");
        }
        if (_timeoutInterval == Long.MIN_VALUE) {
            // Fallback is 1000*60*15 = 900000, fifteen minutes in milliseconds.
            _timeoutInterval = 1000*60*15; // 15 minutes
        }
    }

    /**
     * Parse BufferedReader through stdin and determine valid wcds actions.
     */
    public boolean parseMsg(BufferedReader bin) throws IOException {

        // First line contains addressing information
        String addressing= bin.readLine();
        // A null first line means stdin was empty.
        if(addressing==null) {
            System.out.println("Extract/Post: no data available on stdin.");
            return false;
        }
        StringTokenizer st = new StringTokenizer(addressing,";");
        int ntokens = st.countTokens();
        // StringTokenizer skips empty tokens, so "A;;B" counts as 2 and is rejected; only the
        // first token is used, as the sender.
        if(ntokens < 3) {
            System.out.println("Extract/Post: Addressing data not properly formated.");
            System.out.println("Extract/Post Expected: From;TupleHost;TupleSpace");
            System.out.println("Extract/Post Received: " + addressing);
            return false;
        }

        String nameOfProcess   = st.nextToken(";");
        String line = bin.readLine();
        if(line==null) {
            System.out.println("Extract/Post: No Extract/Post Requests.");
            return false;
        }
        List list = new ArrayList();
        // Blank and whitespace-only lines are dropped; kept lines are not trimmed.
        while(line != null) {
            if(!line.trim().equals("")) {
                list.add(line);
            }
            line = bin.readLine();
        }
        int size = list.size();
        // Every line after the addressing line was blank.
        if (size < 1) {
            System.out.println("Extract/Post: No Extract/Post Requests.");
            return false;
        }
        String[] lines = new String[size];
        list.toArray(lines);
        // True only if at least one request built a valid action.
        return buildDssActions(nameOfProcess,lines) > 0;
    }

    /**
     * Build a list of <CODE> DssAction </CODE>s from an array of Strings.
     * Invalid requests are reported and skipped.
     */
    public synchronized int buildDssActions(String from, String[] stringMsgs) {
        // Replaces the list rather than appending, so actions from an earlier call are discarded.
        _dssActionList = new ArrayList<DssAction>();
        int size = stringMsgs.length;
        String to = System.getProperty("cwms.process.ID.dbdss", "DBDSS");
        for(int ii=0; ii< size;ii++ ) {
            Msg msg = new Msg(to,from,stringMsgs[ii],5);
            DssAction dssAction = new DssAction(msg);
            // An invalid request is reported and skipped; the others still go through.
            if(dssAction.isSet() == false) {
                System.out.println("Extract/Post: Received Invalid Request.");
                System.out.println("Request is: " + stringMsgs[ii]);
            } else {
                _dssActionList.add(dssAction);
            }
        }
        return _dssActionList.size();
    }

    public List<DssAction> getDssActionList() {
        // The view wraps the list present now; after buildDssActions replaces the field, an older
        // view keeps showing the old list.
        return Collections.unmodifiableList(_dssActionList);
    }

    public synchronized boolean sendToDbi() throws ServerSecurityException {

        // If no actions don't do anything.
        int size = _dssActionList.size();
        if (size < 1) {
            System.out.println("Extract/Post: No Extract/Post Requests.");
            return false;
        }

        // Clear any old return information
        _returnList.clear();

        // Try to connect to the extract/post DBI
        String dbiRmiUrl = System.getProperty("cwms.dbi.server");
        // Returns before contacting any server when the URL property is absent.
        if(dbiRmiUrl==null) {
            System.out.println("Warning: DBI Url, property 'cwms.dbi.server', is undefined.");
            System.out.println("Unable process transactions.");
            return false;
        }
        // A new wrapper is built on every call.
        _dbiWrapper = new RmiDbiWrapper(dbiRmiUrl);

        // See which requests have missing servers
        for(int ii=0; ii<size; ii++) {
            DssAction dssAction = _dssActionList.get(ii);
            Remote dssRemote = dssAction.getDssServerRemote();
            Remote fileRemote = dssAction.getFileServerRemote();
            // A missing server is only reported; the action stays in the list and is still sent.
            if(dssRemote == null || fileRemote == null) {
                System.out.println("Extract/Post: Invalid Server.");
                System.out.println("DSS Server  : " + dssAction.getDssServer());
                System.out.println("File Server : " + dssAction.getFileServer());
            }
        }

        /*
        * Send the list of extract/posts over to the dbi.
        * We look inside the list of returned actions and pick out the fatal errors
        * and any dss return data in the form of ListStatisticsModel objects.
        * Then we add these objects to the return list which can be obtained
        * for printing or processing.
        */
        List<DssAction> transactionReturns = Collections.emptyList();
        // On a connection or lookup failure the error is logged and false is returned.
        try {
        	transactionReturns = _dbiWrapper.doExtractPost(_dssActionList);
        } catch (MalformedURLException|RemoteException|DbConnectionException|NotBoundException e) {
          Logger logger = Logger.getLogger(RmiDssDbiClient.class.getName());
          logger.log(Level.SEVERE, "Error performing extract/post operations", e);
          return false;
        }

        // Sort through all the returned data and put it in a return list.
        for(DssAction returnedTransaction: transactionReturns) {
            // A fatal error takes the place of any statistics for that transaction.
            if(returnedTransaction.fatalErrorOccurred() == true) {
                Serializable fatalError = returnedTransaction.getFatalError();
                _returnList.add(fatalError);
            } else {
                ListStatisticsModel lsm = returnedTransaction.getStatistics();
                if(lsm != null) {
                    _returnList.add(lsm);
                }
            }
        }
        return true;
    }

    /**
     * Allow caller to get a list of any data returns.
     */
    public List getReturns() {
        // Returns the live list, which the next sendToDbi clears.
        return _returnList;
    }

    public static void main(String[] args) {

        // Create DSS client.
        RmiDssDbiClient client = new RmiDssDbiClient();

        // Read buffered reader from stdin.
        BufferedReader bin = new BufferedReader(new InputStreamReader(System.in));
        boolean tf = false;
        try {
            tf = client.parseMsg(bin);
        } catch (IOException e) {
            Logger logger = Logger.getLogger(RmiDssDbiClient.class.getName());
            logger.log(Level.SEVERE, "IO Error parsing message input", e);
        }
        // Both a parse failure and an IO error end here with exit code -1.
        if(tf == false) {
            System.out.println("Extract/Post: Exiting.");
            System.exit(-1);
        }

        // Build the client-side user id.
      	UserId.buildUserId(true);

        // Do the extract/post Gather the data returned
        // (or errors) and print them out.
        tf = client.sendToDbi();

        // Output the data returns to stdout
        BufferedWriter outbw = new BufferedWriter(new OutputStreamWriter(System.out));
        // Runs even when sendToDbi returned false; the return list is then empty and the exit
        // code -1.
        client.outputStatistics(outbw);
        System.out.println("Extract/Post: Exiting");
        System.exit(tf ? 0 : -1);
    }

    public void outputStatistics(BufferedWriter writer) {
        List returns = getReturns();
        for(int ii=0; ii<returns.size(); ii++) {
            Object o = returns.get(ii);
            if(o instanceof ListStatisticsModel) {
                ListStatisticsModel lsm = (ListStatisticsModel) o;
                try{
                    lsm.writeHeaderToStream(writer);
                    lsm.writeBodyToStream(writer);
                    // Flushed after each model so its lines appear before later System.out output.
                    writer.flush();
                } catch (Exception e) {
                    System.out.println("Error writing to output.  " + e);
                    e.printStackTrace();
                }
            } else {
                System.out.println(o);
            }
        }
    }

}
