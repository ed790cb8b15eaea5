package com.fenvedex.core;

import java.math.BigInteger;

/**
 * The lexer of the query languages: splits a text into tokens with the type codes the parsers
 * use (see Token and Keywords). Multi-word operators become one token (IS [NOT] NULL 61/62,
 * IS [NOT] EMPTY 63/64, NOT IN 20, NOT LIKE 29, NOT MEMBER [OF] 31, NOT BETWEEN 32, MEMBER [OF]
 * 119), a word after '.' or ':' is a name, literals (numbers, strings, TRUE, FALSE, NULL, JDBC
 * date escapes) are type 2 with their value, and in the JDOQL modes a cast "(Type)" before an
 * operand is one prefix token (59) with the type name as its text.
 */
final class Tokenizer {

	final Config config;
	final TokenSource source;
	final int mode;
	final String text;
	final int length;

	final ObjectList<Token> tokens = new ObjectList<>(32);
	Token last;
	int pos;

	Tokenizer(Config config, TokenSource source, int mode) {
		this.config = config;
		this.source = source;
		this.mode = mode;
		this.text = source.text;
		this.length = text.length();
	}

	Token[] tokenize() {
		skipSpaces();
		while (pos < length) {
			Token token = scan();
			if (token != null) {
				if (last != null) {
					last.nextToken = token;
				}
				tokens.add(token);
				last = token;
			}
			skipSpaces();
		}
		if (last != null) {
			// The end token sits at the text length, so an error at the end of the query points
			// after the last character.
			last.nextToken = new Token(0, "", null, null, source, length, length);
		}
		LogChannel logger = config.getLogger("query.tokenizer");
		if (logger.isLoggable(LogChannel.DEBUG)) {
			logger.log("tokens: " + tokens.join());
		}
		return tokens.toArray(new Token[tokens.size()]);
	}

	void skipSpaces() {
		while (pos < length && Character.isWhitespace(text.charAt(pos))) {
			pos++;
		}
	}

	Token make(int type, int start) {
		// end is inclusive: the offset of the last character, one before pos.
		return new Token(type, text.substring(start, pos), null, null, source, start, pos - 1);
	}

	Token literal(int start, Object value, Class valueType) {
		return new Token(2, text.substring(start, pos), value, valueType, source, start, pos - 1);
	}

	UserException error(int at, String what) {
		return Messages.syntaxError.create().append(": " + what).append(source.describe(at))
			.setProperty("pos", at);
	}

	/**
	 * Scans one token at pos, or returns null for a unary plus that is dropped.
	 */
	Token scan() {
		int start = pos;
		char c = text.charAt(pos);
		if (Character.isJavaIdentifierStart(c)) {
			return scanWord();
		}
		// ".5" starts a number, while a '.' before a letter is a member access.
		if (Character.isDigit(c) || (c == '.' && pos + 1 < length && Character.isDigit(text.charAt(pos + 1)))) {
			return scanNumber(start, false);
		}
		// pos is moved past c here, so make() covers one character; two-character operators move
		// pos once more.
		pos++;
		char n = pos < length ? text.charAt(pos) : 0;
		switch (c) {
			case '\'':
			case '"':
				return scanString(start, c);
			case '{':
				return scanEscape(start);
			case '.': return make(6, start);
			case ':': return make(7, start);
			case '?': return make(8, start);
			case ',': return make(9, start);
			case ';': return make(10, start);
			case '(':
				Token cast = scanCast(start);
				return cast != null ? cast : make(14, start);
			case ')': return make(15, start);
			case '[': return make(16, start);
			case ']': return make(17, start);
			case '=':
				if (n == '=') {
					pos++;
					return make(22, start);
				}
				return make(21, start);
			case '<':
				if (n == '>') {
					pos++;
					return make(23, start);
				} else if (n == '=') {
					pos++;
					return make(26, start);
				}
				return make(25, start);
			case '>':
				if (n == '=') {
					pos++;
					return make(28, start);
				}
				return make(27, start);
			case '!':
				if (n == '=') {
					pos++;
					return make(24, start);
				}
				return make(123, start);
			case '|':
				if (n == '|') {
					// '|' and '||' give the same token (42); '&' and '&&' both give 44.
					pos++;
				}
				return make(42, start);
			case '&':
				if (n == '&') {
					pos++;
				}
				return make(44, start);
			case '*': return make(51, start);
			case '/': return make(52, start);
			case '%': return make(121, start);
			case '+':
				// A unary plus changes nothing, so no token is made for it.
				if (isUnary()) {
					return null;
				}
				return make(55, start);
			case '-':
				if (isUnary()) {
					// The minus is folded into the literal before the range check. 2147483648
					// alone has 32 bits and becomes a long, but -2147483648 fits in an int.
					if (Character.isDigit(n) || (n == '.' && pos + 1 < length && Character.isDigit(text.charAt(pos + 1)))) {
						return scanNumber(start, true);
					}
					return make(57, start);
				}
				return make(56, start);
		}
		throw error(start, "unexpected character '" + c + "'");
	}

