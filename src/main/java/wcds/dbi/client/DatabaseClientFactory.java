package wcds.dbi.client;

import wcds.dbi.IDatabaseClient;

/**
 * Whether each call returns a new client or a shared one is left to the implementation.
 */
public interface DatabaseClientFactory
{

	/**
	 * Returns an object that enables communication with a database
	 */
	public abstract IDatabaseClient getDatabaseClient();
	
}
