package com.fenvedex.core;

/**
 * A database file opened by this process: its pages, the snapshots of its committed states and
 * the definitions of its B-trees. Page 0 is the header page: int slots from the start of its data
 * (see Page), and after them the entries of tree 0, which holds the tree definitions.
 * <p>
 * Header slots (a long takes two): 0 page count, 1 page size, 2 last transaction id, 4 page
 * format, 8 total page count (long), 12 first page of the free page list (0: empty), 13 next
 * slot to allocate, 16 last type id, 18 last index id, 20 last large value id, 22 last value
 * reserved by the automatic id sequence (see readLongs), 24 total object count (all long), 26
 * and 28 the page and entry counts of tree 0, from 40 the slots that the trees and the sequences
 * of generated ids (readLongs) allocate.
 * <p>
 * A write transaction is a Storage (one at a time); readers use snapshots, and a snapshot keeps
 * the state it was taken in while later commits go on.
 */
public final class MetamodelStore implements DataFile, StorageEngine {

	// Header slots:
	static final int PAGE_COUNT_SLOT = 0;
	static final int PAGE_SIZE_SLOT = 1;
	/**
	 * Longs take two slots: the transaction id fills 2 and 3, so the page format starts at 4.
	 */
	static final int TRANSACTION_SLOT = 2;
	static final int PAGE_FORMAT_SLOT = 4;
	static final int TOTAL_PAGE_COUNT_SLOT = 8;
	/**
	 * 0 means an empty list, since page 0 is the header.
	 */
	static final int FREE_LIST_SLOT = 12;
	/**
	 * Starts at FIRST_TREE_SLOT (40) in a new file, because the slots below it are fixed fields.
	 */
	static final int NEXT_SLOT_SLOT = 13;
	static final int LAST_TYPE_SLOT = 16;
	static final int LAST_INDEX_SLOT = 18;
	static final int OBJECT_COUNT_SLOT = 24;
	static final int FIRST_TREE_SLOT = 40;

	/** The page size of a new file. */
	static final int DEFAULT_PAGE_SIZE = 4096;
	/** The page format of a new file. */
	static final int PAGE_FORMAT = 1;
	/** How many pages the page cache keeps. */
	static final int CACHE_PAGES = 1024;

	final Config config;
	final FilePath file;
	/** The mode the file was opened with (see the constructor). */
	final int openMode;
	final int pageSize;
	final int pageFormat;
	final int initialPageCount;
	final SnapshotCollection snapshots;

	/** The current metadata version. */
	StorageSnapshot metadata;
	/** The open write transaction, or null. */
	Storage writer;
	/** True when the open write transaction changed the tree definitions. */
	boolean modified;
	/** The transaction of the last change of the tree definitions or the type records (the schema). */
	long timestamp;

	/**
	 * Opens the database file at the path with a mode of FilePath.prepare (1 a new file, 2 an
	 * emptied file, 3 an existing file, other modes open or create), locked against other
	 * processes. An empty file becomes a new database: a header page and the system trees.
	 */
	public MetamodelStore(Config config, String path, int mode) {
		this.config = config;
		this.file = new FilePath(path);
		this.openMode = mode;
		try {
			// A failure while preparing still closes the file, so a failed open leaves no handle
			// behind.
			file.prepare(mode, true);
		} catch (RuntimeException e) {
			file.close();
			throw e;
		}
		try {
			// A zero-length file, whether new or emptied by mode 2, is made into a database.
			boolean created = (file.length() == 0);
			Page header;
			if (created) {
				// The header is written before the cache and the snapshots are built on it, so
				// page 0 is valid from the start.
				header = newHeader(DEFAULT_PAGE_SIZE, PAGE_FORMAT);
				header.write(file);
			} else {
				header = readHeader();
			}
			// The page size comes from the header, so an existing file keeps its own size rather
			// than DEFAULT_PAGE_SIZE.
			pageSize = header.getBytes().length;
			pageFormat = header.getHeaderInt(PAGE_FORMAT_SLOT);
			initialPageCount = header.getHeaderInt(PAGE_COUNT_SLOT);
			// The cache holds CACHE_PAGES pages of the file's size: 1024 × 4096 bytes (4 MiB) for
			// the default size.
			snapshots = new SnapshotCollection(this, new PageCache(file, pageSize, pageFormat, CACHE_PAGES));
			// Tree 0 is always in the map, so tree 0 can be scanned before load has read the other
			// definitions.
			IntObjectMap trees = new IntObjectMap(11, 0.5f);
			trees.put(0, BTreeDefinition.MAIN);
			metadata = new StorageSnapshot(this, null, null, trees);
			// The header state must be current before openStorage, which takes the current
			// snapshot as its base.
			snapshots.publish(new Snapshot(snapshots, header));
			if (created) {
				// A new file gets its system trees in a first transaction. The task is released
				// and the storage closed even when it fails.
				Storage storage = openStorage(-1L, null);
				try {
					BTreeUpdateTask task = new BTreeUpdateTask(storage);
					try {
						task.execute();
					} finally {
						task.release();
					}
					storage.commit();
				} finally {
					storage.close();
				}
			}
		} catch (RuntimeException e) {
			file.close();
			throw e;
		}
	}

	/**
	 * Returns the header page of a new file: one page, no transaction, tree 0 as an empty leaf
	 * whose entries start past the slots.
	 */
	static Page newHeader(int pageSize, int pageFormat) {
		Page header = new Page(pageSize, pageFormat);
		header.setPageId(0);
		header.clear();
		header.setTreeId(0);
		// With 4096-byte pages there are 512 slots, so the entries of tree 0 start 2048 bytes past
		// DATA_START.
		header.setEntryOffset(0, Page.DATA_START + 4 * slotCount(pageSize));
		header.setInt(PAGE_COUNT_SLOT, 1);
		header.setInt(PAGE_SIZE_SLOT, pageSize);
		header.setInt(PAGE_FORMAT_SLOT, pageFormat);
		header.setLong(TOTAL_PAGE_COUNT_SLOT, 1);
		// Slots are allocated from 40 on; the slots below it are fixed fields.
		header.setInt(NEXT_SLOT_SLOT, FIRST_TREE_SLOT);
		header.setInt(BTreeDefinition.MAIN.getPageSlot(), 1);
		return header;
	}

	/**
	 * Reads the header page; its size and format are in slots 1 and 4.
	 */
	Page readHeader() {
		// Only enough is read to reach slot 4: slots 0 to 4 are five ints, or DATA_START + 20
		// bytes. The size and format must be known before the page can be built.
		byte[] start = new byte[Page.DATA_START + 4 * (PAGE_FORMAT_SLOT + 1)];
		file.read(start, 0, start.length);
		int size = ByteReader.getInt(start, Page.DATA_START + 4 * PAGE_SIZE_SLOT);
		Page header = new Page(size, ByteReader.getInt(start, Page.DATA_START + 4 * PAGE_FORMAT_SLOT));
		// The whole page is then read at the size found.
		header.read(file);
		return header;
	}

	/**
	 * The number of int slots of the header page: they take half of it.
	 */
	static int slotCount(int pageSize) {
		// 4096 / 8 = 512 int slots of 4 bytes, which is 2048 bytes and half the page.
		return pageSize / 8;
	}

	int getSlotCount() {
		return slotCount(pageSize);
	}

	/**
	 * Reads the tree definitions of the current state from tree 0. The flag is false in every
	 * caller; the type catalog, which the type layer reads, is not read here.
	 */
	public void load(boolean withTypes) {
		Snapshot snap = getSnapshot(-1L);
		try {
			IntObjectMap trees = new IntObjectMap(11, 0.5f);
			trees.put(0, BTreeDefinition.MAIN);
			ObjectList<Value> entries = new ObjectList<>(16);
			// Integer.MAX_VALUE reads tree 0 whole.
			scan(snap, 0, null, false, Integer.MAX_VALUE, entries);
			for (int i = 0, n = entries.size(); i < n; i++) {
				Value entry = entries.get(i);
				// Only entries with data hold a definition; bare keys are skipped.
				if (entry instanceof KeyDataValue) {
					BTreeDefinition def = BTreeDefinition.read(new ByteReader(((KeyDataValue) entry).getData()));
					// The built-in definition of tree 0 is kept; a stored entry with id 0 does not
					// replace it.
					if (def.getId() != 0) {
						trees.put(def.getId(), def);
					}
				}
			}
			// The schema and root table of the current version are kept; only the trees are
			// replaced, under the lock that commit and getStorageSnapshot use.
			synchronized (this) {
				metadata = new StorageSnapshot(this, metadata.getSchema(), metadata.getRootTable(), trees);
			}
		} finally {
			releaseSnapshot(snap);
		}
	}

	//
	// Snapshots
	//

	@Override
	public Snapshot getSnapshot(long transactionId) {
		return snapshots.acquire(transactionId);
	}

	/**
	 * Returns the current snapshot, without taking it.
	 */
	public Snapshot getCurrentSnapshot() {
		return snapshots.getCurrent();
	}

	@Override
	public void releaseSnapshot(Snapshot snapshot) {
		// null is accepted, so callers such as Segment.drop may release a view that was never
		// made.
		if (snapshot == null) {
			return;
		}
		// Ordinary snapshots go back to the collection. Flushing ones (segment views, the before
		// state of indexerOf) count their own users.
		if (!snapshot.isFlushing()) {
			snapshots.release(snapshot);
		} else if (snapshot.releaseUser() == 0) {
			// the state of a segment (see Segment), no longer read nor current: the state it was
			// made on is given back (its pages are those of the storage of the segment, which a
			// later state of the segment goes on with)
			viewTrees.remove(snapshot);
			// The dirty pages are cleared before the state is given back.
			snapshot.clearDirtyPages();
			snapshot.release(this);
		}
	}

	@Override
	public MetamodelStore getEngine() {
		return this;
	}

