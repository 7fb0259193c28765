// Stand-in for the extract/post statistics of one transferred series.
package hec.data.extractpost;

import java.io.IOException;
import java.io.Serializable;
import java.io.Writer;

/** Count, min, max and mean of the values an extract or post moved. */
public class ListStatisticsModel implements Serializable {
  private static final long serialVersionUID = 1L;
  private final String _name;
  private int _count;
  private double _min = Double.NaN, _max = Double.NaN, _mean = Double.NaN;

  public ListStatisticsModel(String name, double[] values) {
    _name = name;
    double sum = 0;
    for (double v : values) {
      if (Double.isNaN(v)) continue;
      if (_count++ == 0) _min = _max = v;
      _min = Math.min(_min, v);
      _max = Math.max(_max, v);
      sum += v;
    }
    if (_count > 0) _mean = sum / _count;
  }

  public void writeHeaderToStream(Writer w) throws IOException {
    w.write(String.format("%-50s %8s %12s %12s %12s%n", "Name", "Count", "Min", "Max", "Mean"));
  }

  public void writeBodyToStream(Writer w) throws IOException {
    w.write(String.format("%-50s %8d %12.3f %12.3f %12.3f%n", _name, _count, _min, _max, _mean));
  }
}
