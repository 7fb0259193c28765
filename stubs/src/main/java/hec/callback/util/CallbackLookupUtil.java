// Stand-in for the host suite's callback-service lookup.
package hec.callback.util;

import rma.util.lookup.Lookups;

public class CallbackLookupUtil {
	/** Same named-services lookup as Lookups.forPath(path).lookup(type). */
	public static <T> T findInstance(String path, Class<T> type) {
		return Lookups.forPath(path).lookup(type);
	}
}