	/**
	 * The transaction of the current state.
	 */
	public long getTransactionId() {
		return snapshots.getCurrent().getTransactionId();
	}

	/**
	 * The transaction that last changed the schema (0: none since the file was opened); the state
	 * of that transaction is current once it is seen here.
	 */
	public synchronized long getTimestamp() {
		return timestamp;
	}

	/**
	 * Notes that the open write transaction changes the tree definitions.
	 */
	public synchronized void markModified() {
		modified = true;
	}

	/**
	 * The store that keeps the metadata of this storage: this one.
	 */
	public MetamodelStore getMetadata() {
		return this;
	}

	/**
	 * The current metadata version.
	 */
	/**
	 * A quarter of the entry space of a page: a value of an object record that is larger goes to
	 * the tree of large values (-5), in as many pages as it needs, and the record refers to it
	 * (see SplitPageWorker.keptBytes).
	 */
	public int getSizeLimit() {
		// (4096 - DATA_START) / 4 is just under 1024 bytes for the default page size.
		return (pageSize - Page.DATA_START) / 4;
	}

	/**
	 * Synchronized because load and commit replace metadata under this lock.
	 */
	public synchronized StorageSnapshot getStorageSnapshot() {
		return metadata;
	}

	/**
	 * The tree definitions, by tree id.
	 */
	public BTreeDefinition[] getBTrees() {
		IntObjectMap trees = getStorageSnapshot().getTrees();
		BTreeDefinition[] defs = new BTreeDefinition[trees.size()];
		trees.copyValues(defs);
		java.util.Arrays.sort(defs);
		return defs;
	}

	//
	// Opening by the tools, the types and the type catalog of the file (the doctor)
	//

	/**
	 * Opens a database file as the constructor does (mode as in FilePath.prepare) with the
	 * factory of the query managers of its sessions.
	 */
	public static MetamodelStore open(Config config, QueryManagerFactory factory, String path, int mode) {
		MetamodelStore store = new MetamodelStore(config, path, mode);
		// The factory is set after the constructor, so the first transaction of a new file runs
		// with no factory.
		store.setQueryManagerFactory(factory);
		return store;
	}

	/** The type manager of the types of this file (see getTypeManager). */
	TypeManager typeManager;

	/**
	 * Returns the type manager of the types of this file: the one set by the factory of its
	 * sessions, or null while none is set; a file opened for direct access (StoreMode.DEFAULT,
	 * the doctor) has no sessions, and builds its own from the stored schema on first use.
	 */
	public synchronized TypeManager getTypeManager() {
		// Only a store whose factory is StoreMode.DEFAULT builds its own manager. Any other store
		// returns null until one is set.
		if (typeManager == null && queryManagerFactory == StoreMode.DEFAULT) {
			ClassLoader loader = TypeHelper.contextClassLoader();
			typeManager = new TypeManager(this, loader, new ClassScanner(config, null, loader),
					null, null, e -> e, false);
			// The manager built here counts as current for the schema as it stands, so
			// getCommittedTypes does not rebuild it at once.
			ownTimestamp = timestamp;
		}
		return typeManager;
	}

	public synchronized void setTypeManager(TypeManager typeManager) {
		this.typeManager = typeManager;
		// A typesTimestamp of -1 marks the manager as the factory's. Any stored copy is dropped,
		// and the manager counts as current until the next schema change.
		typesTimestamp = -1L;
		storedTypes = null;
		ownTimestamp = timestamp;
	}

	/** The schema timestamp that the type manager built by getCommittedTypes read; -1: none built. */
	long typesTimestamp = -1L;

	/**
	 * With a type manager of the factory (which reads again no type that another factory or a
	 * client changed, as long as the type count stays): the one built by getCommittedTypes from
	 * the stored schema once it changed, and the schema timestamp that the one in use read.
	 */
	TypeManager storedTypes;
	long ownTimestamp;

	/**
	 * Returns the type manager of a served file: the one set by the factory of its sessions (an
	 * embedded server), or else one built from the stored schema, built again once a commit has
	 * changed the schema since (types that clients committed), so that the queries and the
	 * indexes of the sessions see the types as committed.
	 */
	public TypeManager getCommittedTypes() {
		TypeManager old;
		TypeManager types;
		synchronized (this) {
			// own: the manager was set (or built by getTypeManager) rather than built here.
			// typesTimestamp >= 0 only for one built here.
			boolean own = typeManager != null && typesTimestamp < 0;
			old = own ? storedTypes : typeManager;
			// Up to date means, for own, that no schema change has come since ownTimestamp;
			// otherwise the built manager read the current timestamp. In both cases nothing is
			// built.
			if (own ? ownTimestamp == timestamp : old != null && typesTimestamp == timestamp) {
				return old != null ? old : typeManager;
			}
			// Read under the lock, so a schema commit after this point leads to another build on a
			// later call.
			long built = timestamp;
			// beside the factory's, no classes: the classes of the factory would change the stored types back
			ClassLoader loader = own ? ClassLoader.getPlatformClassLoader() : TypeHelper.contextClassLoader();
			types = new TypeManager(this, loader, new ClassScanner(config, null, loader),
					null, null, e -> e, false);
			// The factory's manager stays in typeManager, and the stored copy is kept apart in
			// storedTypes. Without one, the built manager takes its place.
			if (own) {
				storedTypes = types;
				ownTimestamp = built;
			} else {
				typeManager = types;
				typesTimestamp = built;
			}
		}
		if (old != null) { // its programs and results are of the former schema
			// Taken after the store lock is left, so the two locks are never held together here.
			synchronized (queryManagers) {
				queryManagers.remove(old);
			}
		}
		return types;
	}

	/** The type data handed to type managers by loadData, whose new types are not committed yet. */
	final ObjectList<TypeData> issuedTypeData = new ObjectList<>(4);

	/**
	 * Commits the schema of the types that the type managers of this file built since the last
	 * call (the types recorded in the type data that loadData handed them): their records (tree
	 * -1), and a tree for the records of each new entity type. Nothing is written when there is
	 * no new type.
	 */
	public void activate() {
		TypeData[] issued;
		// May build the manager of a DEFAULT store.
		TypeManager types = getTypeManager();
		// Taken under the lock of the type manager, so that no type session is adding to them:
		synchronized (types != null ? (Object) types : issuedTypeData) {
			synchronized (issuedTypeData) {
				issued = issuedTypeData.toArray(new TypeData[issuedTypeData.size()]);
				// Cleared at once, so data issued from now on belongs to the next call.
				issuedTypeData.clear();
			}
		}
		RefTable records = null;
		ObjectList<BTreeDefinition> trees = new ObjectList<>(4);
		IntObjectMap known = getStorageSnapshot().getTrees();
		// the last type id and the last index id given, kept in header slots 16 and 18 (longs)
		Page header = getCurrentSnapshot().getRootPage();
		// Both ids are only raised from the header values, never lowered.
		long lastType = header.getHeaderLong(LAST_TYPE_SLOT);
		long lastIndex = header.getHeaderLong(LAST_INDEX_SLOT);
		for (TypeData data : issued) {
			for (TypeData.Entry entry : data.getChanges()) {
				// Made on the first change, so that with no change nothing is committed (see
				// below).
				if (records == null) {
					records = new RefTable(config, true, "Types_");
				}
				lastType = Math.max(lastType, entry.getId());
				// With getKeyOrder true, a later record of the same type id replaces an earlier
				// one from another issued data.
				records.merge(new ChangeRecord(3, IntegerValue.of(entry.getId()), 0L, entry.getRecord()), getKeyOrder(), false);
				// A new entity type gets a tree whose id is its type id, unless the current trees
				// or this batch already have one.
				if (entry.getCategory() == TypeCategory.ENTITY && known.get(entry.getId()) == null) {
					boolean added = false;
					for (int i = 0, n = trees.size(); i < n; i++) {
						added |= trees.get(i).getId() == entry.getId();
					}
					if (!added) {
						// The name comes from the type manager when it knows the type, else it is
						// "type 12" for id 12.
						Object type = (types != null) ? types.getTypeIdMap().get(entry.getId()) : null;
						String name = (type instanceof com.fenvedex.spi.OType)
								? ((com.fenvedex.spi.OType) type).getName() : ("type " + entry.getId());
						trees.add(new BTreeDefinition(entry.getId(), name, 1, true, true, true));
					}
				}
				if (entry.getCategory() == TypeCategory.ENTITY) {
					// Index ids are tracked apart from type ids.
					lastIndex = Math.max(lastIndex, addIndexTrees(entry.getRecord(), known, trees));
				}
			}
		}
		if (records == null) {
			return;
		}
		ValueList list = records.toValueList();
		try {
			// Each long goes as two int slots, low half first: a lastType of 0x1_0000_0005 gives
			// slot 16 the value 5 and slot 17 the value 1.
			commitCatalog(list, false, trees.isEmpty() ? null : trees.toArray(new BTreeDefinition[trees.size()]),
					null, new int[] { LAST_TYPE_SLOT, (int) lastType, LAST_TYPE_SLOT + 1, (int) (lastType >>> 32),
							LAST_INDEX_SLOT, (int) lastIndex, LAST_INDEX_SLOT + 1, (int) (lastIndex >>> 32) },
					getTransactionId(), false);
		} finally {
			// The list is closed even when the commit fails.
			list.close();
		}
	}

