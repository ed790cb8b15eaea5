package com.fenvedex.core;

/**
 * Facts of the operating system account that runs the program.
 */
public final class OsUtil {

	/**
	 * Returns the name of the account that runs the program.
	 */
	public static String getUserName() {
		// Null when the property is not set.
		return System.getProperty("user.name");
	}
}
