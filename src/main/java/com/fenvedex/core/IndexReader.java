package com.fenvedex.core;

/**
 * Makes the entries of one index out of the field values of records and collects them as changes
 * of the index tree. The key of an entry pairs the index value (the value of the one indexed
 * field, or a ValueArray of the values of several fields in index order) with the reference of
 * the object (its type and key: the index of a type holds the objects of its subtypes too); an
 * entry holds no data.
 * <p>
 * Only fields of the record itself are read: an index on a path into an embedded value or a
 * container ("field.path", "field#element", ...) gets no entries here.
 */
class IndexReader {

	final IndexDescriptor2 index;
	final EntityType entityType;
	/** The collected entries, sorted by key. */
	final RefTable entries;

	IndexReader(EntityType entityType, IndexDescriptor2 index, RefTable entries) {
		this.entityType = entityType;
		this.index = index;
		this.entries = entries;
	}

	/**
	 * Adds the entry of an object, given the names and values of the fields of its record.
	 * A field the record does not hold (added to the class since the record was written) is null;
	 * a key member of the type takes its value from the object key.
	 */
	void add(String[] names, Value[] values, RefValue object) {
		String[] fieldNames = index.getFieldNames();
		Value[] keyValues = new Value[fieldNames.length];
		for (int i = 0; i < fieldNames.length; i++) {
			String name = fieldNames[i];
			// A path name drops the object from this index altogether: no entry is collected, even
			// if the other fields are plain.
			if (name.indexOf('.') >= 0 || name.indexOf('#') >= 0) {
				return;
			}
			keyValues[i] = fieldValue(name, names, values, object.getKey());
		}
		// One field keeps its plain value; two or more are wrapped in a ValueArray in the order of
		// getFieldNames.
		Value indexValue = (keyValues.length == 1) ? keyValues[0] : new ValueArray(keyValues);
		collect(new PairValue2(indexValue, object));
	}

	/**
	 * Takes the entry of an object: by default an insert into the index tree.
	 */
	void collect(Value entry) {
		entries.add(new ChangeRecord(1, entry, 0L, null));
	}

	/**
	 * Record fields are searched first, then the key members of the type; a name found in neither
	 * yields NullValue.
	 */
	Value fieldValue(String name, String[] names, Value[] values, Value key) {
		for (int i = 0; i < names.length; i++) {
			if (name.equals(names[i])) {
				return values[i];
			}
		}
		String[] keyNames = entityType.getMembers().getKeyMembers().getNames();
		for (int i = 0; i < keyNames.length; i++) {
			if (name.equals(keyNames[i])) {
				// A single key member is the object key itself; with several, element i of the key
				// array belongs to key member i, so both must keep the same order.
				return (keyNames.length == 1) ? key : ((ValueArray) key).getElements()[i];
			}
		}
		return NullValue.INSTANCE;
	}
}
