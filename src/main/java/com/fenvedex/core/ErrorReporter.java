package com.fenvedex.core;

/**
 * Reports the failure of a command line tool.
 */
public final class ErrorReporter {

	private ErrorReporter() {
	}

	/**
	 * Prints a line naming the tool and the error to System.err.
	 */
	public static void report(Throwable error, String tool) {
		System.err.println(tool + " failed: " + ERR.format(error));
	}

}
