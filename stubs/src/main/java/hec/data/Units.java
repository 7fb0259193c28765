// Stand-in for the data library's unit of a parameter.
package hec.data;

import java.io.Serializable;

public class Units implements Serializable {
	private final String _name;

	public Units(String name) {
		_name = name;
	}

	public String toString() { return _name; }
}
