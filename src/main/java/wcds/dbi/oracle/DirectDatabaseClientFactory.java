package wcds.dbi.oracle;

import wcds.dbi.IDatabaseClient;
import wcds.dbi.client.DatabaseClientFactory;

/**
 * Registered under the lookup path dbi/oracle: each call gives a new direct database client.
 */
public class DirectDatabaseClientFactory implements DatabaseClientFactory
{
	@Override
	public IDatabaseClient getDatabaseClient()
	{
		return new DirectDatabaseClient();
	}
}
