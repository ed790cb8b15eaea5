package com.fenvedex.core;

/**
 * A class that could not be loaded (Messages.LOAD_FAILURE).
 */
public class ClassLoadException extends UserException {

	public ClassLoadException(String className, Throwable cause) {
		// The cause comes before the class name, in the order the message arguments expect.
		super(Messages.LOAD_FAILURE, new Object[] { cause, className });
	}

}
