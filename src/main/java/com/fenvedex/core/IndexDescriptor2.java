package com.fenvedex.core;

import java.util.Arrays;

/**
 * An index of a persistent type as defined in its metadata: an optional name, the indexed field
 * paths (a field name, optionally followed by ".path" or "#element", "#key", "#value") and the
 * unique flag.
 * <p>
 * The database part (the index id and whether the index is active, i.e. built and maintained, so
 * that queries may use it) is written only in the full form. A new index is active.
 */
public final class IndexDescriptor2 extends SchemaDef implements IndexDescriptor {

	public static final IndexDescriptor2[] EMPTY = new IndexDescriptor2[0];

	final String name;
	final String[] fieldNames;
	final boolean unique;

	int indexId;
	boolean active = true;

	/** Position in the index list of the owner type (inherited indexes first), or -1. */
	int position = -1;

	public IndexDescriptor2(String name, String[] fieldNames, boolean unique) {
		this.name = name;
		this.fieldNames = fieldNames;
		this.unique = unique;
	}

	@Override
	public String getName() {
		return name;
	}

	public String[] getFieldNames() {
		return fieldNames;
	}

	public boolean isUnique() {
		return unique;
	}

	public int getIndexId() {
		return indexId;
	}

	/**
	 * True when the index is active (built and maintained), so that it can be used.
	 */
	public boolean isRequired() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	/**
	 * Not an entity scan: the entries are field values with the object key.
	 */
	@Override
	public boolean isEntityScan() {
		return false;
	}

	/**
	 * The slot of the index among the scans of a query variable of the owner type: 0 is the
	 * extent (the entity type), position + 1 the index.
	 */
	@Override
	public int getFieldIndex() {
		// Position 0, the first index, is slot 1. An index whose position is not set (-1) gives
		// slot 0.
		return position + 1;
	}

	/**
	 * The number of key components: one per indexed field.
	 */
	@Override
	public int getIdLength() {
		return fieldNames.length;
	}

	@Override
	public String describe(Class<?> type) {
		return "index " + ((type != null) ? type.getName() : "") + this;
	}

	/**
	 * Renames the fields of the paths by the given old-name to new-name map. Only the first part
	 * of a path (the field of the owner type) is looked up.
	 * @return true if a name was changed.
	 */
	public boolean applyRenames(ObjectHashMap renames) {
		boolean modified = false;
		for (int i = 0; i < fieldNames.length; i++) {
			String path = fieldNames[i];
			// For example, "address.city" ends the field at 7 and "tags#key" at 4. In "a#key.b"
			// the '#' ends it, since it comes first.
			int end = path.length();
			int dot = path.indexOf('.');
			int hash = path.indexOf('#');
			if (dot >= 0) end = dot;
			if (hash >= 0 && hash < end) end = hash;
			// Only the field part is replaced, so renaming address to addr gives "addr.city".
			String newName = (String) renames.get(path.substring(0, end));
			if (newName != null) {
				String newPath = newName + path.substring(end);
				// A rename to the same name is not counted as a change.
				if (!newPath.equals(path)) {
					// The array is changed in place, so every holder of it sees the new names.
					fieldNames[i] = newPath;
					modified = true;
				}
			}
		}
		return modified;
	}

	@Override
	public void write(ByteWriter writer, boolean full) {
		// A leading byte 0, which read skips without checking.
		writer.writeByte(0);
		writer.writeString(name);
		writer.writeStrings(fieldNames);
		writer.writeBoolean(unique);
		// Only the full form carries indexId and active. read always reads them, so it accepts
		// only the full form.
		if (full) {
			writer.writeInt(indexId);
			writer.writeBoolean(active);
		}
	}

	static IndexDescriptor2 read(ByteReader reader) {
		reader.skip(1);
		String name = reader.readString();
		String[] fieldNames = reader.readStrings();
		boolean unique = reader.readBoolean();
		IndexDescriptor2 index = new IndexDescriptor2(name, fieldNames, unique);
		index.indexId = reader.readInt();
		index.active = reader.readBoolean();
		// position stays -1 after a read.
		return index;
	}

	static IndexDescriptor2[] readArray(ByteReader reader) {
		int length = reader.readInt();
		if (length == 0) {
			// Zero indexes give the shared EMPTY array.
			return EMPTY;
		}
		IndexDescriptor2[] indexes = new IndexDescriptor2[length];
		for (int i = 0; i < length; i++) {
			indexes[i] = read(reader);
		}
		return indexes;
	}

	/**
	 * The field paths, e.g. "[name, address.city]".
	 */
	@Override
	public String toString() {
		return Arrays.toString(fieldNames);
	}

	@Override
	public DescNode describe() {
		// The title is the name, or the field list when there is no name.
		DescNode node = new DescNode("Index", (name != null) ? name : Arrays.toString(fieldNames));
		if (name != null) {
			node.add("Name", name);
		}
		node.add(ExplainNodeFactory.stringArrayNode("Fields", fieldNames));
		node.add("Unique", String.valueOf(unique));
		node.add("Index-Id", Integer.valueOf(indexId));
		node.add("Active", String.valueOf(active));
		return node;
	}

	@Override
	public LogNode toLogNode() {
		LogNode node = new LogNode("index");
		if (name != null) {
			node.addAttribute("name", name);
		}
		node.addAttribute("fields", new ObjectList(fieldNames));
		node.addAttribute("unique", unique);
		node.addAttribute("indexId", indexId);
		node.addAttribute("active", active);
		return node;
	}
}
