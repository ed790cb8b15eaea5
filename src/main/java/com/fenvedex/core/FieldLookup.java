package com.fenvedex.core;

/**
 * Filters index entries by a query node: the entry's key is loaded into the variable (or into
 * the registers of the mapping) and the node is evaluated on it.
 */
final class FieldLookup implements FilterRef {

	final QueryNode node;
	final VAR variable;
	final ResultMapping mapping;

	FieldLookup(QueryNode node, VAR variable, ResultMapping mapping) {
		this.node = node;
		this.variable = variable;
		this.mapping = mapping;
	}

	@Override
	public void reset() {
		if (node != null)
			node.reset();
	}

	@Override
	public boolean matches(int position, Value key) {
		if (mapping != null)
			mapping.load(key);
		else if (variable != null)
			variable.setValue(key);
		return check();
	}

	/**
	 * Evaluates the node on the current bindings (true without a node).
	 */
	boolean check() {
		return node == null || node.refreshAndCheck();
	}

	/**
	 * Entries of any tree are evaluated.
	 */
	@Override
	public KeyChain getBounds() {
		return null;
	}

	@Override
	public double getSelectivity() {
		return (node == null) ? 1 : node.getSelectivity();
	}

	/**
	 * Evaluating the node costs about as much as reading the entry.
	 */
	@Override
	public double getFactor() {
		return (node == null) ? 0 : 1;
	}

	@Override
	public String toString() {
		return String.valueOf(node);
	}
}