	/**
	 * Adds a tree for each index of an entity type that has none yet, given the schema record of
	 * the type (read as EntityType.readType reads it): an index tree holds pairs of an index value
	 * and an object reference (see IndexReader). Returns the highest index id of the type (0: none).
	 */
	static int addIndexTrees(byte[] record, IntObjectMap known, ObjectList<BTreeDefinition> trees) {
		ByteReader reader = new ByteReader(record);
		reader.readInt(); // category
		// The fields before the type definition are skipped in the order the record holds them. A
		// change of that layout must be made here too.
		reader.skip(1);
		reader.readLong();
		reader.readInt();
		reader.readInt();
		reader.skip(3);
		reader.readInt();
		reader.readInts();
		TypeDefinition type = new TypeDefinition(reader);
		int last = 0;
		for (IndexDescriptor2 index : type.getIndexes()) {
			last = Math.max(last, index.getIndexId());
			// Ids of 0 or less are not trees, and a known tree or one already added in this batch
			// is not added again.
			boolean added = index.getIndexId() <= 0 || known.get(index.getIndexId()) != null;
			for (int i = 0, n = trees.size(); i < n; i++) {
				added |= trees.get(i).getId() == index.getIndexId();
			}
			if (!added) {
				// The tree is named by the type name followed by the index's string form.
				trees.add(new BTreeDefinition(index.getIndexId(), type.getName() + index, 1, index.isUnique(), true, true));
			}
		}
		// The result includes indexes that already had a tree, so the last index id covers them.
		return last;
	}

	/**
	 * Returns the type records of the current state (tree -1) with the transaction that they
	 * were read in as their revision; knownCount is as in loadData and is not used here, as the
	 * catalog is read whole.
	 */
	public TypeCatalog getCatalog(int knownCount) {
		Snapshot snap = getSnapshot(-1L);
		try {
			ObjectList<Value> found = new ObjectList<>(16);
			scan(snap, -1, null, false, Integer.MAX_VALUE, found);
			ObjectList<KeyDataValue> entries = new ObjectList<>(found.size() + 1);
			for (int i = 0, n = found.size(); i < n; i++) {
				// Bare keys are skipped; only entries with data are type records.
				if (found.get(i) instanceof KeyDataValue) {
					entries.add((KeyDataValue) found.get(i));
				}
			}
			// The revision is the transaction of the same snapshot the entries were read from.
			return new TypeCatalog(snap.getTransactionId(), entries.toArray(new KeyDataValue[entries.size()]));
		} finally {
			releaseSnapshot(snap);
		}
	}

	/**
	 * Commits the type catalog of a revision, with no changed records.
	 */
	public void writeCatalog(long revision, boolean calculated) {
		// With nothing to change this still runs a write transaction and sets a commit record for
		// the listeners.
		commitCatalog(null, calculated, null, null, null, revision, false);
	}

	/**
	 * Names an entity by its type and key, e.g. "com.x.Person#5"; a type id unknown to the type
	 * manager is shown as such.
	 */
	public String describe(RefValue ref) {
		TypeManager types = getTypeManager();
		Object type = (types != null) ? types.getTypeIdMap().get(ref.getType()) : null;
		String name = (type instanceof com.fenvedex.spi.OType)
				? ((com.fenvedex.spi.OType) type).getName() : ("type " + ref.getType());
		// A type id unknown to the manager shows as e.g. "type 7#5".
		return name + "#" + ref.getKey();
	}

	/** The last tenth of the pages reported by reportProgress (0: none yet). */
	int progress;

	/**
	 * Shows on the console how far a pass over the pages has come: a percentage at each tenth
	 * of the page count.
	 */
	public void reportProgress(int pageId) {
		// 10L keeps the product in long for page ids above about 214 million, and max(1, ...)
		// avoids dividing by 0. Page 450 of 1000 gives 4, printed as "40% ".
		int tenth = (int) (10L * pageId / Math.max(1, getTotalPageCount()));
		// Each tenth is printed at most once per pass; a jump from 1 to 4 prints only "40% ".
		if (tenth > progress) {
			progress = tenth;
			StringUtil.print(tenth + "0% ");
		}
	}

	/**
	 * Ends the progress line of reportProgress.
	 */
	public void endProgress() {
		if (progress > 0) {
			StringUtil.println("100%");
		}
		// Reset for the next pass; "100%" is printed only when a percentage was.
		progress = 0;
	}

	//
	// File
	//

	public FilePath getFile() {
		return file;
	}

	public String getStorageName() {
		return file.getPath();
	}

	public Config getConfig() {
		return config;
	}

	public LogChannel getLogger() {
		return config.getLogger("storage");
	}

	public int getPageSize() {
		return pageSize;
	}

	public int getPageFormat() {
		return pageFormat;
	}

	/**
	 * The page count when the file was opened.
	 */
	public int getInitialPageCount() {
		return initialPageCount;
	}

	/**
	 * The page count of the current state.
	 */
	public int getTotalPageCount() {
		return getCurrentSnapshot().getRootPage().getHeaderInt(PAGE_COUNT_SLOT);
	}

	/**
	 * The first page of the free page list of the current state (0: the list is empty).
	 */
	public int getFreeListRoot() {
		return getCurrentSnapshot().getRootPage().getHeaderInt(FREE_LIST_SLOT);
	}

	public synchronized boolean isOpen() {
		// The current snapshot is null once close has cleared the snapshots.
		return snapshots.getCurrent() != null;
	}

	/**
	 * Closes the file. A write transaction that is still open is dropped.
	 */
	public void close() {
		// The listeners are taken and cleared first, so a commit during close notifies none.
		// onClose runs before the writer is dropped and onClosed after the file is closed.
		WhereClause[] closing = closeListeners();
		for (WhereClause listener : closing) {
			listener.onClose();
		}
		synchronized (this) {
			if (writer != null) {
				// An open write transaction is dropped without commit.
				writer.close();
			}
			snapshots.clear();
		}
		file.close();
		for (WhereClause listener : closing) {
			listener.onClosed();
		}
	}

	//
	// Write transactions
	//

	/**
	 * Begins a write transaction on the current state, waiting while another one is open. The
	 * transaction id and the owner are those of the session that writes (-1 and null: none);
	 * the storage does not keep a session state apart from the current one.
	 */
	public synchronized Storage openStorage(long transactionId, SessionId owner) {
		boolean interrupted = false;
		// Waits in a loop until endStorage clears the writer and notifies, so a wakeup with a
		// writer still open waits again.
		while (writer != null) {
			try {
				wait();
			} catch (InterruptedException e) {
				// An interrupt does not end the wait; the flag is restored once the writer slot is
				// taken.
				interrupted = true;
			}
		}
		if (interrupted) {
			Thread.currentThread().interrupt();
		}
		// Reset for each transaction, so timestamp moves only when this one changes the schema.
		modified = false;
		// The base is the current snapshot; endStorage releases it.
		writer = new Storage(this, snapshots.acquire(-1L));
		return writer;
	}

	/**
	 * Writes the pages of a write transaction and makes its state the current one.
	 */
	void commit(Storage storage) {
		try {
			// Ids go up by one per commit. With a single writer the base is the current state.
			long transactionId = storage.base.getTransactionId() + 1;
			Page header = storage.getHeaderPage();
			int pageCount = header.getHeaderInt(PAGE_COUNT_SLOT);
			header.setLong(TRANSACTION_SLOT, transactionId);
			header.setLong(TOTAL_PAGE_COUNT_SLOT, pageCount);
			Page[] pages = storage.getDirtyPages();
			// Every dirty page is stamped with the new id before it is written.
			for (Page page : pages) {
				page.setTransactionId(transactionId);
			}
			// The file is grown first. The long cast keeps 600,000 pages × 4096 (about 2.4 GB)
			// from overflowing int.
			if (file.length() < (long) pageCount * pageSize) {
				file.setLength((long) pageCount * pageSize, false);
			}
			snapshots.getPageCache().write(pages, transactionId,
					snapshots.getOldestTransactionId(), storage.basePageCount);
			// Synced before the state is published, so no reader sees a state that is not on disk.
			file.sync();
			synchronized (this) {
				// Set before the snapshot is published. A reader of an older snapshot that sees
				// new definitions skips roots past its page count (scan, rootOf).
				metadata = storage.getSnapshot();
			}
			snapshots.publish(new Snapshot(snapshots, header));
			synchronized (this) {
				// Set after the publish, so a timestamp that is seen belongs to a current state.
				if (modified) {
					timestamp = transactionId;
				}
			}
			// Runs while this transaction still holds the writer slot; endStorage then clears
			// commitRecord, so it serves one commit only.
			if (commitRecord != null) {
				notifyListeners(commitRecord);
			}
		} finally {
			// In finally, so a failed write still frees the writer slot.
			endStorage(storage);
		}
	}

	/**
	 * Ends a write transaction, committed or not, so that the next one may begin.
	 */
	synchronized void endStorage(Storage storage) {
		// Only the open writer is ended; a second call, or a storage that is not the writer, does
		// nothing.
		if (writer == storage) {
			writer = null;
			commitRecord = null;
			modified = false;
			releaseSnapshot(storage.base);
			// Wakes the threads waiting in openStorage.
			notifyAll();
		}
	}

	/**
	 * Applies a change set to the trees in one transaction: the value changes of each list to the
	 * tree of its type, then the index changes that the indexer (if any) collects. With no indexer
	 * given, a store that has its types (the doctor's copy) collects them itself, as a commit does.
	 */
	public void applyChanges(Indexer indexer, ChangeSet changes, long transactionId) {
		Storage storage = openStorage(transactionId, null);
		try {
			// A given indexer is used as it is. One is built only when the types are known.
			if (indexer == null && getTypeManager() != null)
				indexer = indexerOf(storage, changes);
			BTreeUpdateTask task = new BTreeUpdateTask(storage, indexer, changes);
			try {
				task.execute();
			} finally {
				task.release();
			}
			storage.commit();
		} finally {
			storage.close();
		}
	}

