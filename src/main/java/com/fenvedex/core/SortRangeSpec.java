package com.fenvedex.core;

import java.util.regex.Pattern;

/**
 * The range of an index scan for a regular expression (matches): the literal prefix of the
 * expression bounds the scan when the field is the first component of the index value, and each
 * entry is tested against the whole expression.
 */
public final class SortRangeSpec extends BoundedStringValue {

	final boolean leading;
	String patternText;
	Pattern pattern;

	public SortRangeSpec(int elementIndex, RegisterNode register, ClockRef clk, boolean leading, Object label) {
		super(elementIndex, register, clk, label);
		this.leading = leading;
	}

	@Override
	public double estimateCost() {
		// A leading expression has a prefix to bound the scan, so it is costed far below a full
		// scan.
		return leading ? 5d : 100d;
	}

	@Override
	public void onEvent(Object event) {
		if (owner != null) {
			owner.onEvent(null);
		}
		Value v = valueSpec.current();
		String text = (v == null || v.isNull()) ? null : v.toObject().toString();
		if (text == null) {
			patternText = null;
			pattern = null;
			lowerBound = upperBound = null;
			return;
		}
		// Recompiles only when the text changes. An invalid expression throws
		// PatternSyntaxException here.
		if (!text.equals(patternText)) {
			patternText = text;
			pattern = Pattern.compile(text);
		}
		if (leading) {
			setBounds(literalPrefix(text));
		} else {
			lowerBound = upperBound = null;
		}
	}

	/**
	 * The text that every match starts with: the characters before the first special character
	 * of the expression (without the last one when a quantifier follows it), or none when the
	 * expression contains an alternation.
	 */
	static String literalPrefix(String regex) {
		int n = 0;
		while (n < regex.length() && ".[]{}()\\*+?^$|".indexOf(regex.charAt(n)) < 0) {
			n++;
		}
		// A quantifier that allows zero repeats makes the last literal optional. For example,
		// "abc*" gives "ab", while "ab+" gives "ab".
		if (n < regex.length() && n > 0 && "*?{".indexOf(regex.charAt(n)) >= 0) {
			n--;
		}
		// An alternation gives an empty prefix, so the scan is not bounded.
		return regex.indexOf('|') >= 0 ? "" : regex.substring(0, n);
	}

	@Override
	boolean isPrefixOnly() {
		return false;
	}

	@Override
	public boolean matches(int treeId, Value key) {
		Value part = component(key);
		Object s = part.toObject();
		// A component that is not a String never matches. The whole string must match, not just a
		// part of it.
		return pattern != null && s instanceof String && pattern.matcher((String) s).matches();
	}

	@Override
	public String toString() {
		return "[" + sortKey + "->matches]";
	}
}
