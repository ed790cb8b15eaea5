package com.fenvedex.core;

/**
 * An unexpected state of the program itself (a bug), not an error the user caused.
 */
public class InternalException extends RuntimeException {

	/**
	 * "name=value" pairs added by with, shown after the message.
	 */
	String details;

	public InternalException() {
	}

	public InternalException(String message) {
		super(message);
	}

	public InternalException(Throwable cause) {
		super(cause);
	}

	public InternalException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Throws an InternalException when condition is false.
	 */
	public static void check(boolean condition) {
		if (!condition) {
			throw new InternalException();
		}
	}

	/**
	 * Prints an unexpected error that the caller then goes on past.
	 */
	public static void report(Throwable t) {
		// Prints to standard error and returns, so the caller goes on.
		t.printStackTrace();
	}

	/**
	 * Adds a named value to the message.
	 */
	public InternalException with(String name, Object value) {
		// Returns this, so pairs can be chained before the throw.
		String pair = name + "=" + value;
		details = details == null ? pair : details + ", " + pair;
		return this;
	}

	@Override
	public String getMessage() {
		String message = super.getMessage();
		if (details == null) {
			return message;
		}
		// E.g. a message "bad state" with with("id", 3) reads "bad state (id=3)"; with no message
		// only the pairs are shown.
		return message == null ? details : message + " (" + details + ")";
	}

}
