package com.fenvedex.core;

/**
 * A reference to an embedded field of a variable: the embedded object, or a field of it.
 */
public final class EmbeddedNode extends FieldNode {

	final EmbeddedField field;

	EmbeddedNode(QueryProgram program, Token token, EmbeddedField field) {
		// The field's owner variable becomes the node's variable. The field is kept for
		// getEmbeddedField.
		super(program, token, field, field.getOwner(), null);
		this.field = field;
	}

	public EmbeddedField getEmbeddedField() {
		return field;
	}

	@Override
	String getNodeName() {
		return "embedded";
	}
}
