package com.fenvedex.core;

/**
 * Collects changes by type, each type in a sorted temporary table, and gives them back as one
 * change set: a list per type, in type id order, each tagged with its type id.
 */
public final class EntityVectorContext {

	final Config config;
	/** True when a change of a key replaces (or yields to) an earlier change of the same key. */
	final boolean uniqueKeys;
	/** The name prefix of the temporary files. */
	final String prefix;
	/** The tables, by type id. */
	IntObjectMap tables = new IntObjectMap(11, 0.5f);

	public EntityVectorContext(Config config, boolean uniqueKeys, String prefix) {
		this.config = config;
		this.uniqueKeys = uniqueKeys;
		this.prefix = prefix;
	}

	/**
	 * Adds a change of an entity of a type. With keepExisting, an earlier change of the same key
	 * is kept and this one dropped.
	 */
	public void add(int typeId, Value change, boolean keepExisting) {
		// Only this form applies uniqueKeys and keepExisting. The value form keeps equal values
		// side by side.
		tableOf(typeId).merge(change, uniqueKeys, keepExisting);
	}

	/**
	 * Adds a value (such as a key) of a type, kept beside any equal one.
	 */
	public void add(int typeId, Value value) {
		tableOf(typeId).add(value);
	}

	/**
	 * Adds the key of a reference under its type.
	 */
	public void add(RefValue ref) {
		add(ref.getType(), ref.getKey());
	}

	RefTable tableOf(int typeId) {
		RefTable table = (RefTable) tables.get(typeId);
		if (table == null) {
			// A table is created on the first change of its type.
			table = new RefTable(config, true, prefix);
			tables.put(typeId, table);
		}
		return table;
	}

	/**
	 * Returns the changes added so far, which the caller closes, and empties this context.
	 */
	public ChangeSet getChanges() {
		int[] typeIds = new int[tables.size()];
		tables.getKeys(typeIds);
		// getKeys returns the ids in map order, so they are sorted to give the change set its type
		// id order.
		java.util.Arrays.sort(typeIds);
		ValueList[] lists = new ValueList[typeIds.length];
		for (int i = 0; i < typeIds.length; i++) {
			lists[i] = ((RefTable) tables.get(typeIds[i])).toValueList();
			// Each list carries its type id, since the lists of the change set hold no other tie
			// to their type.
			lists[i].setTypeId(typeIds[i]);
		}
		// A fresh map, so the tables just handed out are owned by the caller alone, and further
		// adds start new tables.
		tables = new IntObjectMap(11, 0.5f);
		return new ChangeSet(lists);
	}

	/**
	 * Drops the changes not given back, with their temporary files.
	 */
	public void close() {
		// Hands the remaining tables to a change set and closes it at once, which drops their
		// temporary files and leaves the context empty.
		getChanges().close();
	}
}
