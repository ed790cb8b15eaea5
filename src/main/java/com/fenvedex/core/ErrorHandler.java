package com.fenvedex.core;

/**
 * Turns the errors of the engine into the exception types of an API (JPA or JDO).
 */
public interface ErrorHandler {

	/**
	 * Returns the exception to throw in place of ex.
	 */
	RuntimeException wrap(RuntimeException ex);

	/**
	 * Throws an IllegalArgumentException for a null argument.
	 */
	static void assertNotNull(Object arg) {
		if (arg == null) {
			// This is a static method, so the exception is thrown as is and never passes through a
			// handler's wrap.
			throw new _IllegalArgumentException(Messages.INVALID_VALUE.create("null", "a non null argument"));
		}
	}

}
