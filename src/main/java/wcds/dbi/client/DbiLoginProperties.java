/*
 * Reads its settings from the file dbilogin.properties and returns the given properties unchanged.
 */
package wcds.dbi.client;

import hec.properties.HECProperties;

import java.util.Properties;

public class DbiLoginProperties extends HECProperties {
    private static String _filename = "dbilogin.properties";

    public DbiLoginProperties() {
        super(_filename);
    }

    public Properties createProperties(Properties properties) {
        return properties;
    }

}
