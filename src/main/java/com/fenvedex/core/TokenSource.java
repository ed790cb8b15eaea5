package com.fenvedex.core;

/**
 * A text to tokenize: the query text, or one separately given clause string under its clause
 * name (null for the query text itself).
 */
public final class TokenSource {

	final String name;
	final String text;

	public TokenSource(String name, String text) {
		this.name = name;
		this.text = text;
	}

	/**
	 * Describes a place of the text for an error message, marking it with "==>".
	 */
	String describe(int position) {
		// The position is clamped to the text and shown counted from 1. Position 3 of "abcdef"
		// gives "position 4: abc==> def".
		int pos = Math.max(0, Math.min(position, text.length()));
		String where = name == null ? "" : " of " + name;
		return " (position " + (pos + 1) + where + ": " + text.substring(0, pos) + "==> "
			+ text.substring(pos) + ")";
	}

}
