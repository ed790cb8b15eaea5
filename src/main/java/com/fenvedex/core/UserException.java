package com.fenvedex.core;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashMap;

/**
 * An error the user caused, made from a message template (MSG.create). Text can be appended to
 * the message, and the failed object and named properties can be attached.
 */
public class UserException extends RuntimeException {

	/**
	 * The template this exception was made from.
	 */
	final MSG msg;

	/**
	 * The arguments that filled the placeholders (the cause is not among them).
	 */
	final Object[] args;

	String text;

	Object failedObject;

	HashMap<String, Object> properties;

	Object[] details;

	UserException(MSG msg, Object[] args) {
		// A Throwable as the first argument becomes the cause, not a placeholder value. The
		// message passed up is null because getMessage returns text instead.
		super(null, args != null && args.length > 0 && args[0] instanceof Throwable ? (Throwable) args[0] : null);
		if (args == null) {
			args = new Object[0];
		} else if (getCause() != null) {
			// Drops the cause so that {0} refers to the first argument after it.
			args = Arrays.copyOfRange(args, 1, args.length);
		}
		this.msg = msg;
		this.args = args;
		this.text = format(msg.text, args);
	}

	/**
	 * Arguments are formatted as strings; a placeholder with no argument is left empty.
	 */
	static String format(String pattern, Object[] args) {
		MessageFormat mf = new MessageFormat(pattern);
		// The array reaches the highest placeholder index of the pattern. A template using {2}
		// with one argument still formats, and the missing ones become empty text.
		Object[] strs = new Object[Math.max(args.length, mf.getFormatsByArgumentIndex().length)];
		for (int i = 0; i < strs.length; i++) {
			// A null argument shows as "null".
			strs[i] = i < args.length ? String.valueOf(args[i]) : "";
		}
		return mf.format(strs);
	}

	@Override
	public String getMessage() {
		return text;
	}

	/**
	 * Appends s (when not null) to the message.
	 */
	public UserException append(String s) {
		if (s != null) {
			text = text + s;
		}
		return this;
	}

	public UserException withFailedObject(Object failedObject) {
		this.failedObject = failedObject;
		return this;
	}

	public Object getFailedObject() {
		return failedObject;
	}

	public UserException setProperty(String name, Object value) {
		if (properties == null) {
			properties = new HashMap<String, Object>();
		}
		properties.put(name, value);
		return this;
	}

	public Object getProperty(String name) {
		return properties == null ? null : properties.get(name);
	}

	/**
	 * Attaches the items that failed; the message lists each on a line of its own.
	 */
	public UserException setDetails(Object[] details) {
		this.details = details;
		// The details array must not be null, since the loop dereferences it. Each item is added
		// to text, so a later append comes after the listed items.
		for (Object item : details) {
			text = text + "\n  " + item;
		}
		return this;
	}

	/**
	 * The items that failed (see setDetails), or null.
	 */
	public Object[] getDetails() {
		return details;
	}

}
