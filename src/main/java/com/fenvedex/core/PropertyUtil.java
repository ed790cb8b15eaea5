package com.fenvedex.core;

import java.util.Map;

/**
 * Reads persistence unit properties. A "jakarta.persistence." key is also looked up under its
 * earlier "javax.persistence." name.
 */
public final class PropertyUtil {

	static final String JAKARTA = "jakarta.persistence.";
	static final String JAVAX = "javax.persistence.";

	private PropertyUtil() {
	}

	@SuppressWarnings("rawtypes")
	public static Object get(Map map, String key) {
		Object value = map.get(key);
		// The javax name is tried only when the jakarta key is absent or maps to null, so a
		// jakarta entry always wins.
		if (value == null && key.startsWith(JAKARTA)) {
			value = map.get(JAVAX + key.substring(JAKARTA.length()));
		}
		return value;
	}

	/**
	 * True when key is the property name given, under its "jakarta.persistence." or earlier
	 * "javax.persistence." form.
	 */
	public static boolean matches(String name, Object key) {
		// The fallback runs one way only: a javax name never matches its jakarta key.
		return name.equals(key) || (name.startsWith(JAKARTA) && (JAVAX + name.substring(JAKARTA.length())).equals(key));
	}
}
