package com.fenvedex.core;

/**
 * The doctor's check of the tree pages that the scan meets. Per tree it counts the pages and the
 * leaf entries and finds the root page (the page of the highest level), into the doctor's B-tree
 * stats; it fills the doctor's header counters; it passes the records of entity objects to the
 * reference check; and, when a copy is made, it adds every entry with data (except those of the
 * system trees and of the index trees, which the copy does not take) to the doctor's result store
 * as (RefValue(tree, key), data).
 */
final class ObjectChecker {

	final Doctor doctor;
	final MetamodelStore storage;

	/** The level of the root page found so far, by tree id (Integer). */
	final IntObjectMap rootLevels = new IntObjectMap(101, 0.5f);
	/** The entity types, by type id (= the id of the tree of their objects). */
	IntObjectMap entityTrees;
	/** The index trees of the entity types, by tree id. */
	IntObjectMap indexTrees;
	/** The highest long key met in the trees of entity types. */
	long maxObjectId;

	/** Errors of single objects. */
	final ObjectList errors = new ObjectList(4);

	ObjectChecker(Doctor doctor) {
		this.doctor = doctor;
		this.storage = doctor.storage;
	}

	/**
	 * Collects the entity trees and the index trees of the types of the file, on first use.
	 */
	void initTrees() {
		if (entityTrees != null)
			return;
		entityTrees = new IntObjectMap(31, 0.5f);
		indexTrees = new IntObjectMap(31, 0.5f);
		for (EntityType type : storage.getTypeManager().getTypesWithFlags(3)) {
			entityTrees.put(type.getId(), type);
			for (IndexDescriptor2 ixd : type.getIndexes()) {
				indexTrees.put(ixd.getIndexId(), ixd);
				// an index tree with no page yet (no object of its type) still holds its id:
				doctor.lastIndexId = Math.max(doctor.lastIndexId, ixd.getIndexId());
			}
		}
	}

	void checkPage(Page pg) {
		initTrees();
		int treeId = pg.getIndexId();
		int level = pg.getLevel();
		doctor.lastTransactionId = Math.max(doctor.lastTransactionId, pg.getTransactionId());
		doctor.lastIndexId = Math.max(doctor.lastIndexId, treeId);
		// The slots of a tree's stats: [0] the root page id, [1] the page count, [2] the leaf
		// entry count.
		long[] stats = doctor.getBTreeStats(treeId);
		stats[1]++;
		Integer rootLevel = (Integer) rootLevels.get(treeId);
		// Pages may come in any order. A page replaces the root only when its level is strictly
		// higher, so on a tie the first page met at that level stays the root.
		if (rootLevel == null || level > rootLevel.intValue()) {
			stats[0] = pg.getPageId();
			rootLevels.put(treeId, Integer.valueOf(level));
		}
		if (!pg.isLeaf())
			return;
		int count = pg.getEntryCount();
		stats[2] += count;
		// Only trees with a positive id add to the object count. Their pages and entries are still
		// counted in the tree stats.
		if (treeId > 0)
			doctor.totalObjectCount += count;
		// The system trees are copied by copyDatabase (definitions, types) or not at all:
		if (Doctor.isSpecialPage(pg) || indexTrees.get(treeId) != null)
			return;
		EntityType type = (EntityType) entityTrees.get(treeId);
		ByteReader reader = new ByteReader(pg.getBytes());
		for (int i = 0; i < count; i++) {
			Value entry;
			try {
				pg.seekEntry(reader, i);
				entry = ValueUtil.readValue(reader);
			} catch (RuntimeException e) { // a damaged page: the entries after it are not read
				errors.add("Page #" + pg.getPageId() + " is unreadable from entry " + i + ": " + e.getMessage());
				break;
			}
			// An entry that is not a key-data pair holds no record to check or copy.
			if (!(entry instanceof KeyDataValue))
				continue;
			KeyDataValue kdv = (KeyDataValue) entry;
			// Entries of a tree that is not an entity type are still copied, but no references are
			// collected from them.
			if (type != null)
				checkObject(treeId, kdv);
			// The record goes in under MaxValue, so that it sorts after the rows of the broken
			// references of its object, which migrateObjects must meet first:
			if (doctor.resultStore != null)
				doctor.resultStore.add(new ValueArray(new Value[] { new RefValue(treeId, kdv.getKey()),
						new KeyDataValue(MaxValue.INSTANCE, kdv.getData()) }));
		}
	}

	/**
	 * Passes the references of an object record (its count, then its tagged values) to the
	 * reference check.
	 */
	void checkObject(int typeId, KeyDataValue kdv) {
		Value key = kdv.getKey();
		// Only long keys move the highest object id, and so the seed of the automatic ids.
		if (key instanceof LongValue)
			maxObjectId = Math.max(maxObjectId, key.longValue());
		try {
			ByteReader record = new ByteReader(kdv.getData());
			record.readVarInt(); // count
			doctor.refFixer.collectReferences(typeId, key, record);
		} catch (RuntimeException e) {
			errors.add("Object " + storage.describe(new RefValue(typeId, key)) + " is unreadable: " + e.getMessage());
		}
	}

	/**
	 * Sets the header counters that the scan does not meet: the last type id (of the type
	 * records), the last large value id (of tree -5) and the seed of the automatic ids, which
	 * must not be below an id in use.
	 */
	void completeCheck() {
		for (KeyDataValue entry : storage.getCatalog(0).getEntries())
			doctor.lastTypeId = Math.max(doctor.lastTypeId, entry.getKey().intValue());
		// The snapshot is released in the finally block even when a scan fails.
		Snapshot snap = storage.getSnapshot(-1L);
		try {
			ObjectList<Value> last = new ObjectList<>(1);
			// This scan reads at most one entry. When the tree is empty, the last large value id
			// keeps its value.
			storage.scan(snap, -5, null, true, 1, last);
			if (!last.isEmpty()) {
				Value entry = last.get(0);
				// An entry may come back as a bare key or as a key-data pair, and its key is used
				// either way.
				Value key = (entry instanceof KeyDataValue) ? ((KeyDataValue) entry).getKey() : entry;
				doctor.lastLargeValueId = key.intValue();
			}
			if (doctor.resultStore != null) { // the copy takes the large values under their ids
				ObjectList<Value> all = new ObjectList<>(16);
				storage.scan(snap, -5, null, false, Integer.MAX_VALUE, all);
				for (int i = 0, n = all.size(); i < n; i++) {
					KeyDataValue kdv = (KeyDataValue) all.get(i);
					doctor.resultStore.add(new ValueArray(new Value[] { new RefValue(-5, kdv.getKey()),
							new KeyDataValue(MaxValue.INSTANCE, storage.largeData(snap, kdv)) }));
				}
			}
		} finally {
			storage.releaseSnapshot(snap);
		}
		// The seed is never set below its stored header value or below the highest long key met.
		doctor.rootPageSeed = Math.max(doctor.root.getRootPage().getHeaderLong(22), maxObjectId);
	}

	/**
	 * Returns true if errors were found.
	 */
	boolean reportErrors() {
		return doctor.printErrors("Object Errors:", errors);
	}
}
