package com.fenvedex.core;

import java.util.regex.Pattern;

/**
 * A LIKE pattern: % matches any run of characters, _ any one character, and the escape character
 * (if any) makes the next character literal.
 */
public final class LikePattern {

	final String pattern;
	final String escape;
	final Pattern regex;

	public LikePattern(String pattern, String escape) {
		this.pattern = pattern;
		this.escape = escape;
		// 0 means no escape character. Only the first character of the escape string is used.
		final char esc = (escape != null && escape.length() > 0) ? escape.charAt(0) : 0;
		StringBuilder sb = new StringBuilder(pattern.length() + 16);
		StringBuilder literal = new StringBuilder();
		for (int i = 0, n = pattern.length(); i < n; i++) {
			char c = pattern.charAt(i);
			// An escape character in the last position has nothing to escape and is handled like
			// any other character.
			if (esc != 0 && c == esc && i + 1 < n) {
				literal.append(pattern.charAt(++i));
			} else if (c == '%' || c == '_') {
				// Each literal run is quoted whole, so characters such as '.' or '*' in the
				// pattern match only themselves. For example, "a%b_" becomes the quoted "a", then
				// ".*", then the quoted "b", then ".".
				appendLiteral(sb, literal);
				sb.append((c == '%') ? ".*" : ".");
			} else {
				literal.append(c);
			}
		}
		appendLiteral(sb, literal);
		// DOTALL lets % and _ match line terminators too.
		regex = Pattern.compile(sb.toString(), Pattern.DOTALL);
	}

	static void appendLiteral(StringBuilder sb, StringBuilder literal) {
		if (literal.length() > 0) {
			sb.append(Pattern.quote(literal.toString()));
			literal.setLength(0);
		}
	}

	/**
	 * Whether this pattern was built from the given pattern value and escape string.
	 */
	public boolean isSame(Value pattern, String escape) {
		// Compares the source text and escape, not the compiled regex. A null escape equals only a
		// null escape.
		return this.pattern.equals(pattern.asString())
			&& (this.escape == null ? escape == null : this.escape.equals(escape));
	}

	/**
	 * Whether the value's text matches the whole pattern.
	 */
	public boolean match(Value value) {
		// matches() needs the whole text to match, so the pattern "a" does not match "ab".
		return regex.matcher(value.asString()).matches();
	}

	@Override
	public String toString() {
		return pattern;
	}
}
