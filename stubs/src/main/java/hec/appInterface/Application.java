// Stand-in for the host application's description of the running application.
package hec.appInterface;

public interface Application {
	/** The user the application runs for, or null. */
	String getUser();
}
