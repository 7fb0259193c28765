// Stand-in for the host library's RMI name lookup.
package hec.rmi;

import java.net.MalformedURLException;
import java.rmi.NotBoundException;
import java.rmi.Remote;
import java.rmi.RemoteException;

public class Naming {
	/** Looks up "//host:port/name" or "rmi://host:port/name". */
	public static Remote lookup(String url) throws MalformedURLException, RemoteException, NotBoundException {
		return java.rmi.Naming.lookup(url);
	}
}
