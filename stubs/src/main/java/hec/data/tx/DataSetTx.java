// Stand-in for the data library's time series data set (times in ms, values, optional quality).
package hec.data.tx;

import hec.data.DataSetIllegalArgumentException;
import hec.data.Units;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DataSetTx implements Serializable {
	/** Value marking a missing value (NaN counts as missing too). */
	public static final double MISSING = -Float.MAX_VALUE;

	private final DescriptionTx _desc;
	private final long[] _times;
	private final double[] _values;
	private final int[] _quality;
	private final Units _units;

	/** Regular series: value i at the description's interval times i after start. */
	public DataSetTx(DescriptionTx desc, long start, double[] values, Units units, QualityTx quality) {
		this(desc, regularTimes(desc, start, values), values, units, quality);
	}

	/** Irregular (or any) series: times strictly increasing, one per value. */
	public DataSetTx(DescriptionTx desc, long[] times, double[] values, Units units, QualityTx quality) {
		if (desc == null || times == null || values == null) throw new DataSetIllegalArgumentException("Missing description, times or values");
		if (times.length != values.length) throw new DataSetIllegalArgumentException(times.length + " times for " + values.length + " values");
		for (int i = 1; i < times.length; i++)
			if (times[i] <= times[i - 1]) throw new DataSetIllegalArgumentException("Times not increasing at value " + i);
		_quality = quality == null ? null : quality.getQuality();
		if (_quality != null && _quality.length != values.length) throw new DataSetIllegalArgumentException(_quality.length + " quality codes for " + values.length + " values");
		_desc = desc;
		_times = times;
		_values = values;
		_units = units != null ? units : desc.getParameter().getUnits();
	}

	private static long[] regularTimes(DescriptionTx desc, long start, double[] values) {
		if (!desc.getInterval().isRegular()) throw new DataSetIllegalArgumentException("Irregular interval needs times: " + desc);
		long[] t = new long[values == null ? 0 : values.length];
		for (int i = 0; i < t.length; i++) t[i] = desc.getInterval().timeAt(start, i);
		return t;
	}

	public DescriptionTx getDescriptionTx() { return _desc; }
	public int getNumberValues() { return _values.length; }
	public long[] getTimes() { return _times; }
	public double[] getValues() { return _values; }
	/** Quality codes, or null when the series has none. */
	public int[] getQuality() { return _quality; }
	public Units getUnits() { return _units; }

	private static boolean isMissing(double v) {
		return Double.isNaN(v) || v == MISSING;
	}

	/** Prints one line per value: date, value, quality. */
	public void tabulateValues() {
		SimpleDateFormat f = new SimpleDateFormat("ddMMMyyyy HHmm", Locale.US);
		System.out.println(this);
		for (int i = 0; i < _values.length; i++)
			System.out.println(f.format(new Date(_times[i])) + "  " + (isMissing(_values[i]) ? "missing" : String.valueOf(_values[i])) + (_quality == null ? "" : "  " + _quality[i]));
	}

	/** Prints count, missing count, min, max, mean and sum of the values present. */
	public void tabulateStatistics() {
		int n = 0;
		double min = Double.POSITIVE_INFINITY, max = Double.NEGATIVE_INFINITY, sum = 0;
		for (double v : _values) {
			if (isMissing(v)) continue;
			n++;
			sum += v;
			min = Math.min(min, v);
			max = Math.max(max, v);
		}
		System.out.println(this);
		System.out.println("count=" + n + " missing=" + (_values.length - n)
			+ (n == 0 ? "" : " min=" + min + " max=" + max + " mean=" + sum / n + " sum=" + sum));
	}

	public String toString() {
		return _desc + " (" + _units + ") " + _values.length + " values";
	}
}
