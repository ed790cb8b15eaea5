package com.fenvedex.core;

/**
 * A node that reads a field of a variable (a navigation or an embedded field). It depends on the
 * owner variable and on the navigation bits of the field.
 */
public abstract class FieldNode extends LiteralNode {

	final VAR owner;
	final BitArray navigation;

	FieldNode(QueryProgram program, Token token, ROW row, VAR owner, BitArray navigation) {
		super(program, token, row);
		this.owner = owner;
		this.navigation = navigation;
	}

	@Override
	public void init() {
		super.init();
		// Without an owner the node depends on no variable, and navigation bits are ignored.
		if (owner != null) {
			vars.add(owner);
			if (navigation != null) {
				addNavigation(owner, navigation);
			}
		}
	}
}
