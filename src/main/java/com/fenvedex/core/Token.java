package com.fenvedex.core;

/**
 * A node of a query's parse tree. The lexer makes one per lexical token of the query text (type
 * code, text, literal value, place in the text, the token that follows it in the text); the
 * parsers link them into a tree and add nodes of their own (the QUERY root, clause tokens).
 * Type codes: 1 identifier, 2 literal, symbols below 71, keywords from 71 (see Keywords).
 */
public final class Token {

	int type;
	String text;

	/**
	 * A display name given when the token is made, or null.
	 */
	final String label;

	// Literal value (type 2) and its class:
	Object value;
	Class valueType;

	// Place in the text (start and end offsets), or null source for a token the parser adds:
	final TokenSource source;
	int start;
	int end;

	// Tree links:
	Token parent;
	Token firstChild;
	Token next;

	// The token that follows in the text:
	Token nextToken;

	public Token(int type, String text) {
		this(type, null, text);
	}

	public Token(int type, String label, String text) {
		this.type = type;
		this.label = label;
		this.text = text;
		this.source = null;
	}

	/**
	 * A token with a new type and text at the place of another token.
	 */
	public Token(int type, String text, Token place) {
		this.type = type;
		this.label = null;
		this.text = text;
		this.source = place.source;
		this.start = place.start;
		this.end = place.end;
	}

	/**
	 * A lexical token of a text (end is the offset of its last character).
	 */
	Token(int type, String text, Object value, Class valueType, TokenSource source, int start, int end) {
		this.type = type;
		this.label = null;
		this.text = text;
		this.value = value;
		this.valueType = valueType;
		this.source = source;
		this.start = start;
		this.end = end;
	}

	//----------- Content --------------------------------------------------------

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getText() {
		return text;
	}

	public Object getValue() {
		return value;
	}

	public Class getValueType() {
		return valueType;
	}

	/**
	 * Offset of the token in its text.
	 */
	public int getPosition() {
		return start;
	}

	/**
	 * Extends this token with text that follows it (e.g. ".Name" of a qualified name), with the
	 * new type; position is where the added name starts in the text.
	 */
	void append(int type, String suffix, int position) {
		this.type = type;
		this.text = text + suffix;
		// The suffix includes the '.' before the name, so the last character lies at position +
		// length - 2. For ".Name" with the name at offset 10, end becomes 13.
		this.end = Math.max(end, position + suffix.length() - 2);
	}

	/**
	 * The name the token stands for: the given label, a dotted path for a '.' node, a parameter
	 * with its prefix, or the text.
	 */
	public String getLabel() {
		if (label != null) {
			return label;
		}
		switch (type) {
			// Type 6 is a '.' node. Types 7 and 8 are the ':' and '?' parameter prefixes, labelled
			// together with their child, as in ":name".
			case 6:
				if (firstChild != null && firstChild.next != null) {
					return firstChild.getLabel() + "." + firstChild.next.getLabel();
				}
				break;
			case 7:
			case 8:
				if (firstChild != null) {
					return text + firstChild.getText();
				}
				break;
		}
		return text;
	}

	/**
	 * The dotted name of a name or of a path of names (e.g. a class name); a node of any other
	 * kind is a syntax error.
	 */
	public String getQualifiedName() {
		if (type == 6 && firstChild != null && firstChild.next != null) {
			Token rest = firstChild.next.next;
			// A third child is allowed only when it is a ')' (type 15).
			if (rest == null || rest.type == 15) {
				return firstChild.getQualifiedName() + "." + firstChild.next.getQualifiedName();
			}
		} else if (Keywords.isIdentifier(this, 0) && (firstChild == null || firstChild.type == 15)) {
			return text;
		}
		throw error();
	}

	//----------- Tree -----------------------------------------------------------

	public Token firstChild() {
		return firstChild;
	}

	/**
	 * The next sibling.
	 */
	public Token next() {
		return next;
	}

	/**
	 * The token that follows this one in the text (an end token after the last), or null for a
	 * token the parser adds.
	 */
	public Token getNextToken() {
		return nextToken;
	}

	public Token getParent() {
		return parent;
	}

	public Token getRoot() {
		Token t = this;
		while (t.parent != null) {
			t = t.parent;
		}
		return t;
	}

	/**
	 * The last name of a path (the member of "a.b"), or this token.
	 */
	public Token getLeaf() {
		Token t = this;
		while (t.type == 6 && t.firstChild != null && t.firstChild.next != null) {
			t = t.firstChild.next;
		}
		return t;
	}

