package com.fenvedex.core;

/**
 * A node of a describe (explain) tree: a name, a value and child nodes.
 * The name and the value may be any object (or null) and are shown by toString.
 */
public final class DescNode {

	Object name;
	final Object value;
	/**
	 * With -1 the "[i] " prefix is not printed.
	 */
	int index = -1; // position within an array, or -1
	Value path; // locates what the node shows, or null

	DescNode firstChild;
	DescNode lastChild;
	DescNode nextSibling;

	public DescNode(Object name, Object value) {
		this.name = name;
		this.value = value;
	}

	/**
	 * A node that also records the path of what it shows, e.g. ("page", 12).
	 */
	public DescNode(Object name, Object value, Value path) {
		this(name, value);
		this.path = path;
	}

	public DescNode(Object name, Object value, DescNode... children) {
		this(name, value);
		for (DescNode child : children)
			add(child);
	}

	/**
	 * Appends a child node.
	 */
	public void add(DescNode child) {
		if (firstChild == null)
			firstChild = lastChild = child;
		else
			lastChild = lastChild.nextSibling = child;
	}

	/**
	 * Appends a child node with the given name and value.
	 */
	public void add(Object name, Object value) {
		add(new DescNode(name, value));
	}

	public DescNode withName(Object name) {
		this.name = name;
		return this;
	}

	/**
	 * Marks the node as the element at the given array position.
	 */
	public DescNode withIndex(int index) {
		this.index = index;
		return this;
	}

	/**
	 * One line per node, "[index] name: value", children indented two spaces deeper.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(256);
		write(sb, 0);
		return sb.toString();
	}

	void write(StringBuilder sb, int level) {
		StringUtil.indent(sb, level);
		if (index >= 0)
			sb.append('[').append(index).append("] ");
		// A null name prints as "null". A null value prints nothing after the name.
		sb.append(name);
		if (value != null)
			sb.append(": ").append(value);
		sb.append(StringUtil.NEWLINE);
		for (DescNode child = firstChild; child != null; child = child.nextSibling)
			child.write(sb, level + 2);
	}
}
