package com.fenvedex.core;

/**
 * Works out the category (see TypeCategory) of a user class from its type definition. The
 * category bits of the definition flags are those of ClassMetadata: 1 entity, 2 embeddable and
 * 4 mapped superclass.
 */
public final class TypeClassCodes {

	static final int ENTITY_FLAG = 1;
	static final int EMBEDDABLE_FLAG = 2;
	static final int MAPPED_SUPERCLASS_FLAG = 4;

	private TypeClassCodes() {
	}

	public static int categoryOf(TypeDefinition def) {
		if (def == null) {
			return TypeCategory.OBJECT;
		}
		int flags = def.getFlags();
		// Tested in this order, so flags 3 (entity and embeddable) give ENTITY, and flags 6 give
		// EMBEDDABLE.
		if ((flags & ENTITY_FLAG) != 0) {
			return TypeCategory.ENTITY;
		}
		if ((flags & EMBEDDABLE_FLAG) != 0) {
			return TypeCategory.EMBEDDABLE;
		}
		if ((flags & MAPPED_SUPERCLASS_FLAG) != 0) {
			return TypeCategory.MAPPED_SUPERCLASS;
		}
		// Only a direct superclass named java.lang.Enum counts.
		if ("java.lang.Enum".equals(def.getSuper())) {
			return TypeCategory.ENUM;
		}
		return TypeCategory.CLASS;
	}
}
