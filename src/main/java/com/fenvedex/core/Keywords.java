package com.fenvedex.core;

import java.util.HashMap;

/**
 * The keyword table of the query languages. A keyword's token type is its place in the JPQL list
 * (alphabetical, from 71); the JDOQL-only words follow. Modes: 1 JDOQL (keywords in all lower or
 * all upper case), 2 JPQL (any case), 3 both.
 */
final class Keywords {

	/**
	 * JPQL keywords; the token type is 71 plus the index (null marks a type no word has).
	 */
	static final String[] JPQL = {
		"ABS", "ALL", "AND", "ANY", "AS", "ASC", "AVG", "BETWEEN", "BIT_LENGTH", "BOTH", "BY",
		"CASE", "CHAR_LENGTH", "CHARACTER_LENGTH", "CLASS", "COALESCE", "CONCAT", "COUNT",
		"CURRENT_DATE", "CURRENT_TIME", "CURRENT_TIMESTAMP", "DELETE", "DESC", "DISTINCT", "ELSE",
		"EMPTY", "END", "ENTRY", "ESCAPE", "EXISTS", "FALSE", "FETCH", "FROM", "GROUP", "HAVING",
		"IN", "INDEX", "INNER", "IS", "JOIN", "KEY", "LEADING", "LEFT", "LENGTH", "LIKE", "LOCATE",
		"LOWER", "MAX", "MEMBER", "MIN", "MOD", "NEW", "NOT", "NULL", "NULLIF", "OBJECT", "OF",
		"OR", "ORDER", "OUTER", "POSITION", "SELECT", "SET", "SIZE", "SOME", "SQRT", null,
		"SUBSTRING", "SUM", "THEN", "TRAILING", "TRIM", "TRUE", "TYPE", "UNKNOWN", "UPDATE",
		"UPPER", "VALUE", "WHEN", "WHERE",
	};

	/**
	 * JDOQL keywords (in lower case) and their token types.
	 */
	static final Object[] JDOQL = {
		"select", 132, "unique", 161, "into", 164, "from", 103, "exclude", 162,
		"subclasses", 163, "where", 150, "variables", 166, "parameters", 165, "import", 167,
		"group", 104, "by", 81, "having", 105, "order", 129, "ascending", 76, "asc", 76,
		"descending", 93, "desc", 93, "range", 168, "distinct", 94, "as", 75, "new", 122,
		"avg", 77, "count", 88, "max", 118, "min", 120, "sum", 139,
		"true", 143, "false", 101, "null", 124, "instanceof", 170,
	};

	/**
	 * Java primitive type names (JDOQL declarations and casts), lower case only.
	 */
	static final String[] TYPES = {
		"boolean", "byte", "char", "double", "float", "int", "long", "short",
	};

	/**
	 * Keyed by the upper-case word, so a JPQL lookup must upper-case the word first and any case
	 * matches.
	 */
	static final HashMap<String, Integer> jpqlMap = new HashMap<>();
	/**
	 * Holds each JDOQL word in lower and upper case, plus the primitive type names. A mixed-case
	 * word such as "Select" is not found here.
	 */
	static final HashMap<String, Integer> jdoqlMap = new HashMap<>();

	static {
		for (int i = 0; i < JPQL.length; i++) {
			if (JPQL[i] != null) {
				// The type is 71 plus the index, e.g. "ABS" 71 and "AND" 73. The null slot is
				// skipped, so no word maps to that type.
				jpqlMap.put(JPQL[i], 71 + i);
			}
		}
		for (int i = 0; i < JDOQL.length; i += 2) {
			jdoqlMap.put((String) JDOQL[i], (Integer) JDOQL[i + 1]);
			// The upper-case form makes "SELECT" a JDOQL keyword as well as "select".
			jdoqlMap.put(((String) JDOQL[i]).toUpperCase(), (Integer) JDOQL[i + 1]);
		}
		for (int i = 0; i < TYPES.length; i++) {
			// The type names get types 181 to 188 in lower case only. They are never found in mode
			// 2, which skips this map.
			jdoqlMap.put(TYPES[i], 181 + i);
		}
	}

	/**
	 * Returns the token type of a word in a query mode: a keyword type, 169 for "this", or 1 for
	 * an identifier.
	 */
	static int typeOf(String word, int mode) {
		// "this" is tested before the mode, so it is a keyword in every mode, but only in that
		// exact case.
		if ("this".equals(word)) {
			return 169;
		}
		Integer type = null;
		// In mode 3 the JDOQL map wins. A word it lacks, or a mixed-case word, still falls through
		// to the JPQL map.
		if (mode != 2) {
			type = jdoqlMap.get(word);
		}
		if (type == null && mode != 1) {
			type = jpqlMap.get(word.toUpperCase());
		}
		return type == null ? 1 : type;
	}

	/**
	 * Whether a JPQL keyword type has no use in the parsers (e.g. KEY, VALUE, INDEX, CASE), so
	 * the lexer passes such a word on as a name.
	 */
	static boolean isUnused(int type) {
		// Each case is a JPQL table type, that is 71 plus the word's index.
		switch (type) {
			case 72: case 74: case 79: case 82: case 83: case 84: case 85: case 86: case 95:
			case 96: case 97: case 98: case 100: case 107: case 111: case 125: case 127: case 131:
			case 135: case 140: case 145: case 148: case 149:
				return true;
			default:
				return false;
		}
	}

	/**
	 * Whether a word is a keyword of the mode, so it cannot name a variable or a parameter.
	 */
	static boolean isReserved(String name, int mode) {
		return typeOf(name, mode) != 1;
	}

	/**
	 * Whether a token's text has the form of an identifier (a keyword has it too).
	 */
	static boolean isIdentifier(Token token, int mode) {
		// The mode is not used. A keyword passes as well, so callers that need a plain name check
		// the token type.
		return isJavaIdentifier(token.getText());
	}

	/**
	 * Whether the name token after ':' can name a parameter.
	 */
	static boolean isParameterName(Token token, int mode) {
		// Type 1 means typeOf found no keyword, so a keyword never names a parameter.
		return token.getType() == 1 && isJavaIdentifier(token.getText());
	}

	static boolean isJavaIdentifier(String s) {
		// A null or empty string is not an identifier.
		if (s == null || s.isEmpty() || !Character.isJavaIdentifierStart(s.charAt(0))) {
			return false;
		}
		for (int i = 1; i < s.length(); i++) {
			if (!Character.isJavaIdentifierPart(s.charAt(i))) {
				return false;
			}
		}
		return true;
	}

}
