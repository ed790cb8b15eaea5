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
		// The mapping wins over the variable; with neither, only the node is evaluated.
		if (mapping != null)
			loadFields(key);
		else if (variable != null)
			variable.setValue(key);
		return check();
	}

	/**
	 * Sets the registers of the indexed fields (all but the last register of the mapping, the
	 * variable's) from an index value: one value, or a ValueArray of the values of the fields.
	 */
	void loadFields(Value key) {
		RegisterField[] regs = mapping.getRegisters();
		// The last register is the variable's, e.g. 3 registers give 2 indexed fields and a
		// 2-element key.
		int fields = regs.length - 1;
		// Only the variable's register: the whole key goes to the mapping.
		if (fields == 0) {
			mapping.load(key);
			return;
		}
		// With one field the key is assigned as is, even when it is a ValueArray.
		Value[] parts = (fields > 1 && key instanceof ValueArray) ? ((ValueArray) key).getElements() : new Value[] {key};
		// A shorter key leaves the remaining registers unchanged; null registers are skipped.
		for (int i = 0; i < fields && i < parts.length; i++) {
			if (regs[i] != null)
				regs[i].assign(parts[i]);
		}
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
		// Without a node there is nothing to evaluate, so no added cost.
		return (node == null) ? 0 : 1;
	}

	@Override
	public String toString() {
		return String.valueOf(node);
	}
}