	/**
	 * The indexer of a change set about to be applied in a transaction: the index changes of the
	 * records that it writes and removes, the replaced records read in the state of the
	 * transaction before the set; null when no list of the set is of an indexed type.
	 */
	Indexer indexerOf(Storage storage, ChangeSet cs) {
		TypeManager types = getTypeManager();
		// typesTimestamp >= 0 means the manager was built by getCommittedTypes from the stored
		// schema, and it is brought up to date the same way.
		if (types == null || typesTimestamp >= 0) {
			// a served file: the types are those of the stored schema, as for its queries
			types = getCommittedTypes();
		}
		ChangeIndexer indexer = new ChangeIndexer(this, types);
		boolean indexed = false;
		for (ValueList list : cs.getLists()) {
			// Every list is checked; a single indexed one is enough.
			indexed |= indexer.indexedType(list.getTypeId()) != null;
		}
		if (!indexed) {
			return null;
		}
		// Replaced records are read from this transaction's pages so far, so a set applied after
		// another in the same transaction sees that set's writes.
		Snapshot before = new Snapshot(snapshots, storage.base.getTransactionId(), true, 0L,
				storage.getDirtyPages(), storage.getHeaderPage());
		before.setPrevious(storage.base);
		// Registered so that treesOf gives this state the trees made in the transaction.
		viewTrees.put(before, storage.getSnapshot().getTrees());
		try {
			indexer.collect(cs, before);
		} catch (RuntimeException e) {
			// Released only on failure; on success the caller owns the indexer.
			indexer.release();
			throw e;
		} finally {
			// Released in both cases, which also removes its entry from viewTrees.
			releaseSnapshot(before);
		}
		return indexer;
	}

	/**
	 * Commits in one transaction: the type records (into tree -1), new tree definitions, the
	 * clearing of the target trees and the setting of header slots (pairs of slot and value).
	 * The catalog revision and the two flags belong to the type catalog, which is not written
	 * yet; the tree update does not use them.
	 */
	public void commitCatalog(ValueList types, boolean calculated, BTreeDefinition[] trees,
			int[] targetTrees, int[] slots, long revision, boolean reload) {
		Storage storage = openStorage(-1L, null);
		try {
			if (types != null) {
				// Type records always go to tree -1.
				types.setTypeId(-1);
				// With modified set, commit records this transaction as the schema timestamp, and
				// getCommittedTypes then builds again.
				markModified(); // the schema changes
			}
			BTreeUpdateTask task = new BTreeUpdateTask(storage, types, trees, targetTrees, slots);
			try {
				task.execute();
			} finally {
				task.release();
			}
			// Set only after the tree update succeeded and before the commit that sends it;
			// endStorage clears it.
			commitRecord = (out, records) -> {
				out.writeCommit(types, calculated, trees, targetTrees, slots, revision);
				records.add(out.toByteArray());
			};
			storage.commit();
		} finally {
			storage.close();
		}
	}

	/**
	 * Whether a change of a key replaces an earlier change of the same key when changes are
	 * collected: the trees of this store hold one entry per key, so it does.
	 */
	public boolean getKeyOrder() {
		return true;
	}

	//
	// Reading
	//

	/**
	 * Returns the large value of a logical id (tree -5) as the snapshot of the transaction sees
	 * it, or null if there is none.
	 */
	public Object getObject(long oid, long transactionId) {
		Snapshot snap = getSnapshot(transactionId);
		if (snap == null) {
			// A transaction whose snapshot is no longer kept has no state to read.
			throw new InternalException("No snapshot of transaction " + transactionId);
		}
		try {
			return readLargeValue(snap, oid);
		} finally {
			releaseSnapshot(snap);
		}
	}

	/**
	 * Returns the large value of a logical id as the current state has it, read with the given
	 * reader (whose resolver resolves the large values inside it), or null if there is none.
	 */
	public Value readLargeValue(long logical, ByteReader reader) {
		Snapshot snap = getSnapshot(-1L);
		try {
			Value entry = find(snap, -5, LongValue.of(logical));
			if (!(entry instanceof KeyDataValue)) {
				return null;
			}
			byte[] data = largeData(snap, (KeyDataValue) entry);
			reader.setBytes(data, 0, data.length);
			return ValueUtil.readValue(reader);
		} finally {
			releaseSnapshot(snap);
		}
	}

	Value readLargeValue(Snapshot snap, long logical) {
		Value entry = find(snap, -5, LongValue.of(logical));
		if (!(entry instanceof KeyDataValue)) {
			return null;
		}
		ByteReader reader = new ByteReader(largeData(snap, (KeyDataValue) entry));
		// The snapshot is set on the reader so nested large values are read in the same state.
		reader.setSnapshot(snap);
		return ValueUtil.readValue(reader);
	}

	/**
	 * The bytes of a large value, from the chain of pages that its entry in tree -5 names with
	 * their length (see SplitPageWorker.chain).
	 */
	byte[] largeData(Snapshot snap, KeyDataValue entry) {
		byte[] head = entry.getData();
		// The head holds the first page at offset 0 and the length at offset 4.
		byte[] data = new byte[ByteReader.getInt(head, 4)];
		for (int p = ByteReader.getInt(head, 0), pos = 0; pos < data.length;) {
			Page page = snap.findPage(p);
			// Each page gives up to page length minus DATA_START bytes. With 4000 such bytes,
			// 10,000 bytes take three pages: 4000, 4000 and 2000.
			int n = Math.min(data.length - pos, page.data.length - Page.DATA_START);
			System.arraycopy(page.data, Page.DATA_START, data, pos, n);
			pos += n;
			p = page.getLink();
			// Each page is released once copied; the link of the last page is not followed.
			page.release();
		}
		return data;
	}

	/**
	 * Looks up a key in the trees of the chain (the first that holds it), in the state that the
	 * context reads, and passes the entry found to the context.
	 */
	public void putValue(final KeyChain kc, final Value val, final WriteContext cns) {
		Snapshot snap = acquireFor(cns);
		try {
			for (KeyChain k = kc; k != null; k = k.getNext()) {
				// The first tree of the chain that holds the key wins; its entry is reported with
				// number 0.
				Value entry = find(snap, k.getValue(), val);
				if (entry != null) {
					report(0, entry, snap, cns);
					return;
				}
			}
		} finally {
			releaseSnapshot(snap);
		}
	}

	/**
	 * Looks up the keys of a change set, each list in the tree of its type, in the state that the
	 * context reads, and passes the entries found to the context, numbered by the position of
	 * their key in the change set. A value of a list is a key, or a change of one.
	 */
	public void removeValues(ChangeSet cs, WriteContext cns) {
		Snapshot snap = acquireFor(cns);
		try {
			int seqno = 0;
			for (ValueList list : cs.getLists()) {
				// seqno advances for keys that are not found too, so numbers stay the positions in
				// the change set.
				for (long i = 0, n = list.size(); i < n; i++, seqno++) {
					Value key = list.valueAt(i);
					if (key instanceof ChangeOperation) {
						key = ((ChangeOperation) key).getOperand();
					}
					Value entry = find(snap, list.getTypeId(), key);
					if (entry != null) {
						report(seqno, entry, snap, cns);
					}
				}
			}
		} finally {
			releaseSnapshot(snap);
		}
	}

	/**
	 * Passes to the context up to count entries of the trees of the chain, in key order (merged
	 * over the trees), from the given key on (null: from the first); descending goes down from
	 * the key.
	 */
	public void putValueAt(final KeyChain kc, final Value elValue, final boolean descending,
			final int elIndex, final WriteContext cns) {
		Snapshot snap = acquireFor(cns);
		try {
			ObjectList<Value> all = new ObjectList<>(16);
			int trees = 0;
			for (KeyChain k = kc; k != null; k = k.getNext()) {
				// Each tree adds up to elIndex entries. With two trees and elIndex 3, up to 6 are
				// gathered, and the first 3 in order are reported.
				scan(snap, k.getValue(), elValue, descending, elIndex, all);
				trees++;
			}
			Value[] entries = all.toArray(new Value[all.size()]);
			// A single tree already comes in order; only a merge is sorted.
			if (trees > 1) {
				java.util.Arrays.sort(entries, descending
						? (a, b) -> b.compareTo(a) : (a, b) -> a.compareTo(b));
			}
			// An elIndex of 0 or less reports nothing.
			for (int i = 0, n = Math.min(entries.length, elIndex); i < n; i++) {
				report(i, entries[i], snap, cns);
			}
		} finally {
			releaseSnapshot(snap);
		}
	}

	/**
	 * Takes the state that a context reads (see snapshotOf).
	 */
	Snapshot acquireFor(WriteContext cns) {
		return snapshotOf(cns.getTransactionId());
	}

	/**
	 * The tree definitions that a snapshot reads with: those of the current metadata, or, for the
	 * state of a segment, those of its flushed changes (a tree that they began has its root).
	 */
	IntObjectMap treesOf(Snapshot snap) {
		// A flushing snapshot with no registered trees reads with the current ones.
		IntObjectMap trees = snap.isFlushing() ? viewTrees.get(snap) : null;
		return (trees != null) ? trees : getStorageSnapshot().getTrees();
	}

	/**
	 * Passes an entry (a bare key, or a key with its data) to a context, with a reader of its data.
	 */
	void report(int seqno, Value entry, Snapshot snap, WriteContext cns) {
		ByteReader reader = cns.createReader();
		reader.setSnapshot(snap);
		if (entry instanceof KeyDataValue) {
			KeyDataValue kdv = (KeyDataValue) entry;
			byte[] data = kdv.getData();
			reader.setBytes(data, 0, data.length);
			cns.acceptValue(seqno, kdv.keyOrNull(), reader);
		} else {
			// A bare key gets an empty reader, so no bytes of an earlier entry are left in it.
			reader.setBytes(new byte[0], 0, 0);
			cns.acceptValue(seqno, entry, reader);
		}
	}

	/**
	 * Returns the entry of a key in a tree as the snapshot sees it (the bare key, or the key with
	 * its data), or null if the tree does not hold the key.
	 */
	Value find(Snapshot snap, int treeId, Value key) {
		ObjectList<Value> found = new ObjectList<>(1);
		// scan returns the first entry at or after the key, which is the next larger one when the
		// key is absent; hence the equality test.
		scan(snap, treeId, key, false, 1, found);
		if (found.isEmpty() || found.get(0).compareTo(key) != 0) {
			return null;
		}
		return found.get(0);
	}