	/**
	 * The single item of a parenthesized list, or this token.
	 */
	public Token unwrap() {
		Token t = this;
		// Type 14 is '(' and type 15 is ')'. The loop unwraps nested single-item lists, so "((x))"
		// gives x, while "(a, b)" and "()" stay as they are.
		while (t.type == 14 && t.firstChild != null && t.firstChild.type != 15
				&& (t.firstChild.next == null || t.firstChild.next.type == 15)) {
			t = t.firstChild;
		}
		return t;
	}

	/**
	 * The first token of the given type in this sub-tree (pre-order, this token excluded).
	 */
	public Token find(int type) {
		for (Token child = firstChild; child != null; child = child.next) {
			if (child.type == type) {
				return child;
			}
			// The search is depth first: a child's descendants are searched before its next
			// sibling.
			Token found = child.find(type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * The first child of the given type.
	 */
	public Token findChild(int type) {
		for (Token child = firstChild; child != null; child = child.next) {
			if (child.type == type) {
				return child;
			}
		}
		return null;
	}

	/**
	 * Adds a child in front of the other children.
	 */
	public void addChild(Token child) {
		if (child != null) {
			child.parent = this;
			// Children are added in front, so a parser that builds with addChild ends up with them
			// in reverse order.
			child.next = firstChild;
			firstChild = child;
		}
	}

	/**
	 * Adds a child after the other children.
	 */
	public void insertChild(Token child) {
		if (child != null) {
			child.parent = this;
			// The link is cleared so that siblings the child had before do not come along.
			child.next = null;
			if (firstChild == null) {
				firstChild = child;
			} else {
				Token last = firstChild;
				while (last.next != null) {
					last = last.next;
				}
				last.next = child;
			}
		}
	}

	/**
	 * Makes first and its following siblings the children of this token, in place of the
	 * current children.
	 */
	public void replaceChildren(Token first) {
		firstChild = first;
		// Every sibling after first gets this token as its parent, not just first.
		for (Token child = first; child != null; child = child.next) {
			child.parent = this;
		}
	}

	//----------- Kinds ----------------------------------------------------------

	/**
	 * Whether this is a prefix operator that takes the following operand as its child: '!' or
	 * NOT, unary minus, a cast.
	 */
	public boolean isPrefix() {
		// The codes are the ones the tokenizer gives: 123 for '!' and NOT, 57 for unary minus, 59
		// for a cast.
		return type == 123 || type == 57 || type == 59;
	}

	/**
	 * Whether this is a postfix operator that takes the preceding operand as its child:
	 * IS [NOT] NULL, IS [NOT] EMPTY.
	 */
	public boolean isPostfix() {
		return type >= 61 && type <= 64;
	}

	/**
	 * Whether this clause holds an aggregate function call (AVG, COUNT, MAX, MIN, SUM), so a
	 * query without GROUP BY gives a single result row.
	 */
	public boolean isSimple() {
		for (Token child = firstChild; child != null; child = child.next) {
			switch (child.type) {
				case 77:
				case 88:
				case 118:
				case 120:
				case 139:
					// A function keyword counts only when it has a '(' child (type 14), that is,
					// when it is written as a call.
					if (child.firstChild != null && child.firstChild.type == 14) {
						return true;
					}
			}
			if (child.isSimple()) {
				return true;
			}
		}
		return false;
	}

	//----------- Errors ---------------------------------------------------------

	/**
	 * A syntax error at this token.
	 */
	public UserException error() {
		UserException e = Messages.syntaxError.create();
		// Type 0 is the end token that the tokenizer appends after the last token.
		if (type == 0) {
			e.append(": unexpected end of query");
		} else {
			e.append(": unexpected '" + getLabel() + "'");
		}
		return error(e);
	}

	/**
	 * Marks an error with the place of this token and returns it; an error that has a place
	 * already keeps it.
	 */
	public UserException error(UserException e) {
		// The first place set is kept, so an error passed up through outer nodes still points at
		// the innermost token.
		if (e.getProperty("pos") != null) {
			return e;
		}
		e.setProperty("pos", start);
		if (source != null) {
			e.append(source.describe(start));
		}
		return e;
	}

	/**
	 * The sub-tree as indented lines of type and text (for the query.tokenizer log).
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(256);
		describe(sb, 0);
		return sb.toString();
	}

	void describe(StringBuilder sb, int depth) {
		for (int i = 0; i < depth; i++) {
			sb.append("  ");
		}
		sb.append(type).append(' ').append(text);
		if (label != null) {
			sb.append(" [").append(label).append(']');
		}
		for (Token child = firstChild; child != null; child = child.next) {
			sb.append('\n');
			child.describe(sb, depth + 1);
		}
	}

}
