// Stand-in for the database library's time series DAO on the database stand-in.
package hec.db;

import hec.data.Units;
import hec.data.tx.DataSetTx;
import hec.data.tx.DataSetTxTemplate;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import standin.Database;

public class TimeSeriesDao
{
	private final Connection _conn;

	public TimeSeriesDao(Connection conn)
	{
		_conn = conn;
	}

	/** One data set per template: the series' values in the template's window (none for an unknown series). */
	public List<DataSetTx> retrieveDataSetTxList(List<DataSetTxTemplate> templates) throws DbIoException
	{
		Database db = SecurityDao.session(_conn).db;
		List<DataSetTx> list = new ArrayList<>();
		for (DataSetTxTemplate t : templates)
		{
			Database.Series s = db.retrieveTs(t.getDescriptionTx().toString(), t.getStartTime(), t.getEndTime());
			long[] times = s == null ? new long[0] : s.times;
			double[] values = s == null ? new double[0] : s.values;
			Units units = s == null || s.units == null ? t.getUnits() : new Units(s.units);
			list.add(new DataSetTx(t.getDescriptionTx(), times, values, units, null));
		}
		return list;
	}
}
