// Stand-in for the host application's registry of the running application.
package hec.appInterface;

public class AppDaddy {
	private static Application app;

	public static Application getApp() { return app; }
	public static void setApp(Application application) { app = application; }
}
