/*
 * Checks that a DBI RMI URL resolves, points a shared RmiDbiWrapper at it, and then asks that DBI
 * for the URLs of its registered login servers. lookupLoginServers calls reconnectToDbi, which
 * changes the wrapper's stored URL only when the new URL differs from the current one, and
 * restores the old URL if connecting fails. Every failure is shown to the user through RMAIO
 * against the given parent component and then reported to the caller as null or false, not thrown.
 */
package wcds.dbi.client;

import hec.csinterface.RmiLogin;
import hec.db.DbConnectionException;
import hec.rmi.Naming;

import java.awt.Component;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.UnmarshalException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import rma.util.RMAIO;

/**
 * Utility class for managing connections and login between the client, DBI and Login Servers.
 * 
 */
public class DbiLoginUtils {

	/**
	 * Returns null on any failure and also when the DBI lists no servers, so callers never receive
	 * an empty array. The URL is probed before the wrapper is touched, so a bad URL leaves the
	 * wrapper's state unchanged.
	 */
	public static String[] lookupLoginServers(Component parent, RmiLogin loginServer, RmiDbiWrapper dbiWrapper, String dbiUrl) {
		StringBuffer sb;
		String[] urlArray = new String[0];
		/* See if the URL is valid.  Warn and return null if not. */
		if (dbiUrl == null || dbiUrl.length() < 1) {
			sb = new StringBuffer("DBI Url is undefined.");
			RMAIO.postError(parent, sb.toString());
			return null;
		}
		/* Test whether DBI Url exists. */
		try {
			// The looked-up object is discarded; the call only classifies failures: a malformed
			// URL is an error, an unmarshal failure is read as a version mismatch, and anything
			// else means the DBI could not be found.
			Naming.lookup(dbiUrl);
		} catch (java.net.MalformedURLException ex) {
			sb = new StringBuffer("DBI Url, ");
			sb.append(dbiUrl);
			sb.append(", is invalid.");
			RMAIO.postError(parent, sb.toString());
			return null;
		} catch (UnmarshalException ex) {
			sb = new StringBuffer("Incompatible DBI version at ");
			sb.append(dbiUrl);
			RMAIO.postWarning(parent, sb.toString());
			return null;
		} catch (Exception ex) {
			sb = new StringBuffer("Unable to locate DBI at ");
			sb.append(dbiUrl);
			RMAIO.postWarning(parent, sb.toString());
			return null;
		}
		/* Connect to the DBI so that we can retrieve the list of login servers. */
		if (!DbiLoginUtils.reconnectToDbi(parent, loginServer, dbiWrapper, dbiUrl)) {
			return null;
		}
		/* The following list may be null, we test for that afterwards. */
		List urlList;
		try {
			urlList = dbiWrapper.getLoginServerUrlsRegisteredWith();
		} catch (DbConnectionException ex) {
			sb = new StringBuffer("Unable to retrieve login server list from DBI at ");
			sb.append(dbiUrl).append(". ");
			sb.append(ex.getMessage());
			RMAIO.postWarning(parent, sb.toString());
			urlList = null;
			return null;
		} catch (MalformedURLException ex) {
			sb = new StringBuffer("Unable to retrieve login server list from DBI at ");
			sb.append(dbiUrl).append(". ");
			sb.append(ex.getMessage());
			RMAIO.postWarning(parent, sb.toString());
			urlList = null;
			return null;
		} catch (RemoteException ex) {
			sb = new StringBuffer("Unable to retrieve login server list from DBI at ");
			sb.append(dbiUrl).append(". ");
			sb.append(ex.getMessage());
			RMAIO.postWarning(parent, sb.toString());
			urlList = null;
			return null;
		} catch (NotBoundException ex) {
			sb = new StringBuffer("Unable to retrieve login server list from DBI at ");
			sb.append(dbiUrl).append(". ");
			sb.append(ex.getMessage());
			RMAIO.postWarning(parent, sb.toString());
			urlList = null;
			return null;
		}
		// A null or empty list gives the same null result as a failed call, so callers cannot tell
		// the two apart.
		if (urlList == null || urlList.size() < 1) {
			return null;
		}
		// The array is sized exactly so that toArray fills it in place and returns that same
		// array.
		urlArray = new String[urlList.size()];
		urlList.toArray(urlArray);
		return urlArray;
	}

	/**
	 * Returns true either when no reconnect was needed or when the connect succeeded, and false
	 * only after a failed connect.
	 */
	public static boolean reconnectToDbi(Component parent, RmiLogin loginServer, RmiDbiWrapper dbiWrapper, String dbiUrl) {
		StringBuffer sb;
		String curDbi;
		URI curDbiUrl, newDbiUrl;
		// Starts as true so that a URL that cannot be parsed for comparison leads to a reconnect
		// rather than being skipped.
		boolean changed = true;
		curDbi = dbiWrapper.getDbiUrl();
		try {
			// The "rmi:" prefix lets a form such as "//HOST:1099/Dbi" parse with an authority, and
			// URI.equals ignores case in the host, so it equals "//host:1099/Dbi" and no reconnect
			// happens.
			curDbiUrl = new URI("rmi:" + curDbi);
			newDbiUrl = new URI("rmi:" + dbiUrl);
			if (curDbiUrl.equals(newDbiUrl)) {
				changed = false;
			}
		} catch (URISyntaxException ex) {
			Logger logger = Logger.getLogger(DbiLoginUtils.class.getName());
			logger.log(Level.FINE, "Error building DBI URLs for comparison.", ex);
		}
		if (changed) {
			try {
				// The new URL is stored before connecting; a failed connect puts the old one back.
				dbiWrapper.setDbiUrl(dbiUrl);
				dbiWrapper.connectToDbi();
			} catch (DbConnectionException ex) {
				sb = new StringBuffer("Unable to connect to DBI at ");
				sb.append(dbiUrl).append(". ");
				sb.append(ex.getMessage());
				RMAIO.postWarning(parent, sb.toString());
				// Puts the previous URL back, so the wrapper does not keep pointing at a DBI it
				// could not connect to.
				dbiWrapper.setDbiUrl(curDbi);
				return false;
			} catch (MalformedURLException ex) {
				sb = new StringBuffer("Unable to connect to DBI at ");
				sb.append(dbiUrl).append(". ");
				sb.append(ex.getMessage());
				RMAIO.postWarning(parent, sb.toString());
				dbiWrapper.setDbiUrl(curDbi);
				return false;
			} catch (RemoteException ex) {
				sb = new StringBuffer("Unable to connect to DBI at ");
				sb.append(dbiUrl).append(". ");
				sb.append(ex.getMessage());
				RMAIO.postWarning(parent, sb.toString());
				dbiWrapper.setDbiUrl(curDbi);
				return false;
			} catch (NotBoundException ex) {
				sb = new StringBuffer("Unable to connect to DBI at ");
				sb.append(dbiUrl).append(". ");
				sb.append(ex.getMessage());
				RMAIO.postWarning(parent, sb.toString());
				dbiWrapper.setDbiUrl(curDbi);
				return false;
			}
		}
		return true;
	}

}
