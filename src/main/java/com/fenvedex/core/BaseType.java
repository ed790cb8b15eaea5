package com.fenvedex.core;

import com.fenvedex.spi.OType;

/**
 * A type that a type manager builds and stores in its schema: a user type (EntityType) or a
 * container type (ContainerType). Its code is its category (TypeCategory), which also decides its
 * kind; its id is given by the manager when the type is first stored or read back.
 */
public abstract class BaseType extends OType implements Describable {

	/** The manager that owns the type (null for a placeholder type read without a manager). */
	final TypeManager manager;

	/** The class of the type's values; null for a user type read from the schema until initSysType. */
	Class sysType;

	/** The class that is instantiated: sysType, or a class made for it at run time. */
	Class runtimeClass;

	/** The category of the type (see TypeCategory). */
	int typeCode;

	/** The id of the type in the database. */
	int typeId;

	/** The tracked subclass of sysType that reports changes, if there is one. */
	Class trackableClass;

	/** Set for a container whose keys or values are containers themselves. */
	boolean containsContainers;

	protected BaseType(TypeManager manager, Class sysType, int typeCode) {
		this.manager = manager;
		this.sysType = sysType;
		// The instantiated class starts as the value class and differs only when a class is made
		// at run time.
		this.runtimeClass = sysType;
		this.typeCode = typeCode;
	}

	public final TypeManager getTypeManager() {
		return manager;
	}

	@Override
	public int getId() {
		// Zero until an id is assigned.
		return typeId;
	}

	@Override
	public int getCode() {
		return typeCode;
	}

	public final int getCategory() {
		return typeCode;
	}

	/**
	 * Changes the category (a user class whose annotations changed).
	 */
	public void setTypeCode(int typeCode) {
		// Only the category changes, and the kind tests below follow it; the id and the classes
		// stay as they are.
		this.typeCode = typeCode;
	}

	@Override
	public String getName() {
		// A type not yet bound to its class is named java.lang.Object, so that describing and
		// printing it work before initSysType.
		return (sysType != null) ? sysType.getName() : "java.lang.Object";
	}

	@Override
	public Class getSysType() {
		return sysType;
	}

	/**
	 * The Java class of the type's values.
	 */
	public Class getJavaType() {
		return sysType;
	}

	/**
	 * Binds the type to its class. Types that get their class when they are built have nothing
	 * to do; user types read from the schema load theirs.
	 */
	public void initSysType() {
	}

	public final boolean containsContainers() {
		return containsContainers;
	}

	// =========================================================================
	// Kinds, by category

	@Override
	public boolean isObject() {
		return typeCode == TypeCategory.OBJECT;
	}

	@Override
	public boolean isEntity() {
		return typeCode == TypeCategory.ENTITY;
	}

	@Override
	public boolean isEmbeddable() {
		return typeCode == TypeCategory.EMBEDDABLE;
	}

	@Override
	public boolean isPersistable() {
		return TypeCategory.isPersistable(typeCode);
	}

	@Override
	public boolean isEnum() {
		return typeCode == TypeCategory.ENUM;
	}

	@Override
	public boolean isContainer() {
		// Arrays count as containers, but not as multi types.
		return typeCode == TypeCategory.ARRAY || typeCode == TypeCategory.COLLECTION || typeCode == TypeCategory.MAP;
	}

	@Override
	public boolean isMulti() {
		// Only collections and maps are multi types, arrays are not.
		return typeCode == TypeCategory.COLLECTION || typeCode == TypeCategory.MAP;
	}

	@Override
	public boolean isArray() {
		return typeCode == TypeCategory.ARRAY;
	}

	@Override
	public boolean isCollection() {
		return typeCode == TypeCategory.COLLECTION;
	}

	@Override
	public boolean isMap() {
		return typeCode == TypeCategory.MAP;
	}

	// =========================================================================
	// Schema and descriptions

	/**
	 * Writes the schema of the type (what follows the category code in its schema record).
	 */
	public abstract void writeSchema(ByteWriter writer);

	/**
	 * The name of the log node of the type: its category and "Type" (entityType, mapType ...).
	 */
	public String getLogNodeName() {
		return TypeCategory.getName(typeCode) + "Type";
	}

	@Override
	public DescNode describe() {
		// The title joins the name and the id, e.g. a type named Item with id 12 gives "Item
		// (12)".
		return new DescNode("Type", getName() + " (" + typeId + ")",
				new DescNode("Name", getName()),
				new DescNode("Id", Integer.valueOf(typeId)),
				new DescNode("Category", TypeCategory.getName(typeCode)));
	}

	/**
	 * The node of the type in an export of the manager's types: its id, name and category.
	 */
	public DescNode toExportNode() {
		return new DescNode(TypeCategory.getName(typeCode), getName(),
				new DescNode("Id", Integer.valueOf(typeId)),
				new DescNode("Name", getName()));
	}

	@Override
	public String toString() {
		return getName();
	}
}
