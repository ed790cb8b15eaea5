package com.fenvedex.core;

/**
 * A reference to a navigation (a member reached from a variable, e.g. x.name).
 */
public class NavRef extends FieldNode {

	/**
	 * The node for a navigation: an embedded field gives an EmbeddedNode; a navigation to an
	 * entity or to a collection (which a variable can range over) a ConstantNode; a navigation to
	 * a simple value a NavRef.
	 */
	public static FieldNode create(QueryProgram program, Token token, NAV navigation) {
		ROW row = navigation;
		// The embedded test comes first, so an embedded field never becomes a ConstantNode, even
		// when its type is an entity.
		if (row instanceof EmbeddedField) {
			return new EmbeddedNode(program, token, (EmbeddedField) row);
		}
		// A collection variable is a ConstantNode whatever its type.
		if (navigation instanceof CollectionVariable || navigation.getType().isEntity()) {
			return new ConstantNode(program, token, navigation);
		}
		return new NavRef(program, token, navigation);
	}

	final NAV navigation;

	NavRef(QueryProgram program, Token token, NAV navigation) {
		super(program, token, navigation, navigation.getOwner(), navigation.getBits());
		this.navigation = navigation;
	}

	public NAV getNavigation() {
		return navigation;
	}

	@Override
	String getNodeName() {
		return "navigation";
	}
}
