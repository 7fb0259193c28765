// Stand-in for the host data viewer's main window; no such application runs here, so there is none.
package hec.cwmsVue;

public class CwmsListSelection
{
	/** The running viewer's main window: none in this process. */
	public static CwmsListSelection getMainWindow()
	{
		return null;
	}
}
