package wcds.dbi;

import wcds.lang.WcdsProperties;

/**
 * DBI settings: $CWMS_HOME/config/properties/dbi.properties copied into System properties
 * (the command line wins).
 */
public class DbiProperties
{
	private static boolean _loaded = false;

	public static synchronized void load()
	{
		WcdsProperties.loadFile("dbi.properties");
		_loaded = true;
	}

	/** The System property, after dbi.properties has been loaded once. */
	public static String getProperty(String key)
	{
		if (!_loaded)
		{
			load();
		}
		return System.getProperty(key);
	}
}
