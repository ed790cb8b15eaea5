package com.fenvedex.core;

/**
 * A reference to a navigation to an entity or a collection (e.g. x.department, x.items): a
 * variable can be bound to its target (a join), and conditions on the elements of a collection
 * can be handed to its collection variable.
 */
public final class ConstantNode extends NavRef {

	ConstantNode(QueryProgram program, Token token, NAV navigation) {
		super(program, token, navigation);
	}

	/**
	 * The collection variable of a collection navigation, or null for a navigation to an entity.
	 */
	public CollectionVariable getCollectionVariable() {
		// This is null for a navigation to an entity, so callers must check before using the
		// collection variable.
		return (navigation instanceof CollectionVariable) ? (CollectionVariable) navigation : null;
	}

	@Override
	String getNodeName() {
		return "reference";
	}
}
