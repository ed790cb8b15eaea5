package com.fenvedex.core;

import javax.jdo.FetchPlan;

/**
 * A result column that gives the identity of an object (JDOHelper.getObjectId in a query): the
 * result value is the object's reference, or already the identity value.
 */
public final class ValueResult extends ResultNode {

	public ValueResult(String name, Class type) {
		super(name, type, null);
	}

	@Override
	public Object readValue(Value value, ObjectSource source, boolean loadData, FetchPlan plan, int depth) {
		if (value == null || value.isNull()) {
			return null;
		}
		// A reference is turned into an identity built from its type id and key. Any other
		// non-null value already is the identity and is returned as an object.
		if (value instanceof RefValue) {
			RefValue ref = (RefValue) value;
			EntityType type = (EntityType) source.getTypeManager().getTypeById(ref.getType());
			return type.createObjectIdentity(ref.getKey(), source);
		}
		return value.toObject();
	}

	@Override
	int getKind() {
		return 1;
	}

	@Override
	void writeContent(ExtByteWriter writer) {
	}

	@Override
	String getTypeName() {
		return "Value";
	}
}
