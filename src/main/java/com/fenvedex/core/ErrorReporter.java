package com.fenvedex.core;

/**
 * Reports the failure of a command line tool.
 */
public final class ErrorReporter {

	private ErrorReporter() {
	}

	/**
	 * Prints a line naming the tool and the error to the standard error.
	 */
	public static void report(Throwable error, String tool) {
		// The message is one line that starts with the tool name.
		StringUtil.printError(tool + " failed: " + ERR.format(error));
	}

}
