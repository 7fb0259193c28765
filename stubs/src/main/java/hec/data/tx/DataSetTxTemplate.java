// Stand-in for the data library's retrieval request: time series id and time window (ms).
package hec.data.tx;

import hec.data.Units;
import java.io.Serializable;
import java.util.Date;

public class DataSetTxTemplate implements Serializable {
	private final DescriptionTx _desc;
	private final long _start, _end;
	private final Units _units;

	public DataSetTxTemplate(DescriptionTx desc, long start, long end, Units units) {
		_desc = desc;
		_start = start;
		_end = end;
		_units = units != null ? units : desc.getParameter().getUnits();
	}

	public DataSetTxTemplate(DescriptionTx desc, long start, long end) {
		this(desc, start, end, null);
	}

	public DescriptionTx getDescriptionTx() { return _desc; }
	public long getStartTime() { return _start; }
	public long getEndTime() { return _end; }
	public Units getUnits() { return _units; }

	public String toString() {
		return _desc + " " + new Date(_start) + " - " + new Date(_end) + " (" + _units + ")";
	}
}
