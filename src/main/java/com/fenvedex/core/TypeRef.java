package com.fenvedex.core;

/**
 * A reference to the type of a field, as stored in its field definition: a scalar type by its
 * code (ScalarTypeRef, tag 5), a container kind with its key and value references
 * (ParameterizedType2, tag 4), or any other type by its class name (StringValue2, tag 1). Each
 * kind writes its tag and a zero byte first; read consumes the tag and the kind's read the rest.
 */
public abstract class TypeRef {

	/** The class referred to, or null for a reference by name. */
	final Class typeClass;

	protected TypeRef(Class typeClass) {
		this.typeClass = typeClass;
	}

	/**
	 * Reads a reference written by writeTo.
	 */
	public static TypeRef read(ByteReader reader) {
		int tag = reader.readUByte();
		switch (tag) {
			case 1:
				return StringValue2.read(reader);
			case 4:
				return ParameterizedType2.read(reader);
			case 5:
				return ScalarTypeRef.read(reader);
			default:
				// An unknown tag is an internal error carrying the tag value.
				throw new InternalException().with("tag", tag);
		}
	}

	/**
	 * The reference for a class or a TypeSpec: a scalar type by its code, a container (array,
	 * collection, map) by its kind with the references of its key and element classes, any other
	 * class by its name; null for void, which no field can hold.
	 */
	public static TypeRef resolve(Object classOrSpec) {
		// A spec is handled before the cast below. A spec whose raw type is no container gets kind
		// 0. A null key or value class stays a null reference.
		TypeSpec spec = TypeSpec.of(classOrSpec);
		if (spec != null) {
			Class keyType = spec.getKeyType();
			Class valueType = spec.getValueType();
			return new ParameterizedType2(TypeMapper.kindOf(spec.getRawType()),
				(keyType != null) ? resolve(keyType) : null,
				(valueType != null) ? resolve(valueType) : null);
		}
		Class c = (Class) classOrSpec;
		// This is checked first, so void never reaches the name branch.
		if (c == void.class || c == Void.class) {
			return null;
		}
		if (c.isArray()) {
			// Arrays have no key reference. The component is resolved recursively, so int[][] is
			// ARRAY of ARRAY of the int scalar.
			return new ParameterizedType2(TypeMapper.ARRAY, null, resolve(c.getComponentType()));
		}
		// Containers are tested before the scalar lookup, so a container class is never stored by
		// code or name.
		int kind = TypeMapper.kindOf(c);
		if (kind != 0) {
			return new ParameterizedType2(kind, null, null);
		}
		int code = ValueUtil.lookupCode(c);
		// 1 is the code of the classes that ValueUtil does not know
		if (code != 1 && ValueUtil.classOf(code) == c) {
			return new ScalarTypeRef(c, code);
		}
		return new StringValue2(c.getName());
	}

	/**
	 * The name of a class after the renames of a schema configuration: a package node (a child
	 * whose "name" is the package) may give the package a "new-name", and a class node in it
	 * (named by the simple name) the class. Without a configuration or a rename the name is
	 * returned as is.
	 */
	public static String resolveName(XmlNode config, String name) {
		if (config == null || name == null) {
			return name;
		}
		String pkg = StringUtil.parentName(name);
		// A class without a package is looked up under a package node named by the empty string.
		if (pkg == null) {
			pkg = "";
		}
		XmlNode pkgNode = config.findChildByName(pkg);
		if (pkgNode == null) {
			return name;
		}
		String simple = StringUtil.unqualifiedName(name);
		String newPkg = pkgNode.getAttributeOr("new-name", pkg);
		String newSimple = simple;
		XmlNode cls = pkgNode.findChildByName(simple);
		if (cls != null) {
			newSimple = cls.getAttributeOr("new-name", simple);
		}
		// The same String is returned when no rename applies.
		if (newPkg.equals(pkg) && newSimple.equals(simple)) {
			return name;
		}
		// A rename to the empty package drops the dot. For example, "a.b.X" with package "a.b"
		// renamed "c" gives "c.X".
		return (newPkg.length() == 0) ? newSimple : newPkg + '.' + newSimple;
	}

	/**
	 * The class referred to, or null for a reference by name.
	 */
	public Class getTypeClass() {
		return typeClass;
	}

	/**
	 * The name of the class referred to.
	 */
	public String getClassName() {
		// With a null typeClass this calls getText, which calls getTypeName, which calls back
		// here. A reference by name must override getText or getTypeName, or these recurse without
		// end.
		return (typeClass != null) ? typeClass.getName() : getText();
	}

	/**
	 * The name of the type, with its arguments where it has some.
	 */
	public String getTypeName() {
		return getClassName();
	}

	/**
	 * The reference as text.
	 */
	public String getText() {
		return getTypeName();
	}

	/**
	 * Returns true for a reference that does not depend on a loaded class (a reference by name).
	 */
	public boolean isConstant() {
		return false;
	}

	/**
	 * Returns true if the values of the type have a fixed length.
	 */
	public boolean isFixedLength() {
		return false;
	}

	/**
	 * Returns true if the values of the type can be ordered (ORDER BY).
	 */
	public boolean isOrderable() {
		return false;
	}

	/**
	 * Returns true if a field of the type can be indexed.
	 */
	public boolean isIndexable() {
		return false;
	}

	/**
	 * Maps an index of the reference to the index it has in the current version of the type.
	 */
	public int mapIndex(int index) {
		return index;
	}

	/**
	 * Adds the member flags that the type asks for (date-only or time-only values) to flags.
	 */
	public int applyFlags(int flags) {
		return flags;
	}

	/**
	 * The reference after the class renames of a schema configuration (see resolveName): this
	 * reference when nothing is renamed.
	 */
	public TypeRef resolve(XmlNode config) {
		return this;
	}

	/**
	 * Writes the reference: its tag, a zero byte and its content.
	 */
	public abstract void writeTo(ByteWriter writer);

	@Override
	public String toString() {
		return getTypeName();
	}
}
