// Stand-in for the host data viewer's data manager holding its database login (reached by reflection only).
package hec.cwmsVue;

import hec.db.DataAccessFactory;

public class CwmsCombinedDataManager
{
	private DataAccessFactory _factory;

	public DataAccessFactory getDataAccessFactory()
	{
		return _factory;
	}

	public void setDataAccessFactory(DataAccessFactory factory)
	{
		_factory = factory;
	}
}
