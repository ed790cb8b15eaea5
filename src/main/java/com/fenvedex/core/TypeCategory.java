package com.fenvedex.core;

/**
 * The categories of the types that are not system types. The category is the type code of a
 * BaseType (getCode), and the code that leads the type's schema record: 4 for an entity type
 * (read by EntityType.readType), 6, 7 and 8 for the array, collection and map types (read by
 * ContainerType.read). The category of a user class is worked out by TypeClassCodes.
 */
public final class TypeCategory {

	/** A user class that is stored by no metadata of its own (a plain class or an interface). */
	public static final int CLASS = 0;
	/** java.lang.Object, the root of the user types. */
	public static final int OBJECT = 1;
	public static final int ENUM = 2;
	public static final int MAPPED_SUPERCLASS = 3;
	public static final int ENTITY = 4;
	public static final int EMBEDDABLE = 5;
	public static final int ARRAY = 6;
	public static final int COLLECTION = 7;
	public static final int MAP = 8;

	/**
	 * Indexed by category code, so the order must follow the constants 0 to 8.
	 */
	static final String[] NAMES = {
		"class", "object", "enum", "mappedSuperclass", "entity", "embeddable", "array", "collection", "map"
	};

	private TypeCategory() {
	}

	/**
	 * The name of a category, or the number itself for a category that is not known.
	 */
	public static String getName(int category) {
		// For example, getName(4) is "entity", and getName(9) is "9".
		return (category >= 0 && category < NAMES.length) ? NAMES[category] : String.valueOf(category);
	}

	/** Entities, embeddables and mapped superclasses: the types whose fields are stored. */
	static boolean isPersistable(int category) {
		// Enum, class, object and the container categories are not persistable here.
		return category == ENTITY || category == EMBEDDABLE || category == MAPPED_SUPERCLASS;
	}
}
