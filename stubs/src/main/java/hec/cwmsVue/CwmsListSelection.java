// Stand-in for the host data viewer's main window; no such application runs here, so there is none.
package hec.cwmsVue;

import hec.db.ConnectionFactory;
import hec.db.DataAccessFactory;
import hec.dssgui.ListSelection;

public class CwmsListSelection extends ListSelection
{
	public CwmsListSelection(CwmsCombinedDataManager dataManager)
	{
		super(dataManager);
	}

	/** The running viewer's main window: none in this process. */
	public static CwmsListSelection getMainWindow()
	{
		return null;
	}

	/** Gives the data manager the first database login of this process, if any. */
	public void openDbi(CwmsCombinedDataManager dataManager)
	{
		for (DataAccessFactory f : ConnectionFactory.getInstances())
		{
			dataManager.setDataAccessFactory(f);
			break;
		}
	}
}
