// Stand-in for the host data viewer's main list window (reached by reflection only).
package hec.dssgui;

public class ListSelection
{
	private final Object _dataManager;

	public ListSelection(Object dataManager)
	{
		_dataManager = dataManager;
	}

	public Object getDataManager()
	{
		return _dataManager;
	}
}
