package com.fenvedex.core;

/**
 * One message template of the catalogue in Messages. create makes a UserException from it, and
 * matches tells whether an exception was made from it. The kind tells the JPA and JDO error
 * handlers which standard exception type stands for the error.
 */
public final class MSG {

	// Kinds of error:
	static final int GENERAL = 0;
	/**
	 * These codes pick the standard exception type in the JPA and JDO error handlers.
	 */
	static final int EXISTS = 1;
	static final int NOT_FOUND = 2;
	static final int LOCK = 3;
	static final int ROLLBACK = 4;
	static final int NO_TRANSACTION = 5;
	static final int ARGUMENT = 6;
	static final int STATE = 7;
	static final int CLOSED = 8;
	static final int READ_ONLY = 9;
	static final int UNSUPPORTED = 10;
	static final int CONNECTION = 11;
	static final int STORAGE = 12;
	static final int OPTIMISTIC = 13;

	final int kind;

	/**
	 * java.text.MessageFormat pattern with {0} {1}... placeholders.
	 */
	final String text;

	MSG(String text) {
		// Templates given without a kind are GENERAL.
		this(GENERAL, text);
	}

	MSG(int kind, String text) {
		this.kind = kind;
		this.text = text;
	}

	/**
	 * A Throwable first argument becomes the cause; the other arguments fill the placeholders.
	 */
	public UserException create(Object... args) {
		return new UserException(this, args);
	}

	public boolean matches(Throwable t) {
		// Matching is by identity of the template, so an exception made from another MSG with the
		// same text does not match.
		return t instanceof UserException && ((UserException) t).msg == this;
	}

	public String message() {
		return text;
	}

}
