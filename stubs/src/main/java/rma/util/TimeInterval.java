// Stand-in for the host suite's time-interval value.
package rma.util;

public class TimeInterval {
	private final long _ms;

	/** type: ms, se(conds), mi(nutes), ho(urs), da(ys), we(eks); length in those units. */
	public TimeInterval(String type, int length) {
		String t = type == null ? "" : type.trim().toLowerCase();
		long unit;
		if (t.startsWith("ms")) unit = 1;
		else if (t.startsWith("s")) unit = 1000L;
		else if (t.startsWith("mi")) unit = 60000L;
		else if (t.startsWith("h")) unit = 3600000L;
		else if (t.startsWith("d")) unit = 86400000L;
		else if (t.startsWith("w")) unit = 7 * 86400000L;
		else throw new IllegalArgumentException("Unknown time interval type: " + type);
		if (length < 0) throw new IllegalArgumentException("Negative time interval: " + length);
		_ms = unit * length;
	}

	/** The interval in milliseconds. */
	public long getInterval() { return _ms; }
}
