package wcds.lang;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.util.Properties;

/**
 * WCDS settings: $CWMS_HOME/config/properties/wcds.properties copied into System properties
 * (the command line wins). WCDS_DEBUG is the property wcds.debug (default 0).
 */
public class WcdsProperties
{
	public static int WCDS_DEBUG = Integer.getInteger("wcds.debug", 0);

	public static void load()
	{
		loadFile("wcds.properties");
		WCDS_DEBUG = Integer.getInteger("wcds.debug", 0);
	}

	/**
	 * Copies $CWMS_HOME/config/properties/NAME into System properties that are not set yet.
	 * CWMS_HOME is the System property, else the environment variable. Missing file: nothing.
	 */
	public static synchronized void loadFile(String name)
	{
		String home = System.getProperty("CWMS_HOME");
		if (home == null)
		{
			home = System.getenv("CWMS_HOME");
		}
		if (home == null)
		{
			return;
		}
		File f = new File(home, "config/properties/" + name);
		if (!f.isFile())
		{
			return;
		}
		Properties p = new Properties();
		try (Reader r = new FileReader(f))
		{
			p.load(r);
		}
		catch (Exception e)
		{
			System.out.println("Cannot read " + f + ": " + e);
			return;
		}
		for (String key : p.stringPropertyNames())
		{
			if (System.getProperty(key) == null)
			{
				System.setProperty(key, p.getProperty(key).trim());
			}
		}
	}
}
