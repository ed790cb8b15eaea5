package com.fenvedex.core;

/**
 * The definition of one field (or property) of a persistent type, as stored in its type
 * definition: the name, the type reference, the kind, the flags, the mapping columns and the
 * value generation.
 * <p>
 * Kinds: 1 primary key, 2 version, 3 content (persistent), 4 inverse (mapped by a field of the
 * other side), 5 transactional, 6 not persistent.
 * <p>
 * Flags (as set by FieldMetadata): 1 accessed by get/set methods (property), 2 "is" getter,
 * 4 unique, 8 required, 16 lazy, 32 eager, 0x40 embedded, 0x80 inverse, 0x100 optimistic,
 * 0x200 versioned, 0x400 dependent (orphan removal; FieldMetadata.setIdentity), 0x800 auto
 * increment, 0x1000/0x2000 cascade persist/delete, 0x4000/0x8000 modifiable/automatic order,
 * 0x10000 primary key.
 * <p>
 * Columns: 0 the declared value type name, 1 the mapped-by field, 2 the load fetch group,
 * 3 the order mapped-by field, 4 the key mapped-by field, 5 the mapped-by value.
 */
public final class FieldDef extends SchemaDef {

	/**
	 * Shared by every read of a zero-length array; nothing ever stores into it.
	 */
	public static final FieldDef[] EMPTY = new FieldDef[0];

	String name;
	TypeRef typeRef;
	final int mode;
	final int flags;
	final String[] columns;
	final GeneratedValue generator;

	/** The metadata the definition was built from (not stored). */
	transient FieldMetadata metadata;

	/**
	 * Columns may be null for "no columns"; read passes null rather than an empty array.
	 */
	public FieldDef(String name, TypeRef typeRef, int mode, int flags, String[] columns, GeneratedValue generator) {
		this.name = name;
		this.typeRef = typeRef;
		this.mode = mode;
		this.flags = flags;
		this.columns = columns;
		this.generator = generator;
	}

	void setMetadata(FieldMetadata metadata) {
		this.metadata = metadata;
	}

	@Override
	public String getName() {
		return name;
	}

	public TypeRef getTypeRef() {
		return typeRef;
	}

	public int getKind() {
		return mode;
	}

	public int getFlags() {
		return flags;
	}

	public GeneratedValue getGenerator() {
		return generator;
	}

	/**
	 * Null when there are no columns; an index past the array's length throws.
	 */
	String getColumn(int index) {
		return (columns != null) ? columns[index] : null;
	}

	/**
	 * The declared value type name (e.g. a target entity), or null to use the field type.
	 */
	public String getTypeName() {
		return getColumn(0);
	}

	/**
	 * The name of the field on the other side that maps this inverse field, or null.
	 */
	public String getInverseName() {
		return getColumn(1);
	}

	/**
	 * The member flags that the type of the field asks the value writer and reader for: 0x1000
	 * date only (java.sql.Date), 0x2000 time only (java.sql.Time), 0x4000 / 0x8000 the same for
	 * the keys of a container.
	 */
	public int getWriteFlags() {
		// Starting from 0, so only the flags the type reference adds are set.
		return typeRef.applyFlags(0);
	}

	public boolean isDate() {
		return (getWriteFlags() & 0x1000) != 0;
	}

	public boolean isTime() {
		return (getWriteFlags() & 0x2000) != 0;
	}

	public boolean isPrimaryKey() {
		return mode == 1;
	}

	/**
	 * True for the content fields, the ones stored in the object record.
	 */
	public boolean isStored() {
		return mode == 3;
	}

	/**
	 * True for primary key, version, content and inverse fields.
	 */
	public boolean isPersistent() {
		return mode >= 1 && mode <= 4;
	}

	/**
	 * True for a transient field (mode 6), one that is not stored.
	 */
	public boolean isTransient() {
		return mode == 6;
	}

	public boolean isInverse() {
		return mode == 4;
	}
	/**
	 * True for the fields that a clone of an enhanced object does not share with the original:
	 * the inverse fields, whose content is found from the objects that refer to the original.
	 */
	public boolean isClearedOnClone() {
		return isInverse();
	}

	public boolean isProperty() {
		return (flags & 1) != 0;
	}

	/**
	 * Fields are loaded eagerly unless they are marked lazy.
	 */
	public boolean isEager() {
		// Only the lazy bit 16 decides; the eager bit 32 is not read here.
		return (flags & 16) == 0;
	}

	/**
	 * True when enum values of the field are stored by their names (@Enumerated(STRING) in the
	 * metadata the definition was built from), false when by their ordinals.
	 */
	public boolean isEnumByName() {
		// Metadata is transient and not written, so a definition from read always gives false.
		Object enumerated = (metadata != null) ? metadata.getAnnotation(jakarta.persistence.Enumerated.class) : null;
		return enumerated != null && ((jakarta.persistence.Enumerated) enumerated).value() == jakarta.persistence.EnumType.STRING;
	}

	/**
	 * True when objects removed from the field (a one-to-one or one-to-many relation with
	 * orphanRemoval in the metadata the definition was built from) are deleted.
	 */
	public boolean isOrphanRemoval() {
		if (metadata == null) {
			return false;
		}
		// A OneToMany annotation decides alone; OneToOne is only looked at without it.
		Object oneToMany = metadata.getAnnotation(jakarta.persistence.OneToMany.class);
		if (oneToMany != null) {
			return ((jakarta.persistence.OneToMany) oneToMany).orphanRemoval();
		}
		Object oneToOne = metadata.getAnnotation(jakarta.persistence.OneToOne.class);
		return oneToOne != null && ((jakarta.persistence.OneToOne) oneToOne).orphanRemoval();
	}

