// Stand-in for the data library's time series id "Location.Parameter.Type.Interval.Duration.Version".
package hec.data.tx;

import hec.data.DataSetIllegalArgumentException;
import hec.data.Units;
import java.io.Serializable;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DescriptionTx implements Serializable {
	private final String _id;
	private final String[] _parts;
	private final Parameter _parameter;
	private final Interval _interval;

	/** Throws DataSetIllegalArgumentException unless the id has six non-empty parts and a known interval. */
	public DescriptionTx(String id) {
		if (id == null) throw new DataSetIllegalArgumentException("No time series id");
		_id = id.trim();
		_parts = _id.split("\\.", -1);
		if (_parts.length != 6) throw new DataSetIllegalArgumentException("Time series id needs 6 parts: " + id);
		for (String p : _parts) if (p.isEmpty()) throw new DataSetIllegalArgumentException("Empty part in time series id: " + id);
		_parameter = new Parameter(_parts[1]);
		_interval = new Interval(_parts[3]);
	}

	public Parameter getParameter() { return _parameter; }
	public Interval getInterval() { return _interval; }

	public String toString() { return _id; }

	/** A parameter with its default units (taken from the base parameter before any '-'). */
	public static class Parameter implements Serializable {
		private static final Map<String, String> UNITS = new HashMap<>();
		static {
			for (String p : new String[]{"Elev", "Stage", "Depth", "Height", "Dist"}) UNITS.put(p, "ft");
			UNITS.put("Flow", "cfs");
			UNITS.put("Precip", "in");
			UNITS.put("Evap", "in");
			UNITS.put("Temp", "F");
			UNITS.put("Stor", "ac-ft");
			UNITS.put("Speed", "mph");
			UNITS.put("Volt", "volt");
		}
		private final String _name;
		private final Units _units;

		Parameter(String name) {
			_name = name;
			int i = name.indexOf('-');
			_units = new Units(UNITS.getOrDefault(i < 0 ? name : name.substring(0, i), "n/a"));
		}

		public Units getUnits() { return _units; }
		public String toString() { return _name; }
	}

	/** "0" or "~..." is irregular; "NMinute(s)/Hour(s)/Day(s)/Week(s)/Month(s)/Year(s)" is regular. */
	public static class Interval implements Serializable {
		private static final Pattern P = Pattern.compile("(\\d+)(Minute|Hour|Day|Week|Month|Year)s?", Pattern.CASE_INSENSITIVE);
		private final String _name;
		private final int _field, _amount;

		Interval(String name) {
			_name = name;
			if (name.equals("0") || name.startsWith("~")) {
				_field = 0;
				_amount = 0;
				return;
			}
			Matcher m = P.matcher(name);
			if (!m.matches() || Integer.parseInt(m.group(1)) < 1) throw new DataSetIllegalArgumentException("Unknown interval: " + name);
			int n = Integer.parseInt(m.group(1));
			switch (m.group(2).toLowerCase()) {
				case "minute": _field = Calendar.MINUTE; _amount = n; break;
				case "hour": _field = Calendar.HOUR_OF_DAY; _amount = n; break;
				case "day": _field = Calendar.DAY_OF_MONTH; _amount = n; break;
				case "week": _field = Calendar.DAY_OF_MONTH; _amount = 7 * n; break;
				case "month": _field = Calendar.MONTH; _amount = n; break;
				default: _field = Calendar.YEAR; _amount = n;
			}
		}

		public boolean isRegular() { return _amount > 0; }
		public String toString() { return _name; }

		/** Time of value i of a regular series starting at start (default time zone calendar). */
		public long timeAt(long start, int i) {
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(start);
			c.add(_field, _amount * i);
			return c.getTimeInMillis();
		}
	}
}