	/**
	 * Whether a sign here is unary: it does not follow an operand.
	 */
	boolean isUnary() {
		if (last == null) {
			return true;
		}
		// An operand ends before these types: identifier, literal, ')', ']', the IS [NOT] NULL /
		// EMPTY tokens, and keyword types 89 to 91 and 169.
		switch (last.type) {
			case 1:
			case 2:
			case 15:
			case 17:
			case 61:
			case 62:
			case 63:
			case 64:
			case 89:
			case 90:
			case 91:
			case 169:
				return false;
			default:
				return true;
		}
	}

	//----------- Words ----------------------------------------------------------

	int scanIdentifier() {
		while (pos < length && Character.isJavaIdentifierPart(text.charAt(pos))) {
			pos++;
		}
		return pos;
	}

	Token scanWord() {
		int start = pos;
		scanIdentifier();
		String word = text.substring(start, pos);
		// A member name after '.' and a parameter name after ':' are never keywords:
		if (last != null && (last.type == 6 || last.type == 7)) {
			return make(1, start);
		}
		int type = Keywords.typeOf(word, mode);
		switch (type) {
			case 143:
				return literal(start, Boolean.TRUE, boolean.class);
			case 101:
				return literal(start, Boolean.FALSE, boolean.class);
			case 124:
				return literal(start, null, Object.class);
			case 109: // IS [NOT] NULL / EMPTY
				if (nextWordIs(123)) {
					if (nextWordIs(124)) {
						return make(62, start);
					} else if (nextWordIs(96)) {
						return make(64, start);
					}
				} else if (nextWordIs(124)) {
					return make(61, start);
				} else if (nextWordIs(96)) {
					return make(63, start);
				}
				// nextWordIs may have consumed a NOT that was not followed by NULL or EMPTY. pos
				// goes back to just after IS, so that NOT is scanned again on its own.
				pos = start + word.length();
				return make(109, start);
			case 123: // NOT IN / LIKE / MEMBER [OF] / BETWEEN
				if (nextWordIs(106)) {
					return make(20, start);
				} else if (nextWordIs(115)) {
					return make(29, start);
				} else if (nextWordIs(119)) {
					// The OF after MEMBER is optional; its result is ignored.
					nextWordIs(127);
					return make(31, start);
				} else if (nextWordIs(78)) {
					return make(32, start);
				}
				return make(123, start);
			case 119: // MEMBER [OF]
				nextWordIs(127);
				return make(119, start);
			case 121: // MOD where no operand precedes it is the function MOD(x, y)
				return make(isUnary() ? 137 : 121, start);
		}
		// Keywords that are not used in this mode are read as plain identifiers.
		return make(Keywords.isUnused(type) ? 1 : type, start);
	}

	/**
	 * Consumes the next word if it is the keyword of the given type.
	 */
	boolean nextWordIs(int type) {
		// When the word does not match, pos is restored, so a failed look-ahead consumes nothing,
		// spaces included.
		int saved = pos;
		while (pos < length && Character.isWhitespace(text.charAt(pos))) {
			pos++;
		}
		int start = pos;
		if (pos < length && Character.isJavaIdentifierStart(text.charAt(pos))) {
			scanIdentifier();
			if (Keywords.typeOf(text.substring(start, pos), mode) == type) {
				return true;
			}
		}
		pos = saved;
		return false;
	}

	//----------- Literals -------------------------------------------------------

