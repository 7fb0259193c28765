// Stand-in for the data library's refusal of a bad data-set argument.
package hec.data;

public class DataSetIllegalArgumentException extends IllegalArgumentException {
	public DataSetIllegalArgumentException(String msg) {
		super(msg);
	}
}
