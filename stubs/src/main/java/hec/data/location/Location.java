// Stand-in for the data library's location record, filled by the DBI from the database.
package hec.data.location;

import java.io.Serializable;

public class Location implements Serializable {
	private final LocationTemplate _template;
	private String _description;
	private double _latitude = Double.NaN, _longitude = Double.NaN, _elevation = Double.NaN;

	public Location(LocationTemplate template) {
		_template = template;
	}

	public String getName() { return _template.getId(); }
	public void setDescription(String s) { _description = s; }
	public void setLatitude(double v) { _latitude = v; }
	public void setLongitude(double v) { _longitude = v; }
	public void setElevation(double v) { _elevation = v; }

	public String toString() { return getName(); }

	/** All fields: "name; description; lat lon; elevation". */
	public String toStringBig() {
		return getName() + "; " + _description + "; " + _latitude + " " + _longitude + "; " + _elevation;
	}
}
