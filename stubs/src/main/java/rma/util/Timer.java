// Stand-in for the host suite's elapsed-time timer.
package rma.util;

import java.io.Serializable;

public class Timer implements Serializable {
	private final String _process, _name;
	private String _description = "";
	private final long _start = System.currentTimeMillis();
	private long _end = -1;

	public Timer(String name) {
		this(null, name);
	}

	public Timer(String process, String name) {
		_process = process;
		_name = name;
	}

	public void setDescription(String d) { _description = d; }

	/** Stops the timer; returns the elapsed milliseconds. */
	public long stop() {
		_end = System.currentTimeMillis();
		return _end - _start;
	}

	/** "process name description [elapsed ms] " */
	public String toString() {
		return (_process == null ? "" : _process + " ") + _name + " " + _description + (_end < 0 ? "" : " " + (_end - _start) + " ms") + " ";
	}
}
