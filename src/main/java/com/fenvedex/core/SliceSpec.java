package com.fenvedex.core;

/**
 * The range of an index scan for a LIKE pattern (with an optional escape character): the text
 * before the first wildcard bounds the scan when the field is the first component of the index
 * value, and each entry is tested against the whole pattern.
 */
public final class SliceSpec extends BoundedStringValue {

	final RegisterNode escapeRegister;
	final boolean leading;
	LikePattern matcher;

	public SliceSpec(int elementIndex, RegisterNode pattern, RegisterNode escape, ClockRef clk, boolean leading, Object label) {
		super(elementIndex, pattern, clk, label);
		this.escapeRegister = escape;
		this.leading = leading;
	}

	@Override
	public double estimateCost() {
		// A leading pattern has a prefix to bound the scan, so it is costed far below a full scan.
		return leading ? 4d : 100d;
	}

	@Override
	public void onEvent(Object event) {
		// The owner is updated before this range reads its own register.
		if (owner != null) {
			owner.onEvent(null);
		}
		Value p = valueSpec.current();
		// A null pattern leaves no matcher, so matches rejects every entry.
		if (p == null || p.isNull()) {
			matcher = null;
			lowerBound = upperBound = null;
			return;
		}
		String escape = null;
		if (escapeRegister != null) {
			Value e = escapeRegister.current();
			escape = (e == null || e.isNull()) ? null : e.toObject().toString();
		}
		// The compiled pattern is reused while the pattern and escape are unchanged.
		if (matcher == null || !matcher.isSame(p, escape)) {
			matcher = new LikePattern(p.toObject().toString(), escape);
		}
		if (leading) {
			setBounds(literalPrefix(p.toObject().toString(), escape));
		} else {
			// A non-leading field gives no prefix bound, so every entry is scanned and tested.
			lowerBound = upperBound = null;
		}
	}

	/**
	 * The text before the first unescaped wildcard (% or _), with the escapes removed.
	 */
	static String literalPrefix(String pattern, String escape) {
		// Only a one-character escape is used. Any other escape string means no escape here.
		char esc = (escape != null && escape.length() == 1) ? escape.charAt(0) : 0;
		StringBuilder sb = new StringBuilder(pattern.length());
		for (int i = 0; i < pattern.length(); i++) {
			char c = pattern.charAt(i);
			// An escape as the last character is kept as a literal. Example: "ab!%c%" with escape
			// '!' gives "ab%c".
			if (esc != 0 && c == esc && i + 1 < pattern.length()) {
				sb.append(pattern.charAt(++i));
			} else if (c == '%' || c == '_') {
				break;
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	@Override
	boolean isPrefixOnly() {
		return false;
	}

	@Override
	public boolean matches(int treeId, Value key) {
		return matcher != null && matcher.match(component(key));
	}

	@Override
	public String toString() {
		return "[" + sortKey + "->like]";
	}
}
