// Stand-in for the host suite's reflection helper (types named by strings).
package hec.lang;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class Reflection {
	public static final String[] emptyParamTypes = new String[0];
	public static final Object[] emptyParams = new Object[0];

	/** Class of a full class name or "boolean" (the only primitive the callers name). */
	public static Class<?> getClass(String name) throws ClassNotFoundException {
		return name.equals("boolean") ? boolean.class : Class.forName(name);
	}

	private static Class<?>[] classes(String[] names) throws ClassNotFoundException {
		Class<?>[] c = new Class<?>[names == null ? 0 : names.length];
		for (int i = 0; i < c.length; i++) c[i] = getClass(names[i]);
		return c;
	}

	public static Constructor<?> getConstructor(String className, String... paramTypes) throws ClassNotFoundException, NoSuchMethodException {
		return getClass(className).getConstructor(classes(paramTypes));
	}

	public static Method getMethod(String className, String methodName, String... paramTypes) throws ClassNotFoundException, NoSuchMethodException {
		return getClass(className).getMethod(methodName, classes(paramTypes));
	}

	public static Field getField(String className, String fieldName) throws ClassNotFoundException, NoSuchFieldException {
		return getClass(className).getField(fieldName);
	}
}
