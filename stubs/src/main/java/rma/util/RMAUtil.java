// Stand-in for the host suite's Swing utility.
package rma.util;

import java.awt.Component;
import java.lang.reflect.Method;

public class RMAUtil {
	/** Calls setModified(true) on the nearest enclosing component that has it. */
	public static void setParentModified(Component c) {
		for (Component p = c == null ? null : c.getParent(); p != null; p = p.getParent()) {
			try {
				Method m = p.getClass().getMethod("setModified", boolean.class);
				m.invoke(p, true);
				return;
			} catch (NoSuchMethodException e) {
				// keep looking upwards
			} catch (Exception e) {
				return;
			}
		}
	}
}
