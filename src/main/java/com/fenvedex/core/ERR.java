package com.fenvedex.core;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Formats errors as text.
 */
public final class ERR {

	private ERR() {
	}

	/**
	 * The printed stack trace of t. A UserExceptionCarrier is shown under its JPA/JDO type, with
	 * the stack (and causes) of the UserException it carries.
	 */
	public static String formatStackTrace(Throwable t) {
		if (t instanceof UserExceptionCarrier) {
			UserException ue = ((UserExceptionCarrier) t).getUserException();
			String trace = printStackTrace(ue);
			// The superclass name is used, so the trace shows the carrier under its JPA/JDO type
			// rather than its own class.
			String head = t.getClass().getSuperclass().getName();
			String message = t.getMessage();
			if (message != null) {
				head = head + ": " + message;
			}
			// Cuts ue's toString from the front of its trace and puts head in its place. The
			// frames and causes stay as printed.
			return head + trace.substring(ue.toString().length());
		}
		return printStackTrace(t);
	}

	/**
	 * The error as one string: the message of a UserException, or else the class name and message.
	 */
	public static String format(Throwable t) {
		return t instanceof UserException ? t.getMessage() : t.toString();
	}

	static String printStackTrace(Throwable t) {
		StringWriter out = new StringWriter();
		PrintWriter writer = new PrintWriter(out);
		t.printStackTrace(writer);
		// Flushed before reading, so nothing stays buffered in the PrintWriter.
		writer.flush();
		return out.toString();
	}

}