	/**
	 * Adds to the list up to max entries of a tree as the snapshot sees it, in key order from the
	 * start key (null: from the first), or in reverse order from the start key down.
	 */
	void scan(Snapshot snap, int treeId, Value start, boolean descending, int max, ObjectList<Value> out) {
		BTreeDefinition def = (BTreeDefinition) treesOf(snap).get(treeId);
		if (def == null) {
			// The tree of a type is made with the first write of the type (activate): until then
			// the type has no entries. The system trees (0 and below) always exist.
			if (treeId > 0) {
				return;
			}
			throw Messages.BTREE_NOT_FOUND.create("BTree " + treeId + " is not found");
		}
		// A root past the pages of the snapshot is that of a tree made after it:
		int root = def.getRootPage();
		if (root >= 0 && root < snap.getRootPage().getHeaderInt(PAGE_COUNT_SLOT) && max > 0) {
			// The limit is the current size plus max, computed in long: 5 entries plus
			// Integer.MAX_VALUE would overflow int, so it is capped.
			scanPage(snap, root, start, descending, (int) Math.min(Integer.MAX_VALUE, (long) out.size() + max), out, new ByteReader());
		}
	}

	/**
	 * Scans the entries under one page; returns false once the list is full.
	 */
	boolean scanPage(Snapshot snap, int pno, Value start, boolean descending, int limit,
			ObjectList<Value> out, ByteReader reader) {
		Page page = snap.findPage(pno);
		try {
			int n = page.getEntryCount();
			// All keys of the page are read before the start is chosen. The reader is shared down
			// the recursion and sought again for each entry.
			Value[] keys = new Value[n];
			for (int i = 0; i < n; i++) {
				page.seekEntry(reader, i);
				keys[i] = ValueUtil.readValue(reader);
			}
			int step = descending ? -1 : 1;
			if (page.getLevel() > 0) {
				// Child i holds the keys from key i up to key i + 1:
				int first = descending ? n - 1 : 0;
				if (start != null) {
					// The start child is the last one whose key is at or below start, in both
					// directions: with keys 10, 20, 30 and start 25 it is child 1.
					first = 0;
					while (first + 1 < n && keys[first + 1].compareTo(start) <= 0) {
						first++;
					}
				}
				byte[] data = page.getBytes();
				for (int i = first; i >= 0 && i < n; i += step) {
					// The child page number is the last four bytes of entry i, just before where
					// entry i + 1 starts.
					int child = ByteReader.getInt(data, page.getEntryOffset(i + 1) - 4);
					// Only the first child gets the start; the children after it are read whole.
					if (!scanPage(snap, child, (i == first) ? start : null, descending, limit, out, reader)) {
						return false;
					}
				}
				return true;
			}
			int first = descending ? n - 1 : 0;
			if (start != null) {
				if (descending) {
					// Descending skips keys above start, ascending keys below it. The start itself
					// is included.
					while (first >= 0 && keys[first].compareTo(start) > 0) {
						first--;
					}
				} else {
					while (first < n && keys[first].compareTo(start) < 0) {
						first++;
					}
				}
			}
			for (int i = first; i >= 0 && i < n; i += step) {
				// Checked before each add, so a full list stops the recursion at once.
				if (out.size() >= limit) {
					return false;
				}
				out.add(keys[i]);
			}
			// Also false when the list is exactly full, so no further page is read.
			return out.size() < limit;
		} finally {
			page.release();
		}
	}

	//
	// StorageEngine: the operations of the sessions (appended; see StorageEngine)
	//

	/** Locks of the sessions on entities, by RefValue (type id and key). */
	final LockTable objectLocks = new LockTable();
	/** Locks of the sessions on root names. */
	final LockTable nameLocks = new LockTable();
	/** The flushed change sets not yet committed, by segment. */
	final java.util.HashMap<Long, Segment> segments = new java.util.HashMap<>();
	/** The tree definitions of the states of the segments (see treesOf), by state. */
	final java.util.Map<Snapshot, IntObjectMap> viewTrees =
			java.util.Collections.synchronizedMap(new java.util.IdentityHashMap<>());
	/**
	 * The first segment id: segment ids are above every transaction id, so that the positive id
	 * that a read gives names either a segment or a transaction.
	 */
	static final long FIRST_SEGMENT = 1L << 40;
	/** The last segment id given. */
	long lastSegment = FIRST_SEGMENT - 1;
	/** Creates the query managers; null: this store runs no queries. */
	QueryManagerFactory queryManagerFactory;
	/** The query managers, by type manager. */
	final java.util.IdentityHashMap<TypeManager, QueryManager> queryManagers = new java.util.IdentityHashMap<>();

	/**
	 * Sets the factory of the query managers that run the queries of the sessions.
	 */
	public void setQueryManagerFactory(QueryManagerFactory factory) {
		synchronized (queryManagers) {
			// Managers made by the former factory are dropped.
			queryManagerFactory = factory;
			queryManagers.clear();
		}
	}

	/**
	 * Returns the type records of the current state (tree -1, by type id), or null when there are
	 * no more than knownCount of them; 0 always returns them. A closed file (the metamodel storage
	 * that a factory reads before it connects) has none to give.
	 */
	public TypeData loadData(int knownCount) {
		if (!isOpen()) {
			return null;
		}
		Snapshot snap = getSnapshot(-1L);
		try {
			ObjectList<Value> found = new ObjectList<>(16);
			scan(snap, -1, null, false, Integer.MAX_VALUE, found);
			ObjectList<TypeData.Entry> entries = new ObjectList<>(found.size() + 1);
			for (int i = 0, n = found.size(); i < n; i++) {
				Value entry = found.get(i);
				if (entry instanceof KeyDataValue) {
					KeyDataValue kdv = (KeyDataValue) entry;
					// The key is the type id.
					entries.add(new TypeData.Entry(kdv.getKey().intValue(), kdv.getData()));
				}
			}
			// A knownCount of 0 or less always returns. With knownCount 3, three records give null
			// and four give the data.
			if (knownCount > 0 && entries.size() <= knownCount) {
				return null;
			}
			TypeData data = new TypeData(entries.toArray(new TypeData.Entry[entries.size()]));
			// Only data that is returned is recorded, for activate to commit the types added to
			// it.
			synchronized (issuedTypeData) {
				issuedTypeData.add(data);
			}
			return data;
		} finally {
			releaseSnapshot(snap);
		}
	}

	public DescNode describe() {
		DescNode node = new DescNode("Storage", getStorageName());
		node.add("Page size", pageSize);
		node.add("Page count", getTotalPageCount());
		node.add("Transaction", getTransactionId());
		return node;
	}

	/**
	 * The file is always opened for writing.
	 */
	public boolean isReadOnly() {
		return false;
	}

	public boolean isClosed() {
		return !isOpen();
	}

	/**
	 * True while changes are not committed: a write transaction is open or a session has flushed
	 * changes.
	 */
	public boolean isDirty() {
		// The segment lock and the store lock are taken one after the other, never nested.
		synchronized (segments) {
			if (!segments.isEmpty()) {
				return true;
			}
		}
		synchronized (this) {
			return writer != null;
		}
	}

	/**
	 * Returns the long counter of an index (a tree id) as the state of a transaction (0 or less:
	 * the current one) has it.
	 */
	public long readLong(int index, long transactionId) {
		// A segment id reads the segment's state; 0 or less reads the current one.
		Snapshot snap = snapshotOf(transactionId);
		try {
			return snap.readLong(index);
		} finally {
			releaseSnapshot(snap);
		}
	}

	/**
	 * Runs a query with the query manager of the type manager.
	 */
	public Object executeQuery(QueryRequest queryReq, TypeManager tm) {
		QueryManager manager;
		synchronized (queryManagers) {
			if (queryManagerFactory == null) {
				throw new UnsupportedOperationException("No query manager is set for " + getStorageName());
			}
			manager = queryManagers.get(tm);
			if (manager == null) {
				// Made on first use for each type manager (by identity), then run outside the
				// lock.
				manager = queryManagerFactory.createPlan(this, tm);
				queryManagers.put(tm, manager);
			}
		}
		return manager.executeQuery(queryReq, null);
	}

	/**
	 * Tells the query managers which trees a transaction changed, so that they drop what they
	 * cached of them.
	 */
	void markQueriesModified(long transactionId, ChangeSet cs) {
		QueryManager[] managers;
		synchronized (queryManagers) {
			// Copied under the lock, so markModified runs without holding it.
			managers = queryManagers.values().toArray(new QueryManager[queryManagers.size()]);
		}
		for (QueryManager manager : managers) {
			for (ValueList list : cs.getLists()) {
				manager.markModified(transactionId, list.getTypeId());
			}
		}
	}

	//
	// Flush and commit: a flush keeps the change set of a session under a segment id until the
	// commit, which writes the flushed sets and its own in one transaction. Other sessions do not
	// see flushed changes before the commit; the reads of the session, which give the segment as
	// their transaction id, see them (snapshotOf).
	//

	/**
	 * The change sets that a session flushed under one segment, and the state that its reads
	 * see: the sets applied, as a commit would apply them, in a write transaction that is never
	 * committed (its storage), and a flushing snapshot over the pages of that transaction (the
	 * view). A flush applies its set on the same storage, unless a commit made another state
	 * current since the storage began: then, as on a read, the sets are applied again on the
	 * current state.
	 */
	final class Segment {
		final ObjectList<ChangeSet> sets = new ObjectList<>(4);
		/** The transaction in which the sets are applied (closed: it holds no lock), or null. */
		Storage storage;
		/** The state of the sets (one user is the segment's), or null. */
		Snapshot view;