	/**
	 * A number at pos; negative: a unary minus at start precedes it.
	 */
	Token scanNumber(int start, boolean negative) {
		int digits = pos;
		// For hex numbers, digits starts after "0x", so "0x" with no digits is reported as an
		// invalid number.
		if (text.charAt(pos) == '0' && pos + 1 < length && (text.charAt(pos + 1) == 'x' || text.charAt(pos + 1) == 'X')) {
			pos += 2;
			digits = pos;
			while (pos < length && Character.digit(text.charAt(pos), 16) >= 0) {
				pos++;
			}
			return integer(start, text.substring(digits, pos), 16, negative);
		}
		boolean real = false;
		while (pos < length && Character.isDigit(text.charAt(pos))) {
			pos++;
		}
		// A '.' before a letter is not a decimal point: in "1.e" the number ends at 1 and '.'
		// becomes its own token.
		if (pos < length && text.charAt(pos) == '.' && (pos + 1 >= length || !Character.isJavaIdentifierStart(text.charAt(pos + 1)))) {
			real = true;
			pos++;
			while (pos < length && Character.isDigit(text.charAt(pos))) {
				pos++;
			}
		}
		if (pos < length && (text.charAt(pos) == 'e' || text.charAt(pos) == 'E')) {
			int p = pos + 1;
			if (p < length && (text.charAt(p) == '+' || text.charAt(p) == '-')) {
				p++;
			}
			// An 'e' with no digits after it is not part of the number; it is scanned next as a
			// word.
			if (p < length && Character.isDigit(text.charAt(p))) {
				real = true;
				pos = p;
				while (pos < length && Character.isDigit(text.charAt(pos))) {
					pos++;
				}
			}
		}
		String number = (negative ? "-" : "") + text.substring(digits, pos);
		char suffix = pos < length ? Character.toUpperCase(text.charAt(pos)) : 0;
		switch (suffix) {
			case 'F':
				pos++;
				return literal(start, Float.valueOf(number), float.class);
			case 'D':
				pos++;
				return literal(start, Double.valueOf(number), double.class);
			case 'L':
				// After a fraction, 'L' is not taken: "1.5L" gives the double 1.5, and the L is
				// scanned next as a word.
				if (!real) {
					pos++;
					return literal(start, Long.valueOf(number), long.class);
				}
		}
		if (real) {
			return literal(start, Double.valueOf(number), double.class);
		}
		// The unsigned digits are passed in, and integer() applies the sign itself before the
		// range check.
		return integer(start, text.substring(digits, pos), 10, negative);
	}

	/**
	 * An integer literal: int when it fits, else long (an L suffix makes it long).
	 */
	Token integer(int start, String digits, int radix, boolean negative) {
		if (digits.isEmpty()) {
			throw error(start, "invalid number");
		}
		BigInteger n = new BigInteger(digits, radix);
		if (negative) {
			n = n.negate();
		}
		// Decimal longs are handled in scanNumber, so this 'L' check only matters for hex
		// literals.
		if (pos < length && Character.toUpperCase(text.charAt(pos)) == 'L') {
			pos++;
			return literal(start, n.longValue(), long.class);
		}
		// A bit length below 32 means the value fits in an int: 2147483647 and -2147483648 both
		// have bit length 31.
		if (n.bitLength() < 32) {
			return literal(start, n.intValue(), int.class);
		}
		if (n.bitLength() < 64) {
			return literal(start, n.longValue(), long.class);
		}
		throw error(start, "number out of range");
	}

	/**
	 * A string in single or double quotes; a doubled quote stands for one, and in JDOQL a
	 * backslash escapes the next character.
	 */
	Token scanString(int start, char quote) {
		StringBuilder sb = new StringBuilder();
		while (true) {
			if (pos >= length) {
				throw error(start, "unterminated string");
			}
			char c = text.charAt(pos++);
			if (c == quote) {
				// A doubled quote inside the string stands for one quote character, as in 'it''s'.
				if (pos < length && text.charAt(pos) == quote) {
					pos++;
				} else {
					break;
				}
			} else if (c == '\\' && mode == 1 && pos < length) {
				c = text.charAt(pos++);
				switch (c) {
					case 'n': c = '\n'; break;
					case 't': c = '\t'; break;
					case 'r': c = '\r'; break;
				}
			}
			sb.append(c);
		}
		return literal(start, sb.toString(), String.class);
	}

