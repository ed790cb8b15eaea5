package com.fenvedex.core;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

/**
 * Static string helpers: cutting, names, formatting and console output.
 */
public final class StringUtil {

	/** The system line separator. */
	public static final String NEWLINE = System.lineSeparator();

	private StringUtil() {
	}

	//============================================================
	// Cutting
	//============================================================

	/**
	 * Returns the first end characters of s, e.g. truncate("a.b.C", 3) gives "a.b".
	 */
	public static String truncate(String s, int end) {
		// This throws StringIndexOutOfBoundsException when end is greater than the length.
		return s.substring(0, end);
	}

	/**
	 * Returns s from index begin to its end, e.g. substringFrom("a.b.C", 4) gives "C".
	 */
	public static String substringFrom(String s, int begin) {
		return s.substring(begin);
	}

	/**
	 * Returns s from index begin (inclusive) to index end (exclusive).
	 */
	public static String substring(String s, int begin, int end) {
		return s.substring(begin, end);
	}

	/**
	 * Returns length characters of s starting at index begin.
	 */
	public static String substringByLength(String s, int begin, int length) {
		return s.substring(begin, begin + length);
	}

	/**
	 * Splits s at each occurrence of the literal separator.
	 */
	public static String[] split(String s, String separator) {
		// Pattern.quote makes the separator literal. String.split drops trailing empty strings,
		// e.g. split("a||b|", "|") gives "a", "", "b".
		return s.split(Pattern.quote(separator));
	}

	//============================================================
	// Names
	//============================================================

	/**
	 * Returns the name before the last '.' or '/', or null for a simple name,
	 * e.g. "a.b.C" gives "a.b", "a/b/C" gives "a/b" and "pkg.*" gives "pkg".
	 */
	public static String parentName(String name) {
		// Whichever separator comes last wins, e.g. "a.b/C" gives "a.b".
		int pos = Math.max(name.lastIndexOf('.'), name.lastIndexOf('/'));
		return (pos < 0) ? null : name.substring(0, pos);
	}

	/**
	 * Returns the part after the last '.', e.g. "a.b.C" gives "C".
	 */
	public static String unqualifiedName(String name) {
		// A name without '.' is returned whole, since -1 + 1 is 0.
		return name.substring(name.lastIndexOf('.') + 1);
	}

	/**
	 * Converts a class name to its internal (resource path) form, e.g. "a.b.C" to "a/b/C".
	 */
	public static String normalize(String className) {
		return className.replace('.', '/');
	}

	/**
	 * Converts an internal class name to a class name, e.g. "a/b/C" to "a.b.C".
	 */
	public static String toClassName(String internalName) {
		return internalName.replace('/', '.');
	}

	/**
	 * Matches text from index ti against pattern from index pi, where the many character
	 * stands for any run of characters (also empty) and the one character for exactly one.
	 */
	public static boolean matchesWildcard(char[] text, int ti, char[] pattern, int pi, char many, char one) {
		for (; pi < pattern.length; pi++, ti++) {
			char p = pattern[pi];
			if (p == many) {
				// Going up to text.length lets the many character match an empty run and a run to
				// the end. For example, "a*c" matches "abbc" by trying i = 1, 2 and 3 for the
				// star.
				for (int i = ti; i <= text.length; i++) {
					if (matchesWildcard(text, i, pattern, pi + 1, many, one))
						return true;
				}
				return false;
			}
			if (ti >= text.length || (p != one && p != text[ti]))
				return false;
		}
		// Text left over after the pattern ends means no match.
		return ti == text.length;
	}

	//============================================================
	// Formatting
	//============================================================

	/**
	 * Returns s in double quotes.
	 */
	public static String quote(String s) {
		return "\"" + s + "\"";
	}

	/**
	 * Formats a number with grouping separators, e.g. 1048576 gives "1,048,576".
	 */
	public static String formatNumber(long n) {
		// %,d uses the grouping separator of the default locale.
		return String.format("%,d", n);
	}

	/**
	 * Appends count spaces.
	 */
	public static void indent(StringBuilder sb, int count) {
		// A count of 0 or less appends nothing.
		for (int i = 0; i < count; i++)
			sb.append(' ');
	}

	//============================================================
	// Resources
	//============================================================

	/**
	 * Reads a UTF-8 text resource through a class loader.
	 */
	public static String readResourceText(String path, ClassLoader loader) {
		try (InputStream in = loader.getResourceAsStream(path)) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new InternalException(e);
		}
	}

	//============================================================
	// Console output
	//============================================================

	/** Prints to the standard output without a line end. */
	public static void print(Object message) {
		System.out.print(message);
	}

	/** Prints a line to the standard output. */
	public static void println(Object message) {
		System.out.println(message);
	}

	/** Prints to the standard error without a line end. */
	public static void printErr(Object message) {
		System.err.print(message);
	}

	/** Prints a line to the standard error. */
	public static void printError(Object message) {
		System.err.println(message);
	}
}
