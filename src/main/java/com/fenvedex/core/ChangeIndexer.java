package com.fenvedex.core;

/**
 * The indexer of one change set of entity records: before the set is applied, it reads the
 * record each change replaces or removes (in the state the set applies to) and the record it
 * writes, and gives the index entries that the object leaves and gains (an entry that stays the
 * same is not touched) as removals and inserts of the index trees.
 * <p>
 * The records are read by an {@link IndexEntry} of the type, whose readers (one per index of the
 * type, inherited indexes first) hand over the entry of the object.
 */
final class ChangeIndexer implements Indexer {

	final MetamodelStore store;
	final TypeManager types;

	/** The changes of each index tree, by tree id. */
	final IntObjectMap tables = new IntObjectMap(8, 0.5f);
	/** The record readers by entity type id. */
	final IntObjectMap scans = new IntObjectMap(8, 0.5f);

	/** The entries of the record being read, by index position. */
	Value[] current;
	/** The changes given by getChanges, closed by release. */
	ChangeSet given;

	ChangeIndexer(MetamodelStore store, TypeManager types) {
		this.store = store;
		this.types = types;
	}

	/**
	 * The indexed entity type of a tree, or null.
	 */
	EntityType indexedType(int treeId) {
		// Tree ids of zero or below are never looked up and give null.
		Object type = (treeId > 0) ? types.getTypeIdMap().get(treeId) : null;
		if (type == null && treeId > 0) {
			// a type stored since the types were read (by another session of a served file)
			types.buildTypes(false, null, null, null);
			type = types.getTypeIdMap().get(treeId);
		}
		if (!(type instanceof EntityType)) {
			return null;
		}
		EntityType et = (EntityType) type;
		et.initIndexes();
		// A type without indexes gives null, so collect skips its list.
		return (et.getIndexes().length > 0) ? et : null;
	}

	/**
	 * Collects the index changes of the set, reading the replaced records in the given state.
	 */
	void collect(ChangeSet changes, Snapshot before) {
		for (ValueList list : changes.getLists()) {
			EntityType type = indexedType(list.getTypeId());
			if (type == null) {
				continue;
			}
			IndexDescriptor2[] indexes = type.getIndexes();
			for (long i = 0, n = list.size(); i < n; i++) {
				ChangeOperation change = (ChangeOperation) list.valueAt(i);
				Value key = change.getOperand();
				Value found = store.find(before, list.getTypeId(), key);
				// Old entries exist only when the key was stored in the before state; a new key
				// has none to remove.
				Value[] old = (found instanceof KeyDataValue) ? read(type, key, ((KeyDataValue) found).getData()) : null;
				// A removal (code 4) gains no entries, even if it carries bytes.
				byte[] data = (change.getCode() != 4 && change instanceof ChangeRecord) ? ((ChangeRecord) change).getData() : null;
				Value[] now = (data != null) ? read(type, key, data) : null;
				for (int j = 0; j < indexes.length; j++) {
					Value o = (old != null) ? old[j] : null;
					Value e = (now != null) ? now[j] : null;
					// An entry equal by compareTo is skipped, so it is neither removed nor
					// inserted again.
					if (o != null && e != null && o.compareTo(e) == 0) {
						continue;
					}
					// The old entry is merged as a removal before the new one is merged as an
					// insert into the same index tree.
					if (o != null) {
						table(indexes[j]).merge(new ChangeRecord(4, o, 0L, null), true, false);
					}
					if (e != null) {
						table(indexes[j]).merge(new ChangeRecord(1, e, 0L, null), true, false);
					}
				}
			}
		}
	}

	RefTable table(IndexDescriptor2 index) {
		RefTable table = (RefTable) tables.get(index.getIndexId());
		if (table == null) {
			table = new RefTable(store.getConfig(), true, "Index_");
			tables.put(index.getIndexId(), table);
		}
		return table;
	}

	/**
	 * The entries of a record in the indexes of its type (null where it gets none).
	 */
	Value[] read(EntityType type, Value key, byte[] data) {
		IndexEntry scan = (IndexEntry) scans.get(type.getId());
		if (scan == null) {
			scan = new IndexEntry(this, type, null);
			scans.put(type.getId(), scan);
		}
		// Clears the previous record's entries. The readers of openReader then fill current by
		// index position, and a position with no entry stays null.
		reset();
		current = new Value[type.getIndexes().length];
		scan.insertKey(key, data, 0, data.length);
		return current;
	}

	@Override
	public ChangeSet getChanges() {
		// Null rather than an empty set when no index changed.
		if (tables.isEmpty()) {
			return null;
		}
		int[] ids = new int[tables.size()];
		tables.getKeys(ids);
		ValueList[] lists = new ValueList[ids.length];
		for (int i = 0; i < ids.length; i++) {
			lists[i] = ((RefTable) tables.get(ids[i])).toValueList();
			// Each list carries its index tree id as its type id.
			lists[i].setTypeId(ids[i]);
		}
		// The tables are cleared once handed over; the lists now belong to given, which release
		// closes.
		tables.clear();
		given = new ChangeSet(lists);
		return given;
	}

	/** The index changes touch no tree definition. */
	@Override
	public boolean requiresUpdate(BTreeDefinition header) {
		return false;
	}

	@Override
	public void reset() {
		current = null;
	}

	@Override
	public void release() {
		// Copied before closing, then cleared, so only tables not yet taken by getChanges are
		// closed here.
		Object[] open = new Object[tables.size()];
		tables.copyValues(open);
		for (Object table : open) {
			((RefTable) table).close();
		}
		tables.clear();
		if (given != null) {
			given.close();
			given = null;
		}
	}

	/** The records are read before the update, not while its pages are written. */
	@Override
	public IndexEntry getEntry(int treeId) {
		return null;
	}

	@Override
	public IndexReader openReader(int typeId, final int position) {
		// The id must map to an EntityType, or the cast fails.
		EntityType type = (EntityType) types.getTypeIdMap().get(typeId);
		return new IndexReader(type, type.getIndexes()[position], null) {
			@Override
			void collect(Value entry) {
				// Writes into the indexer's current array, at this reader's index position.
				current[position] = entry;
			}
		};
	}
}