	/**
	 * A JDBC escape date, time or timestamp literal: {d '...'}, {t '...'}, {ts '...'}.
	 */
	Token scanEscape(int start) {
		skipSpaces();
		int wordStart = pos;
		scanIdentifier();
		String kind = text.substring(wordStart, pos).toLowerCase();
		skipSpaces();
		if (pos >= length || text.charAt(pos) != '\'') {
			throw error(start, "invalid date/time literal");
		}
		// The opening quote is already consumed here, as scanString expects.
		int quoted = pos++;
		String value = (String) scanString(quoted, '\'').getValue();
		skipSpaces();
		if (pos >= length || text.charAt(pos) != '}') {
			throw error(start, "invalid date/time literal");
		}
		pos++;
		try {
			switch (kind) {
				case "d":
					return literal(start, java.sql.Date.valueOf(value), java.sql.Date.class);
				case "t":
					return literal(start, java.sql.Time.valueOf(value), java.sql.Time.class);
				case "ts":
					return literal(start, java.sql.Timestamp.valueOf(value), java.sql.Timestamp.class);
			}
		} catch (IllegalArgumentException e) {
			// reported below
		}
		throw error(start, "invalid date/time literal");
	}

	//----------- Casts ----------------------------------------------------------

	/**
	 * After '(' in a JDOQL mode: a type name, optional [] pairs and ')' followed by the start of
	 * an operand, where no operand precedes, is a cast token; otherwise returns null and leaves
	 * pos after the '('.
	 */
	Token scanCast(int start) {
		// Mode 2 has no casts. A '(' that follows an operand cannot start a cast.
		if (mode == 2 || !(last == null || isCastContext(last.type))) {
			return null;
		}
		int saved = pos;
		StringBuilder name = new StringBuilder();
		while (true) {
			skipSpaces();
			int wordStart = pos;
			if (pos >= length || !Character.isJavaIdentifierStart(text.charAt(pos))) {
				pos = saved;
				return null;
			}
			scanIdentifier();
			String word = text.substring(wordStart, pos);
			// The first word must be an identifier or a keyword with type 181 or above.
			if (name.length() == 0 && Keywords.typeOf(word, mode) != 1 && Keywords.typeOf(word, mode) < 181) {
				pos = saved;
				return null;
			}
			name.append(word);
			skipSpaces();
			if (pos < length && text.charAt(pos) == '.') {
				pos++;
				name.append('.');
			} else {
				break;
			}
		}
		// A '[' as the last character does not start a [] pair.
		while (pos + 1 < length && text.charAt(pos) == '[') {
			pos++;
			skipSpaces();
			if (pos >= length || text.charAt(pos) != ']') {
				pos = saved;
				return null;
			}
			pos++;
			name.append("[]");
			skipSpaces();
		}
		if (pos >= length || text.charAt(pos) != ')') {
			pos = saved;
			return null;
		}
		int end = pos++;
		int after = pos;
		skipSpaces();
		// The cast holds only when an operand follows. "(String) name" is a cast, but "(a) AND b"
		// and "(a) - b" are not, because AND and '-' do not start an operand.
		boolean operand = pos < length && isOperandStart(text.charAt(pos));
		if (!operand) {
			pos = saved;
			return null;
		}
		// pos goes back to just after ')', and tokenize skips the spaces before the operand.
		pos = after;
		// The cast token runs from '(' to the ')' that closes it.
		return new Token(59, name.toString(), null, null, source, start, end);
	}

	static boolean isCastContext(int type) {
		switch (type) {
			case 9: case 14: case 21: case 22: case 23: case 24: case 25: case 26: case 27: case 28:
			case 42: case 44: case 51: case 52: case 55: case 56: case 57: case 59: case 121: case 123:
				return true;
			default:
				return false;
		}
	}

	boolean isOperandStart(char c) {
		if (Character.isJavaIdentifierStart(c)) {
			int saved = pos;
			int wordStart = pos;
			scanIdentifier();
			int type = Keywords.typeOf(text.substring(wordStart, pos), mode);
			// pos is restored, because this check only looks ahead.
			pos = saved;
			// An operator keyword (e.g. AND, IN) after ")" ends a parenthesized expression:
			return type == 1 || type == 169 || type == 143 || type == 101 || type == 124;
		}
		return Character.isDigit(c) || c == '\'' || c == '"' || c == '(' || c == ':' || c == '?' || c == '!';
	}

}
