// Stand-in for the data library's location request (location id).
package hec.data.location;

import java.io.Serializable;

public class LocationTemplate implements Serializable {
	private final String _id;

	public LocationTemplate(String id) {
		_id = id == null ? null : id.trim();
	}

	public String getId() { return _id; }
	public String toString() { return _id; }
}
