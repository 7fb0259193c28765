// Stand-in for the data library's quality codes of a time series.
package hec.data.tx;

import java.io.Serializable;

public class QualityTx implements Serializable {
	private final int[] _quality;

	public QualityTx(int[] quality) {
		_quality = quality;
	}

	public int[] getQuality() { return _quality; }
}