	public boolean isEmbeddedType() {
		return (flags & 0x40) != 0;
	}

	public boolean isGeneratedValue() {
		return generator != null;
	}

	/**
	 * The get method name of a property: "is" + name for a boolean "is" getter, else "get" + name,
	 * with the first letter of the name in upper case.
	 */
	public String getGetterName() {
		// Flag 2 picks "is", e.g. name "active" gives "isActive", else "getActive".
		return ((flags & 2) != 0 ? "is" : "get") + capitalizedName();
	}

	public String getSetterName() {
		return "set" + capitalizedName();
	}

	String capitalizedName() {
		// An empty name throws here.
		return Character.toUpperCase(name.charAt(0)) + name.substring(1);
	}

	/**
	 * Renames the field by the old-name to new-name map, and the class names in its type by the
	 * schema configuration.
	 * @return true if modified.
	 */
	public boolean applyRenames(XmlNode xml, ObjectHashMap renames) {
		boolean modified = false;
		// Looked up by the current name; no entry, or the same name, leaves it as is.
		String newName = (String) renames.get(name);
		if (newName != null && !newName.equals(name)) {
			name = newName;
			modified = true;
		}
		TypeRef newTypeRef = typeRef.resolve(xml);
		// resolve returns the same instance when nothing changes, so identity tells a change.
		if (newTypeRef != typeRef) {
			typeRef = newTypeRef;
			modified = true;
		}
		String typeName = getTypeName();
		if (typeName != null) {
			String newTypeName = TypeRef.resolveName(xml, typeName);
			if (!newTypeName.equals(typeName)) {
				// Columns are not null here, because getTypeName returned a name; the array is
				// changed in place.
				columns[0] = newTypeName;
				modified = true;
			}
		}
		return modified;
	}

	// =========================================================================
	// Serialization

	@Override
	public void write(ByteWriter writer, boolean full) {
		// The leading 0 byte is skipped by read; the order of the writes must match read field for
		// field.
		writer.writeByte(0);
		writer.writeString(name);
		typeRef.writeTo(writer);
		writer.writeByte(mode);
		writer.writeInt(flags);
		writer.writeStrings(columns);
		writer.writeBoolean(generator != null);
		if (generator != null) {
			generator.write(writer);
		}
	}

	static FieldDef read(ByteReader reader) {
		// The byte written as 0 by write.
		reader.skip(1);
		String name = reader.readString();
		TypeRef typeRef = TypeRef.read(reader);
		// The kind is stored in one byte; the kinds 1 to 6 fit.
		int mode = reader.readByte();
		int flags = reader.readInt();
		String[] columns = reader.readStrings();
		GeneratedValue generator = reader.readBoolean() ? GeneratedValue.read(reader) : null;
		// No columns are written as an empty array.
		return new FieldDef(name, typeRef, mode, flags, (columns.length != 0) ? columns : null, generator);
	}

	public static FieldDef[] readArray(ByteReader reader) {
		// A count of 0 gives the shared EMPTY, not a new array.
		int length = reader.readInt();
		if (length == 0) {
			return EMPTY;
		}
		FieldDef[] fields = new FieldDef[length];
		for (int i = 0; i < length; i++) {
			fields[i] = read(reader);
		}
		return fields;
	}

	// =========================================================================
	// Logging

	@Override
	public DescNode describe() {
		DescNode node = new DescNode("Field", name);
		node.add("Name", name);
		node.add("Type", typeRef.getTypeName());
		node.add("Kind", Integer.valueOf(mode));
		node.add("Flags", "0x" + Integer.toHexString(flags));
		if (columns != null) {
			node.add(ExplainNodeFactory.stringArrayNode("Columns", columns));
		}
		if (generator != null) {
			node.add(generator.describe());
		}
		return node;
	}

	@Override
	public LogNode toLogNode() {
		LogNode node = new LogNode("field");
		node.addAttribute("name", name);
		node.addAttribute("type", typeRef.getTypeName());
		node.addAttribute("kind", mode);
		node.addAttribute("flags", "0x" + Integer.toHexString(flags));
		if (columns != null) {
			node.addAttribute("columns", new ObjectList(columns));
		}
		if (generator != null) {
			node.appendChild(generator.toLogNode());
		}
		return node;
	}

	/**
	 * The orm.xml element of the field: id, version, one-to-many (inverse, with mapped-by),
	 * transient (transactional and not persistent) or basic.
	 */
	public XmlNode toXmlField() {
		String tag;
		// Content (3) and any unknown kind become basic; transactional and not persistent both
		// become transient.
		switch (mode) {
			case 1: tag = "id"; break;
			case 2: tag = "version"; break;
			case 4: tag = "one-to-many"; break;
			case 5:
			case 6: tag = "transient"; break;
			default: tag = "basic"; break;
		}
		XmlNode xml = new XmlNode(tag);
		xml.setAttribute("name", name);
		// mapped-by only for an inverse field whose other side is known.
		if (mode == 4 && getInverseName() != null) {
			xml.setAttribute("mapped-by", getInverseName());
		}
		return xml;
	}
}
