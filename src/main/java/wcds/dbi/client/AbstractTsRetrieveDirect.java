/*
 * Reads time-series requests from the reader, one per line as a description optionally followed by
 * ";" and a time window, and retrieves them all in one batch through a TimeSeriesDao when run as a
 * Callable. call() connects first if connect() has not built a factory yet. Each window string
 * goes to the subclass's buildTimeWindow, and the window is then read back through getStartTime
 * and getEndTime. The subclass's parseList sees the retrieved list before it is returned.
 */
package wcds.dbi.client;

import hec.data.DataSetIllegalArgumentException;
import hec.data.tx.DataSetTx;
import hec.data.tx.DataSetTxTemplate;
import hec.data.tx.DescriptionTx;
import hec.db.ConnectionFactory;
import hec.db.DataAccessFactory;
import hec.db.DbConnection;
import hec.db.DbConnectionException;
import hec.db.DbPluginNotFoundException;
import hec.db.InvalidDbConnectionException;
import hec.db.TimeSeriesDao;

import java.io.BufferedReader;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.Callable;

public abstract class AbstractTsRetrieveDirect implements Callable<List<DataSetTx>>
{
	
	private int _debugLevel = -1;
	private DbConnection _dbConnection;
	private DataAccessFactory _dataAccessFactory;
	private long _startTime;
	private long _endTime;
	private BufferedReader _bufferedReader;
	
	public AbstractTsRetrieveDirect(BufferedReader bufferedReader, DbConnection dbconnection, int debugLevel)
	{
		_bufferedReader = bufferedReader;
		_dbConnection = dbconnection;
		_debugLevel = debugLevel;
	}
	
	/**
	 * Builds the access factory from the stored DbConnection and connects it, skipping the connect
	 * when the factory comes back null.
	 */
	public void connect() 
		throws DbPluginNotFoundException, InvalidDbConnectionException, DbConnectionException
	{
		_dataAccessFactory = ConnectionFactory.newInstance(_dbConnection);
		if (_dataAccessFactory != null)
			_dataAccessFactory.connect();
	}
	
	public boolean isConnected()
	{
		if (_dataAccessFactory != null)
			return _dataAccessFactory.isConnected();
		return false;
	}
	
	@Override
	public List<DataSetTx> call() throws Exception
	{
		if (_dataAccessFactory == null)
		{
			connect();
		}
		
		List<DataSetTxTemplate> templateList = new ArrayList<DataSetTxTemplate>();
		String line = null;
		while((line = _bufferedReader.readLine()) != null)
		{
			line = line.trim();
			// Blank lines and lines starting with "//" or "#" are skipped, so comment lines in the
			// request file never become templates.
			if (line.length() < 1 || (line.startsWith("//") || line.startsWith("#")) )
				continue;
				
			StringTokenizer st = new StringTokenizer(line, ";");
			DescriptionTx tsdesc = null;
			if(st.hasMoreTokens())
			{
				String strDesc = st.nextToken();
				tsdesc = new DescriptionTx(strDesc);
			}
			// The window is built before the description check, and the start and end fields keep
			// their last values, so a line with no second token reuses the previous line's window,
			// or 0 and 0 if none was set yet.
			if (st.hasMoreTokens())
			{
				String strMinutes = st.nextToken();
				buildTimeWindow(strMinutes);
			}
			
			if (tsdesc == null)
				continue;		
			
			long start = getStartTime();
			long end = getEndTime();	

				
			// For a line "A.B;60", "A" becomes the description, "60" goes to buildTimeWindow, and
			// one template is added with the resulting start and end.
			DataSetTxTemplate dataset = new DataSetTxTemplate(tsdesc, start, end);
			templateList.add(dataset);
		}
		
		// With no usable lines, an empty list is returned without taking a pooled connection.
		if (templateList.size() < 1)
			return new ArrayList<DataSetTx>();

		List<DataSetTx> retrieveDataSetTxList;
		Connection pooledConnection = null;
		try
		{
			pooledConnection = _dataAccessFactory.getPooledConnection();
			TimeSeriesDao timeSeriesDao = _dataAccessFactory.getDao(TimeSeriesDao.class,pooledConnection);
			retrieveDataSetTxList = timeSeriesDao.retrieveDataSetTxList(templateList);
		}
		finally
		{
			// The pooled connection is handed back even when the DAO lookup or retrieval throws.
			_dataAccessFactory.closeConnection(pooledConnection, false);
		}
		
		// parseList runs after the connection is closed, on the same list that call() returns.
		parseList(retrieveDataSetTxList);
		
		return retrieveDataSetTxList;
	}
	
	protected abstract void buildTimeWindow(String timeWindow) throws DataSetIllegalArgumentException;
	protected abstract void parseList(List<DataSetTx> dataSets);
	
	public void setEndTime(long end) 
	{
		_endTime = end;
	}
	public void setStartTime(long start) 
	{
		_startTime = start;
	}
	public long getEndTime() 
	{
		return _endTime;
	}
	public long getStartTime() {
		return _startTime;
	}

	public int getDebugLevel()
	{
		return _debugLevel;
	}
}