		/**
		 * Applies the sets from the given one on, and makes the view. A set that cannot be
		 * applied (a failure of the tree update, e.g. a duplicate key) fails it, and the storage
		 * and the view are dropped.
		 */
		synchronized void apply(int from) {
			// With no storage (the first flush, or after a drop) or after a commit, all sets are
			// applied again from set 0 on a new transaction over the current state.
			if (storage == null || storage.base.getTransactionId() != getTransactionId()) {
				drop();
				from = 0;
				// openStorage waits for any other writer, and this segment holds the slot until
				// the close below.
				storage = openStorage(-1L, null);
			}
			try {
				for (int i = from, n = sets.size(); i < n; i++) {
					applySet(storage, sets.get(i));
				}
				// A new view is made after every apply; the old one is released only after the new
				// one is registered.
				Snapshot made = new Snapshot(snapshots, storage.base.getTransactionId(), true, 0L,
						storage.getDirtyPages(), storage.getHeaderPage());
				made.setPrevious(storage.base);
				viewTrees.put(made, storage.getSnapshot().getTrees());
				releaseSnapshot(view);
				view = made;
			} catch (RuntimeException e) {
				// drop sets storage to null, so the finally does not close it again.
				drop();
				throw e;
			} finally {
				if (storage != null) {
					// Closed every time, so other writers may proceed between flushes. A later
					// flush goes on with this storage object while no commit came.
					storage.close(); // not committed: the file and the current state stay as they were
				}
			}
		}

		/**
		 * Takes the view, made again first when a commit came after it.
		 */
		synchronized Snapshot acquireView() {
			// Rebuilt from set 0 when a commit came after the view. The user added here is given
			// back by releaseSnapshot.
			if (view == null || view.getTransactionId() != getTransactionId()) {
				apply(0);
			}
			view.addUser();
			return view;
		}

		synchronized void drop() {
			if (storage != null) {
				storage.close();
				storage = null;
			}
			releaseSnapshot(view);
			view = null;
		}

		/** Drops the state and closes the sets. */
		void close() {
			drop();
			for (int i = 0, n = sets.size(); i < n; i++) {
				sets.get(i).close();
			}
		}
	}

	/**
	 * Applies a change set of a session (flushed or committed) to the trees of a write
	 * transaction, as both the commit and the state of a segment apply it.
	 */
	void applySet(Storage storage, ChangeSet cs) {
		// The indexer is built on the state before this set, so it sees the records the set
		// replaces.
		BTreeUpdateTask task = new BTreeUpdateTask(storage, indexerOf(storage, cs), cs);
		try {
			task.execute();
		} finally {
			task.release();
		}
	}

	/**
	 * Flushes a change set: keeps it (and closes it when the segment ends) under the segment of
	 * the session; a negative segment begins a new one. Returns the segment. The state that the
	 * reads of the segment see is made with it; if the set cannot be applied, it is not kept and
	 * the failure is thrown.
	 */
	public long allocate(SessionId sid, ChangeSet cs, long segment) {
		Segment seg;
		synchronized (segments) {
			if (segment < 0) {
				// The first id given is FIRST_SEGMENT (2^40 = 1,099,511,627,776), since
				// lastSegment starts one below it. Ids are never given twice.
				segment = ++lastSegment;
			}
			seg = segments.get(segment);
			if (seg == null) {
				seg = new Segment();
				segments.put(segment, seg);
			}
		}
		// The segment lock covers both the add and the apply, so two flushes of one segment apply
		// in order.
		synchronized (seg) {
			seg.sets.add(cs);
			try {
				// Only the new set is applied while the storage is on the current state; otherwise
				// apply rebuilds from set 0.
				seg.apply(seg.sets.size() - 1);
			} catch (RuntimeException e) {
				// The failed set is removed, and an emptied segment is forgotten, so its id then
				// reads the current state.
				seg.sets.remove(seg.sets.size() - 1);
				if (seg.sets.isEmpty()) {
					synchronized (segments) {
						segments.remove(segment);
					}
				}
				throw e;
			}
		}
		return segment;
	}

	/**
	 * Commits the change sets flushed under the segment (negative: none) and the given one, in
	 * that order, in one transaction, and then releases the root name locks of the session. The
	 * given change set stays open (its caller closes it); the flushed ones are closed.
	 */
	public void updateSegment(SessionId sid, ChangeSet cs, long segment) {
		Segment seg;
		synchronized (segments) {
			// Removed first, so reads under this id see the current state from now on
			// (snapshotOf).
			seg = segments.remove(segment);
		}
		ObjectList<ChangeSet> flushed = (seg != null) ? seg.sets : null;
		try {
			ObjectList<ChangeSet> sets = new ObjectList<>(4);
			if (flushed != null) {
				for (int i = 0, n = flushed.size(); i < n; i++) {
					sets.add(flushed.get(i));
				}
			}
			// A given set with no lists is left out. With nothing to write, no transaction runs,
			// but the name locks are still released.
			if (cs != null && cs.getLists().length > 0) {
				sets.add(cs);
			}
			if (!sets.isEmpty()) {
				// All sets are applied again on a new transaction; the segment's own storage is
				// dropped by seg.close.
				Storage storage = openStorage(-1L, sid);
				try {
					for (int i = 0, n = sets.size(); i < n; i++) {
						applySet(storage, sets.get(i));
					}
					final ObjectList<ChangeSet> flushedSets = flushed;
					// The record needs the session, the flushed sets and the segment so a replay
					// can rebuild the flushes and the commit.
					commitRecord = (out, records) -> recordCommit(out, records, sid, flushedSets, cs, segment);
					storage.commit();
				} finally {
					storage.close();
				}
				long transactionId = getTransactionId();
				for (int i = 0, n = sets.size(); i < n; i++) {
					markQueriesModified(transactionId, sets.get(i));
				}
			}
		} finally {
			if (seg != null) {
				// Closed only after the commit, because the record written during it still reads
				// the flushed sets.
				seg.close();
			}
		}
		// Reached only when the commit returned.
		nameLocks.releaseAll(sid);
	}

	/**
	 * Drops the change sets flushed under a segment. Read states take no hold on this store, so
	 * an id that is no segment frees nothing.
	 */
	public void freePage(long segment) {
		Segment seg;
		synchronized (segments) {
			seg = segments.remove(segment);
		}
		if (seg != null) {
			seg.close();
		}
	}

	/**
	 * The number of values flushed under a segment (0: none).
	 */
	public long lengthOf(long segment) {
		synchronized (segments) {
			Segment seg = segments.get(segment);
			ObjectList<ChangeSet> sets = (seg != null) ? seg.sets : null;
			long count = 0;
			if (sets != null) {
				for (int i = 0, n = sets.size(); i < n; i++) {
					for (ValueList list : sets.get(i).getLists()) {
						count += list.size();
					}
				}
			}
			return count;
		}
	}

	//
	// Locks
	//

	/**
	 * Locks an entity (type id and key) for a session: mode 4 shared, 5 (or more) exclusive, 7
	 * releases the locks of the session on it. Waits up to timeout milliseconds (0 or less: no
	 * wait) for another session's conflicting lock; throws LOCK_FAILED if the lock is not taken.
	 * The transaction id is not used.
	 */
	public void writeRange(SessionId sid, long transactionId, int typeId, Value key, int mode, int timeout) {
		Value lockKey = new RefValue(typeId, key);
		// Mode 7 is tested first; every other mode except 4 takes an exclusive lock.
		if (mode == 7) {
			objectLocks.unlock(sid, lockKey, false, false);
		} else if (!objectLocks.lock(sid, lockKey, mode != 4, timeout)) {
			throw Messages.LOCK_FAILED.create();
		}
	}

	/**
	 * Releases the locks of a mode (4 shared, 5 exclusive, other: both) that a session holds on
	 * the entities of a change set (each list the keys of a type, or changes of them): its only
	 * caller (ObjectContainer.releaseLocksOfMode) passes the mode of the locks that it releases.
	 */
	public void writeRange(SessionId sid, long transactionId, ChangeSet cs, int mode, int timeout) {
		for (ValueList list : cs.getLists()) {
			for (long i = 0, n = list.size(); i < n; i++) {
				Value key = list.valueAt(i);
				if (key instanceof ChangeOperation) {
					key = ((ChangeOperation) key).getOperand();
				}
				// Mode 5 sets the first flag and mode 4 the second. Any other mode passes neither,
				// as the single-key release (mode 7) does.
				objectLocks.unlock(sid, new RefValue(list.getTypeId(), key), mode == 5, mode == 4);
			}
		}
	}

	/**
	 * Locks a root name for a session, if the state of the transaction (0 or less: the current
	 * one) holds the name as the flag tells (true: it must, to remove the root; false: it must
	 * not, to add it) and no other session holds its lock. Returns false otherwise. The lock is
	 * exclusive either way, so that two sessions cannot add the same name; it ends with
	 * dropIndex, removeNames or the commit of the session.
	 */
	public boolean lockObject(SessionId sid, String name, long transactionId, boolean exists) {
		Snapshot snap = snapshotOf(transactionId);
		boolean found;
		try {
			// Root names are the keys of tree -2.
			found = find(snap, -2, StringValue.of(name)) != null;
		} finally {
			releaseSnapshot(snap);
		}
		// A failed name test takes no lock, and a held lock is not waited for (timeout 0).
		return found == exists && nameLocks.lock(sid, name, true, 0);
	}

	/**
	 * Releases the lock of a root name (a root added and removed again before the commit).
	 */
	public void dropIndex(String name) {
		nameLocks.release(name);
	}

	/**
	 * Releases the locks of root names that were written.
	 */
	public void removeNames(String... names) {
		for (String name : names) {
			nameLocks.release(name);
		}
	}

	//
	// The journal and the listeners of the commits
	//

	/** The listeners of the commits (the journal writer RQC, replica feeds RPT). */
	final ObjectList<WhereClause> listeners = new ObjectList<>(2);
	/** The journal writer, once start has begun a journal; else null. */
	RQC journal;
	/** Writes the records of the commit of the open write transaction (to the list), or null: none. */
	java.util.function.BiConsumer<RQW, ObjectList<byte[]>> commitRecord;
	/** The writer of the commit records (checksummed, with the transaction id). */
	RQW recordWriter;

