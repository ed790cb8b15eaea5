package com.fenvedex.core;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Static helpers for classes, reflection and shared empty arrays.
 */
public final class TypeHelper {

	public static final String[] EMPTY_STRINGS = new String[0];
	public static final int[] EMPTY_INTS = new int[0];
	public static final Object[] EMPTY_OBJECTS = new Object[0];
	public static final Class[] NO_TYPES = new Class[0];

	private TypeHelper() {
	}

	/**
	 * Compares two doubles by Double.compare (NaN above everything, -0.0 below 0.0).
	 */
	public static int compare(double d1, double d2) {
		return Double.compare(d1, d2);
	}

	/**
	 * Returns true for null and for an empty string.
	 */
	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	/**
	 * Returns the current thread's context class loader, or the loader of this class when the
	 * thread has none.
	 */
	public static ClassLoader contextClassLoader() {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		return (loader != null) ? loader : TypeHelper.class.getClassLoader();
	}

	/**
	 * Returns the class of a primitive type name ("int", "void", ...), or null for any other name,
	 * since class loaders do not load primitive types.
	 */
	public static Class lookupClass(String name) {
		switch (name) {
			case "boolean": return boolean.class;
			case "byte": return byte.class;
			case "char": return char.class;
			case "short": return short.class;
			case "int": return int.class;
			case "long": return long.class;
			case "float": return float.class;
			case "double": return double.class;
			case "void": return void.class;
			default: return null;
		}
	}

	public static boolean isEnumClass(Class cls) {
		return cls.isEnum();
	}

	public static boolean isInterface(Class cls) {
		return cls.isInterface();
	}

	public static boolean isAbstract(Class cls) {
		return Modifier.isAbstract(cls.getModifiers());
	}

	public static boolean isSerializable(Class cls) {
		return Serializable.class.isAssignableFrom(cls);
	}

	public static boolean isTransient(Field field) {
		return Modifier.isTransient(field.getModifiers());
	}
}
