// Stand-in for DSS files and the DSS/file servers that extract/post requests name.
package standin;

import java.io.*;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.*;

/**
 * A plain text DSS file: a pathname line starting with "/", then one "ddMMMyyyy HHmm;value" line
 * (GMT) per value, until the next pathname. Lines starting with "#" are comments.
 */
public class Dss {
  /** One record: pathname, times (ms) and values. */
  public static class Record implements Serializable {
    private static final long serialVersionUID = 1L;
    public final String path;
    public final long[] times;
    public final double[] values;
    public Record(String path, long[] times, double[] values) { this.path = path; this.times = times; this.values = values; }
  }

  /** Remote DSS server: reads and writes records of DSS files. */
  public interface DssServer extends Remote {
    Record read(String file, String path) throws RemoteException, IOException;
    void write(String file, Record record) throws RemoteException, IOException;
  }

  /** Remote file server: tells whether a file exists. */
  public interface FileServer extends Remote {
    boolean exists(String file) throws RemoteException;
  }

  static class DssServerImpl implements DssServer {
    public Record read(String file, String path) throws IOException { return Dss.read(file, path); }
    public void write(String file, Record record) throws IOException { Dss.write(file, record); }
  }

  static class FileServerImpl implements FileServer {
    public boolean exists(String file) { return new File(file).isFile(); }
  }

  private static SimpleDateFormat format() {
    SimpleDateFormat f = new SimpleDateFormat("ddMMMyyyy HHmm", Locale.US);
    f.setTimeZone(TimeZone.getTimeZone("GMT"));
    return f;
  }

  /** All records of a file, in file order. */
  static synchronized List<Record> readAll(String file) throws IOException {
    List<Record> records = new ArrayList<>();
    String path = null;
    List<Long> times = new ArrayList<>();
    List<Double> values = new ArrayList<>();
    SimpleDateFormat f = format();
    List<String> lines = new ArrayList<>(Files.readAllLines(Paths.get(file)));
    lines.add("/");
    for (String line : lines) {
      line = line.trim();
      if (line.isEmpty() || line.startsWith("#")) continue;
      if (line.startsWith("/")) {
        if (path != null) {
          long[] t = new long[times.size()];
          double[] v = new double[t.length];
          for (int i = 0; i < t.length; i++) { t[i] = times.get(i); v[i] = values.get(i); }
          records.add(new Record(path, t, v));
        }
        path = line;
        times.clear();
        values.clear();
        continue;
      }
      int semi = line.indexOf(';');
      try {
        times.add(f.parse(line.substring(0, semi)).getTime());
        values.add(Double.parseDouble(line.substring(semi + 1).trim()));
      } catch (Exception e) {
        throw new IOException(file + ": bad line '" + line + "'");
      }
    }
    return records;
  }

  /** The record with this pathname (case ignored), or null. */
  public static Record read(String file, String path) throws IOException {
    for (Record r : readAll(file)) if (r.path.equalsIgnoreCase(path.trim())) return r;
    return null;
  }

  /** Writes the record, replacing one of the same pathname; creates the file if needed. */
  public static synchronized void write(String file, Record record) throws IOException {
    List<Record> records = new File(file).isFile() ? readAll(file) : new ArrayList<>();
    records.removeIf(r -> r.path.equalsIgnoreCase(record.path));
    records.add(record);
    SimpleDateFormat f = format();
    try (PrintWriter out = new PrintWriter(new FileWriter(file))) {
      for (Record r : records) {
        out.println(r.path);
        for (int i = 0; i < r.times.length; i++) out.println(f.format(new Date(r.times[i])) + ";" + r.values[i]);
      }
    }
  }
}