	/**
	 * Starts what a store opened for sessions keeps beside the file: the journal of its commits
	 * (RQC), when the configuration asks for one (database/journal enabled). Once only.
	 */
	public void start() {
		synchronized (listeners) {
			// Under the listeners lock, so two calls make at most one journal.
			if (journal != null || !config.journalEnabled) {
				return;
			}
			journal = new RQC(this, config, queryManagerFactory, openMode);
			listeners.add(journal);
		}
	}

	/**
	 * Unregisters a listener of the commits (a replica feed that ended).
	 */
	public void removeListener(WhereClause listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	WhereClause[] closeListeners() {
		synchronized (listeners) {
			WhereClause[] all = listeners.toArray(new WhereClause[listeners.size()]);
			listeners.clear();
			// With no journal, countRows returns -1 from now on.
			journal = null;
			return all;
		}
	}

	/**
	 * Passes the records of a commit to the listeners (called while the transaction still holds
	 * the store, after its state became the current one, so that each record carries its
	 * transaction id and the listeners get the commits in order). A listener that fails (a
	 * replica that is gone) is dropped.
	 */
	void notifyListeners(java.util.function.BiConsumer<RQW, ObjectList<byte[]>> record) {
		WhereClause[] targets;
		synchronized (listeners) {
			// With no listener the record is never built.
			if (listeners.isEmpty()) {
				return;
			}
			targets = listeners.toArray(new WhereClause[listeners.size()]);
		}
		// Made once and reused. It runs only inside commit while the writer slot is held, so one
		// at a time.
		if (recordWriter == null) {
			recordWriter = new RQW(this);
		}
		ObjectList<byte[]> records = new ObjectList<>(2);
		record.accept(recordWriter, records);
		// Each record goes to every listener before the next one, which keeps the order for each
		// listener.
		for (int i = 0, n = records.size(); i < n; i++) {
			byte[] bytes = records.get(i);
			for (WhereClause listener : targets) {
				try {
					listener.onWrite(bytes, null);
				} catch (RuntimeException e) {
					config.getLogger("store.file").error(e);
					removeListener(listener);
				}
			}
		}
	}

	/**
	 * The records of a commit of change sets: each set flushed under the segment (as RQW.writeRemove,
	 * a flush) and then the commit with the last set (RQW.writeDelete), as a client writes them;
	 * replayed in this order (RequestHandler) they make one transaction again.
	 */
	static void recordCommit(RQW out, ObjectList<byte[]> records, SessionId sid, ObjectList<ChangeSet> flushed,
			ChangeSet cs, long segment) {
		if (flushed != null) {
			for (int i = 0, n = flushed.size(); i < n; i++) {
				out.writeRemove(sid, flushed.get(i), segment);
				records.add(out.toByteArray());
			}
		}
		// With no given set an empty one is written, so a commit record always ends the sequence.
		out.writeDelete(sid, cs != null ? cs : new ChangeSet(new ValueList[0]), segment);
		records.add(out.toByteArray());
	}

	//
	// Operations this store does not offer
	//

	/**
	 * This store runs no background commands: every name is unknown (null).
	 */
	public ThreadInfo getTable(String table, ObjectHashMap properties) {
		return null;
	}

	/**
	 * Registers a listener of the commits (a replica feed, RPT) and returns the transaction after
	 * which it receives them: no commit comes between the two. A store that keeps no journal
	 * cannot feed a replica (RPT would have nothing to catch up from): -1, and the listener is not
	 * registered.
	 */
	public long countRows(WhereClause listener) {
		if (journal == null) {
			return -1L;
		}
		// The listener is added while the writer slot is held, so the id returned is the last
		// commit before it. Closing without commit leaves the state as it was.
		Storage hold = openStorage(-1L, null); // holds the commits off
		try {
			synchronized (listeners) {
				listeners.add(listener);
			}
			return getTransactionId();
		} finally {
			hold.close();
		}
	}

	public TableCursor getTableCursor(String table, ObjectHashMap properties) {
		throw new UnsupportedOperationException("Table cursors belong to the query layer");
	}

	public void reset() {
		throw unknownOperation("reset");
	}

	public int getVersion() {
		throw unknownOperation("getVersion");
	}

	public PageInfo getPage(int n) {
		throw unknownOperation("getPage");
	}

	public void setFlag(long flg, boolean on) {
		throw unknownOperation("setFlag");
	}

	/** Taken while long header slots are read and advanced, so that no reservation overlaps another. */
	final Object slotLock = new Object();

	/**
	 * Reserves values of counters kept in long header slots (the sequences of generated ids): each
	 * slot is advanced by its count in one transaction, and the values before are returned, so
	 * that the values up to value + count are the caller's. Counts of 0 only read the slots.
	 * A slot of 0 asks for a new counter: a free slot pair is allocated and set to the count, and
	 * its index is returned in place of a value.
	 */
	public long[] readLongs(int[] slots, long[] counts) {
		synchronized (slotLock) {
			long[] values = new long[slots.length];
			// Four ints per slot: each slot of a pair with its half of the new value.
			int[] changes = new int[4 * slots.length];
			int n = 0;
			byte[] bytes = new byte[8];
			for (int i = 0; i < slots.length; i++) {
				// New counters are made first, each in a transaction of its own, and their slot
				// index stands as the value.
				if (slots[i] == 0) {
					values[i] = newCounter(counts[i]);
				}
			}
			Snapshot snap = getSnapshot(-1L);
			try {
				for (int i = 0; i < slots.length; i++) {
					if (slots[i] == 0) {
						continue;
					}
					// With slot 22 holding 40 and a count of 5, the caller gets 40 and the slot
					// then holds 45.
					values[i] = snap.getRootPage().getHeaderLong(slots[i]);
					// A count of 0 only reads, and with every count 0 no transaction is committed.
					if (counts[i] != 0) {
						// the new value as the two int slots that hold it:
						ByteWriter.putLong(bytes, 0, values[i] + counts[i]);
						changes[n++] = slots[i];
						changes[n++] = ByteReader.getInt(bytes, 0);
						changes[n++] = slots[i] + 1;
						changes[n++] = ByteReader.getInt(bytes, 4);
					}
				}
			} finally {
				releaseSnapshot(snap);
			}
			if (n > 0) {
				// The change list is cut to its used length. slotLock is held until this commit
				// ends, so no two calls read the same value.
				commitCatalog(null, false, null, null, java.util.Arrays.copyOf(changes, n), getTransactionId(), false);
			}
			return values;
		}
	}

	/**
	 * Allocates a long slot pair of the header for a new counter, set to value, in a transaction
	 * of its own (the commit record sets the slots, as readLongs does); returns its index.
	 */
	int newCounter(long value) {
		Storage storage = openStorage(-1L, null);
		try {
			// The storage allocates a slot pair; its value is set through releaseSlots with the
			// slot-value pairs.
			int slot = storage.allocateSlot(true);
			byte[] bytes = new byte[8];
			ByteWriter.putLong(bytes, 0, value);
			int[] slots = { slot, ByteReader.getInt(bytes, 0), slot + 1, ByteReader.getInt(bytes, 4) };
			storage.releaseSlots(slots);
			// The revision is the transaction before this commit.
			long revision = getTransactionId();
			commitRecord = (out, records) -> {
				out.writeCommit(null, false, null, null, slots, revision);
				records.add(out.toByteArray());
			};
			storage.commit();
			return slot;
		} finally {
			storage.close();
		}
	}

	public void setHandler(ObjectHashMap map) {
		throw unknownOperation("setHandler");
	}

	public void registerHandler(String req, ObjectHashMap map, ObjectList owner) {
		throw unknownOperation("registerHandler");
	}

	//
	// Query cursors, batch lookups and the statistics of the planner
	//

	/**
	 * Takes the state that a transaction reads: for a segment of flushed changes (an id that
	 * allocate gave) the current state with those changes applied, or the current state once the
	 * segment ended; for another positive id the snapshot of that transaction; otherwise the
	 * current state. Given back by releaseSnapshot.
	 */
	Snapshot snapshotOf(long transactionId) {
		if (transactionId >= FIRST_SEGMENT) {
			Segment seg;
			synchronized (segments) {
				seg = segments.get(transactionId);
			}
			// A segment that has ended reads the current state.
			return (seg != null) ? seg.acquireView() : getSnapshot(-1L);
		}
		Snapshot snap = getSnapshot(transactionId > 0 ? transactionId : -1L);
		if (snap == null) {
			// A transaction whose snapshot is no longer kept cannot be read.
			throw new InternalException("No snapshot of transaction " + transactionId);
		}
		return snap;
	}

	/**
	 * The root page of a tree in a snapshot, or -1 when the snapshot has no pages of the tree
	 * (no tree of that id, or a tree made after the snapshot).
	 */
	int rootOf(Snapshot snap, int treeId) {
		BTreeDefinition def = (BTreeDefinition) treesOf(snap).get(treeId);
		if (def == null) {
			return -1;
		}
		int root = def.getRootPage();
		return (root >= 0 && root < snap.getRootPage().getHeaderInt(PAGE_COUNT_SLOT)) ? root : -1;
	}

	/**
	 * Opens a cursor over the entries of the trees of the chain (merged in key order when there
	 * are several), in the range of the operand, as the condition's transaction sees them. Each
	 * hasMore passes the next entry in range that passes the operand's filter to the condition:
	 * an entry with data (an entity) by reportResult (tree id, key, reader at the data), any other
	 * (an index entry) by reportSecondary. close releases the pages and the snapshot.
	 */
	public BTreeIterator openCursor(IndexCondition condition, KeyChain trees, SetOperand range, boolean descending) {
		Snapshot snap = snapshotOf(condition.getTransactionId());
		ObjectList<TreeCursor> cursors = new ObjectList<>(4);
		try {
			for (KeyChain k = trees; k != null; k = k.getNext()) {
				int root = rootOf(snap, k.getValue());
				// Trees with no pages in this snapshot are left out.
				if (root >= 0) {
					cursors.add(new TreeCursor(snap, root, k.getValue(), range, descending, condition));
				}
			}
		} catch (RuntimeException e) {
			// On failure the cursors made so far and the snapshot are released. On success the
			// TreeScan owns them until close.
			for (int i = 0, n = cursors.size(); i < n; i++) {
				cursors.get(i).close();
			}
			releaseSnapshot(snap);
			throw e;
		}
		// With no tree at all the scan is empty, but its close still releases the snapshot.
		return new TreeScan(snap, cursors.toArray(new TreeCursor[cursors.size()]));
	}

	/**
	 * The number of entries of a tree as the transaction sees it.
	 */
	public long getEntryCount(int treeId, long transactionId) {
		Snapshot snap = snapshotOf(transactionId);
		try {
			return snap.readLong(treeId);
		} finally {
			releaseSnapshot(snap);
		}
	}

	/**
	 * The key histogram of a tree: the distinct counts of its keys by key length (1, 2, ...), or
	 * null when the tree keeps none.
	 */
	public int[] getKeyHistogram(int treeId, long transactionId) {
		Snapshot snap = snapshotOf(transactionId);
		try {
			return snap.readIntArray(treeId);
		} finally {
			releaseSnapshot(snap);
		}
	}

	/**
	 * The number of distinct keys of the first keyLength components in the current state of a
	 * tree: from its histogram, or, when it keeps none, the entry count (which bounds it).
	 */
	public int getDistinctCount(int treeId, int keyLength) {
		int[] histogram = getKeyHistogram(treeId, -1L);
		// A histogram count of 0 is taken as unknown. With {120, 900}, key length 2 gives 900 and
		// key length 3 falls back to the entry count.
		if (histogram != null && keyLength >= 1 && keyLength <= histogram.length && histogram[keyLength - 1] > 0) {
			return histogram[keyLength - 1];
		}
		// Clamped to at least 1 and at most Integer.MAX_VALUE, so an empty tree gives 1.
		return (int) Math.min(Integer.MAX_VALUE, Math.max(1L, getEntryCount(treeId, -1L)));
	}

	/**
	 * Looks up the keys of a change set, each list in the tree of its id, as the condition's
	 * transaction sees them, and passes what is found to the condition: an entity by reportResult
	 * (tree id, key, reader at its data), each index entry of the value by reportSecondaryValue
	 * (index value, object key). A key may be a PairValue of the key and a value passed along,
	 * which then goes first in the PairValue given as the key of reportResult.
	 */
	public void fetch(ChangeSet cs, IndexCondition iter) {
		Snapshot snap = snapshotOf(iter.getTransactionId());
		try {
			for (ValueList list : cs.getLists()) {
				for (long i = 0, n = list.size(); i < n; i++) {
					fetchKey(snap, list.getTypeId(), list.valueAt(i), iter);
				}
			}
		} finally {
			releaseSnapshot(snap);
		}
	}

	/**
	 * Looks up the keys of a list in the trees of the chain (each key in the first tree that
	 * holds it) and passes what is found to the iterator, as fetch does.
	 */
	public void runBatch(KeyChain trees, ValueList keys, IndexCondition iter) {
		Snapshot snap = snapshotOf(iter.getTransactionId());
		try {
			for (long i = 0, n = keys.size(); i < n; i++) {
				Value key = keys.valueAt(i);
				for (KeyChain k = trees; k != null; k = k.getNext()) {
					// The first tree with an entry for the key ends the chain for that key.
					if (fetchKey(snap, k.getValue(), key, iter)) {
						break;
					}
				}
			}
		} finally {
			releaseSnapshot(snap);
		}
	}

	/**
	 * Passes the entries of a key in a tree to the iterator; returns false when there are none.
	 */
	boolean fetchKey(Snapshot snap, int treeId, Value key, IndexCondition iter) {
		Value extra = null;
		// In a PairValue the key is first and the value passed along is second.
		if (key instanceof PairValue) {
			extra = ((PairValue) key).getSecond();
			key = ((PairValue) key).getFirst();
		}
		// rootOf also covers a missing system tree, for which scan would throw.
		if (rootOf(snap, treeId) < 0) {
			return false;
		}
		boolean found = false;
		ObjectList<Value> out = new ObjectList<>(16);
		Value start = key;
		Value last = null;
		while (true) {
			out.clear();
			// The entries are read 16 at a time. Each further scan starts at the last entry read,
			// which comes back and is skipped below.
			scan(snap, treeId, start, false, 16, out);
			for (int i = 0, n = out.size(); i < n; i++) {
				Value entry = out.get(i);
				if (last != null && entry.compareTo(last) <= 0) {
					continue;
				}
				last = entry;
				if (entry instanceof PairValue2) {
					PairValue2 pair = (PairValue2) entry;
					// Index entries of one index value come together; the first different value
					// ends them.
					if (pair.getKey().compareTo(key) != 0) {
						return found;
					}
					iter.reportSecondaryValue(pair.getKey(), pair.getValue());
				} else {
					if (entry.compareTo(key) != 0) {
						return found;
					}
					Value id = (entry instanceof KeyDataValue) ? ((KeyDataValue) entry).keyOrNull() : entry;
					byte[] data = (entry instanceof KeyDataValue) ? ((KeyDataValue) entry).getData() : new byte[0];
					ByteReader reader = iter.newReader();
					reader.setBytes(data, 0, data.length);
					reader.setSnapshot(snap);
					iter.reportResult(treeId, (extra != null) ? new PairValue(extra, id) : id, reader);
					// an entity key is held once
					return true;
				}
				found = true;
			}
			// Fewer than 16 means the tree ended. For 20 entries of one key the second scan
			// returns 5, and the first of them is skipped.
			if (out.size() < 16) {
				return found;
			}
			start = last;
		}
	}

	/**
	 * A scan of one tree for openCursor: it passes each entry it reaches to the condition, or,
	 * when deferred (a merge of several trees), when report is called.
	 */
	static final class TreeCursor extends AbstractIndexCursor {

		final int treeId;
		final IndexCondition receiver;
		final ByteReader dataReader;
		boolean deferred;

		TreeCursor(Snapshot snap, int root, int treeId, SetOperand range, boolean descending, IndexCondition condition) {
			super(snap, root, range, descending, condition, true);
			this.treeId = treeId;
			this.receiver = condition;
			// One reader per cursor is reused for every entry; its snapshot is set once.
			this.dataReader = condition.newReader();
			dataReader.setSnapshot(snap);
		}

		@Override
		void onAdvance() {
			// In a merge TreeScan sets deferred, and the entry is reported only when it comes
			// first.
			if (!deferred) {
				report();
			}
		}

		/**
		 * Passes the current entry to the condition.
		 */
		void report() {
			Value entry = currentValue;
			if (entry instanceof KeyDataValue) {
				KeyDataValue kdv = (KeyDataValue) entry;
				byte[] data = kdv.getData();
				dataReader.setBytes(data, 0, data.length);
				receiver.reportResult(treeId, kdv.keyOrNull(), dataReader);
			} else if (entry instanceof PairValue2) {
				receiver.reportSecondary(entry, reader, storeRef);
			} else {
				// A bare key gets an empty reader, so it does not carry the previous entry's
				// bytes.
				dataReader.setBytes(new byte[0], 0, 0);
				receiver.reportResult(treeId, entry, dataReader);
			}
		}

		/**
		 * An index entry is tested by its index value, an entity by its reference with its data.
		 */
		@Override
		protected boolean matches(Value key) {
			key = PairValue2.keyOf(key);
			if (key instanceof KeyDataValue) {
				KeyDataValue kdv = (KeyDataValue) key;
				// The entity key is given to the filter as a reference of tree id and key, since
				// the tree of a type has the type's id.
				key = new KeyDataValue(new RefValue(treeId, kdv.keyOrNull()), kdv.getData());
			}
			return filter.matches(treeId, key);
		}
	}

	/**
	 * The cursor that openCursor gives: one tree scan, or the merge in key order of the scans of
	 * several trees.
	 */
	final class TreeScan implements BTreeIterator {

		final Snapshot snap;
		final TreeCursor[] cursors;
		java.util.PriorityQueue<TreeCursor> queue;
		TreeCursor pending;
		boolean closed;

		TreeScan(Snapshot snap, TreeCursor[] cursors) {
			this.snap = snap;
			this.cursors = cursors;
		}

		@Override
		public boolean hasMore() {
			if (closed || cursors.length == 0) {
				return false;
			}
			// A single cursor reports on its own as it advances.
			if (cursors.length == 1) {
				return cursors[0].hasMore();
			}
			if (queue == null) {
				// Without a comparator the queue orders the cursors by their own compareTo, so the
				// least current entry comes first.
				queue = new java.util.PriorityQueue<>(cursors.length);
				for (TreeCursor c : cursors) {
					// Set before the first hasMore, so no entry is reported while the queue is
					// filled.
					c.deferred = true;
					if (c.hasMore()) {
						queue.add(c);
					}
				}
			} else if (pending != null && pending.hasMore()) {
				queue.add(pending);
			}
			pending = queue.poll();
			if (pending == null) {
				return false;
			}
			pending.report();
			return true;
		}

		@Override
		public void close() {
			// Closing twice releases the snapshot only once.
			if (!closed) {
				closed = true;
				for (TreeCursor c : cursors) {
					c.close();
				}
				releaseSnapshot(snap);
			}
		}
	}

	/**
	 * An operation of the storage interface that nothing in the build calls, whose meaning its
	 * callers do not show.
	 */
	static UnsupportedOperationException unknownOperation(String name) {
		return new UnsupportedOperationException(name + " is not supported by this store");
	}
}
