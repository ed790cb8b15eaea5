/*
 * Builds an in-memory tree of named nodes, each with an ordered list of string attributes and an
 * ordered list of children, both kept as singly linked lists with first and last pointers so
 * appends need no traversal. toString renders the tree recursively as indented XML-style text, one
 * element per line; children are indented two more columns, and a node without children closes
 * itself.
 */
package com.fenvedex.core;

/**
 * Keeps XML node data.
 */
public final class LogNode {

	String name;

	Attribute firstAttr;
	Attribute lastAttr;

    LogNode parent;
	
	LogNode firstChild;
	LogNode lastChild;
	
	LogNode nextSibling;

	//============================================================
	// Constructor
	//============================================================

	public LogNode(String name) {
		this.name = name;
	}

	/**
	 * Deep copy: attributes and every descendant are rebuilt recursively, so changing the copy
	 * leaves the source tree untouched.
	 */
	public LogNode(LogNode copy) {
		this.name = copy.name;
		
		for (Attribute a = copy.firstAttr; a != null; a = a.next) {
		    addAttribute(a.name, a.value);
		}
		
		for (LogNode n = copy.firstChild; n != null; n = n.nextSibling) {
		    appendChild(new LogNode(n));
		}
	}

	//============================================================
	// Modifiers
	//============================================================
	
	public void setName(String name) {
		this.name = name;
	}

	public LogNode addChild(String name) {
		LogNode result = new LogNode(name);
		appendChild(result);
		return result;
	}

	public void appendChild(LogNode child) {
	    child.parent = this;
        // The right-to-left chained assignment first links the child after the current last one
        // and then makes it the new last one.
        if (firstChild == null)
            firstChild = lastChild = child;
        else
            lastChild = lastChild.nextSibling = child;
	}
	
	/**
	 * Every value is stored as text, and a null object becomes the string "null".
	 */
	public void addAttribute(String name, Object value) {
		addAttribute(new Attribute(name, String.valueOf(value)));
	}

	public void addAttribute(String name, boolean value) {
		addAttribute(new Attribute(name, String.valueOf(value)));
	}

	public void addAttribute(String name, long value) {
		addAttribute(new Attribute(name, String.valueOf(value)));
	}

	void addAttribute(Attribute attribute) {
		if (firstAttr == null)
			firstAttr = lastAttr = attribute;
		else
			lastAttr = lastAttr.next = attribute;
	}

	//============================================================
	// Access
	//============================================================

	public String getName() {
	    return name;
	}
	
    public LogNode getParent() {
        return parent;
    }
	
    public LogNode getFirstChild() {
        return firstChild;
    }
    
	/**
	 * Returns the first child with a matching name, or null; name must not be null.
	 */
	public LogNode getChild(String name) {
        for (LogNode n = firstChild; n != null; n = n.nextSibling) {
            if (name.equals(n.getName()))
                return n;
        }

        return null;
    }

	//============================================================
	// Printing
	//============================================================

    @Override
    public String toString() {
        return toString(false);
    }

    public String toString(boolean flat) {
		StringBuilder sb = new StringBuilder(256);
		write(sb, 0, flat);
		return sb.toString();
	}

	void write(StringBuilder sb, int level, boolean flat) {
		StringUtil.indent(sb, level);
		
		sb.append('<').append(name);
		for (Attribute attr = firstAttr; attr != null; attr = attr.next) {
			sb.append(' ');
			// Flat mode prints only the values, e.g. a node "logManager" whose attribute file is
			// "a.log" gives <logManager a.log /> instead of <logManager file="a.log" />.
			if (!flat)
				sb.append(attr.name).append("=\"");
			sb.append(attr.value);
			if (!flat)
			    sb.append('"');
		}

		if (firstChild == null) {
			sb.append(" />").append(StringUtil.NEWLINE);
			return;
		}

		sb.append(">").append(StringUtil.NEWLINE);
		level += 2;
		for (LogNode child = firstChild; child != null; child = child.nextSibling)
			child.write(sb, level, flat);
		level -= 2;
		StringUtil.indent(sb, level);
		sb.append("</").append(name).append('>').append(StringUtil.NEWLINE);
	}

	//
	// Help classes
	//

	static final class Attribute {
		String name;
		String value;
		Attribute next;

		public Attribute(String name, String value) {
			this.name = name;
			this.value = value;
		}
	}

}
