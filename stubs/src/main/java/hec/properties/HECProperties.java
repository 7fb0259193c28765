// Stand-in for the host suite's per-user settings file (kept in the user's home directory).
package hec.properties;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.Properties;

public abstract class HECProperties {
	protected final File _file;
	protected Properties _props;

	/** Settings of ${user.home}/FILENAME, read at once. */
	public HECProperties(String filename) {
		_file = new File(System.getProperty("user.home"), filename);
		load();
	}

	/** Adds the defaults to the given properties and returns them. */
	public abstract Properties createProperties(Properties properties);

	/** Defaults from createProperties, then the file's settings over them. */
	public void load() {
		Properties p = createProperties(new Properties());
		if (_file.isFile()) {
			try (Reader r = new FileReader(_file)) {
				p.load(r);
			} catch (Exception e) {
				System.out.println("Cannot read " + _file + ": " + e);
			}
		}
		_props = p;
	}

	public String getProp(String key) {
		return _props.getProperty(key);
	}

	public String getProp(String key, String def) {
		return _props.getProperty(key, def);
	}

	public void setProp(String key, String value) {
		_props.setProperty(key, value);
	}

	/** Writes the settings to the file; false when that fails. */
	public boolean saveProperties() {
		try (Writer w = new FileWriter(_file)) {
			_props.store(w, null);
			return true;
		} catch (Exception e) {
			System.out.println("Cannot save " + _file + ": " + e);
			return false;
		}
	}
}
