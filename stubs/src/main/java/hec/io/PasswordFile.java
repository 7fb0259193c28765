// Stand-in for the host library's passwords file (dbi.conf, db.conf): a header line, then "id user password" lines.
package hec.io;

import hec.lang.PasswordFileEntry;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Vector;

public class PasswordFile
{
	// entry 0 is the header line (its id is the whole line)
	private final Vector<PasswordFileEntry> _entries = new Vector<>();

	/** Reads the file; with create, a missing file gives an empty list. */
	public PasswordFile(String fileName, boolean create) throws IOException
	{
		Path p = Paths.get(fileName);
		if (create && !Files.exists(p)) return;
		List<String> lines = Files.readAllLines(p);
		for (int i = 0; i < lines.size(); i++)
		{
			String line = lines.get(i).trim();
			if (i == 0)
			{
				_entries.add(new PasswordFileEntry(line, null, null));
				continue;
			}
			if (line.isEmpty() || line.startsWith("#")) continue;
			String[] f = line.split("\\s+", 3);
			if (f.length < 3) throw new IOException(fileName + " line " + (i + 1) + ": expected \"id user password\"");
			_entries.add(new PasswordFileEntry(f[0], f[1], f[2]));
		}
	}

	public Vector<PasswordFileEntry> getEntries()
	{
		return _entries;
	}

	/** The first entry (header aside) whose id matches, case ignored, or null. */
	public PasswordFileEntry getEntry(String id)
	{
		for (int i = 1; i < _entries.size(); i++)
			if (_entries.get(i).getId().equalsIgnoreCase(id)) return _entries.get(i);
		return null;
	}

	public void close()
	{
		_entries.clear();
	}
}
