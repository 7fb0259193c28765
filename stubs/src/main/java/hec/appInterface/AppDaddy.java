// Stand-in for the host application's registry of the running application.
package hec.appInterface;

public class AppDaddy {
	/** The running application: none runs here. */
	public static Application getApp() { return null; }
}
