package com.fenvedex.core;

/**
 *  A task that applies value changes and tree definition changes to the storage
 *  B-trees.
 */
public final class BTreeUpdateTask extends Task {
	
	/**
	 * While this static flag is set, updateTrees() does not clear target trees.
	 */
	public static boolean EXECUTING = false;
	
	/** Storage that is updated. */
	final Storage storage;
	/** Scheduler that runs the root update tasks. */
	TreeScheduler treeCache;
	/** Indexer that is used to create index changes as a result of object updates. */ 
	final Indexer indexer;

	/** BTree definitions by tree id. */
	IntObjectMap trees;
	/** Ids of target trees that are cleared. */
	final int[] targetIds; 
	/** Tree definition change records. */
	RefTable treeRefs;
	/** Values to update. */
	final ValueList rootList;
	/** Updating data. */
	final ChangeSet changeSet;

	/** Large values change records. */ 
	RefTable largeRefs; 
	/** New large values by logical id. */
	LongObjectMap largeValues;
	
	/** Recorded update failures. */
	ObjectList failures;
	
	public BTreeUpdateTask(Storage storage) {
		// All constructors pass the same delay to the base Task.
		super(null, 50L);
		this.storage = storage;
		trees = storage.getSnapshot().getTrees();
		treeCache = storage.getContext().getTreeScheduler();
		
		// Not allowed in this ctor:
		indexer = null;
		targetIds = null;
		rootList = null;
		changeSet = null;

		// Add standard trees
		addTree(new BTreeDefinition(-1, "@types", 1, true, true, true));
		addTree(new BTreeDefinition(-2, "@roots", 1, true, false, true));
		addTree(createLogTree());
		addTree(new BTreeDefinition(-5, "@large", 1, true, true, true));
	}
	
	public static BTreeDefinition createLogTree() {
		return new BTreeDefinition(-51, "@log", 1, false, true, true);
	}
	
	public BTreeUpdateTask(
			Storage storage,
			ValueList rootList, 
			BTreeDefinition[] trees,
			int[] targetTrees,
			int[] freeSlots) {
		super(null, 50L);
		this.storage = storage;
		this.trees = storage.getSnapshot().getTrees();
		treeCache = storage.getContext().getTreeScheduler();

		// Not allowed in this ctor:
		indexer = null;
		if (freeSlots != null) {
			storage.releaseSlots(freeSlots);
		}
		
		IntObjectMap iom = this.storage.getSnapshot().getTrees();
		// The tree map is copied up front so added definitions never alter the map held by the
		// current snapshot.
		this.trees = new IntObjectMap(iom);
		this.targetIds = targetTrees;
		if (trees != null) {
			for (BTreeDefinition trd : trees) {
				addTree(trd);
			}
		}
		this.rootList = rootList;
		this.changeSet = null;
	}

	public BTreeUpdateTask(Storage storage, Indexer nix, ChangeSet cmc) {
		super(null, 50L);
		this.storage = storage;
		trees = storage.getSnapshot().getTrees();
		treeCache = storage.getContext().getTreeScheduler();

		// Not allowed in this ctor:
		indexer = nix;
		targetIds = null;
		rootList = null;
		
		changeSet = cmc;
	}
	 
	/**
	 *  Executes the task that updates all given trees, then the index trees,
	 *  the large values tree and finally the tree definitions if they changed.
	 */
	@Override
	public final void execute() {
		if (rootList != null) {
			updateTree(rootList);
		}
		if (changeSet != null) {
			ValueList arrUp[] = changeSet.getLists();
			for (ValueList ukp : arrUp) {
				updateTree(ukp);
			}
		}
		// Value updates must finish before index changes are read, since the indexer collects its
		// keys while those updates run.
		waitForSubtasks(1);
		
		// Add index keys (some of these may be index tree roots)
		if (indexer != null) {
			ChangeSet indexChanges = indexer.getChanges();
			if (indexChanges != null) {
				ValueList[] indexLists = indexChanges.getLists();
				for (ValueList list : indexLists) {
					if (list.size() > 0L) {
						updateTree(list);
					}
				}
				waitForSubtasks(1);
			}
		}
		
		// Update the large values tree.
		if (largeRefs != null || 
				(largeValues != null && !largeValues.isEmpty())) {
			if (largeRefs == null) {
				largeRefs = 
					new RefTable(storage.getContext(), true, "UpdateTask_Large1_");
			}
			if (largeValues != null) {
				LongObjectMap.LongEntry[] entries = 
					new LongObjectMap.LongEntry[largeValues.size()];
				largeValues.getEntries(entries);
				
				// Traverse values and create addition records:
				ExtByteWriter byw = new ExtByteWriter(256);
				for (LongObjectMap.LongEntry entry : entries) {
					byw.setPosition(0);
					((Value) entry.value).writeTo(byw);
					ChangeRecord record = new ChangeRecord(
							1, 
							new LongValue(entry.key),
							0L,
							byw.toByteArray());
					// Large values are re-serialized into one reusable buffer, so toByteArray()
					// takes a separate copy for each record.
					largeRefs.merge(record, storage.getStore().getKeyOrder(), false);
				}
			}
			ValueList uliChanges = largeRefs.toValueList();
			try {
				// Actual update
				uliChanges.setTypeId(-5);
				updateTree(uliChanges);
				waitForSubtasks(1);
			} finally {			
				uliChanges.close();
			}
		}
		
		// Write trees if they are changed
		StorageSnapshot sne = storage.getSnapshot();
		// A new snapshot is published only when tree definitions were changed or target trees must
		// be cleared; addTree() replaces the map reference, which makes the identity check detect
		// changes.
		if ((trees != sne.getTrees()) || (targetIds != null)) {
			updateTrees();
			storage.setSnapshot(
					new StorageSnapshot(storage.getStore(), sne.getSchema(), sne.getRootTable(), trees));
		}
		
		throwFailures();
	}

	@Override
	public void release() {
		if (treeRefs != null) {
			treeRefs.close();
		}
		if (indexer != null) {
			indexer.release();
		}
		if (largeRefs != null) {
			largeRefs.close();
		}
	}

	/**
	 *  Updates the list of values for the provided tree.
	 */
	void updateTree(ValueList rootList) {
		int treeId =  rootList.getTypeId();
		BTreeDefinition trDef = (BTreeDefinition) trees.get(treeId);
		if (trDef == null) {
			throw Messages.BTREE_NOT_FOUND.create("BTree " + treeId + " is not found");
		}
		
		// Fetch or create root page
		int rootPage = trDef.getRootPage();
		Storage storage = this.storage;
		Page ops;
		// A negative root page means the tree has never been stored; a root page and missing slots
		// are allocated and a copy of the definition is recorded instead of changing the shared
		// one.
		if (rootPage < 0) {
			BTreeDefinition trdUp = trDef.copy();
			if (trdUp.getPageSlot() < 0) {
				trdUp.setPageSlot(storage.allocateSlot(false));
			}
			if (trdUp.getObjectSlot() < 0) {
				trdUp.setObjectSlot(storage.allocateSlot(false));
			}
			ops = storage.newPage();
			ops.clear();
			ops.setTreeId(treeId);
			ops.markModified();
			trdUp.setRootPage(ops.getPageId());
			storage.getHeaderPage().setInt(
					trdUp.getPageSlot(),
					1);
			addTree(trdUp);
			trDef = trdUp;
		} else {
			ops = storage.loadPage(rootPage);
		}

		// Reject an update operation on a positive tree id
		if (treeId > 0) {
			Value prime = rootList.getFirstValue();
			if (prime != null && ((ChangeOperation) prime).getCode() == 3) {
				throw Messages.INVALID_TREE_UPDATE.create(
						trDef.getName(),
						((ChangeOperation) prime).getOperand().toString());
			}
		}
		
		// Update up to root level:
		RootUpdateTask urt = new RootUpdateTask(
				this, 
				storage,
				indexer,
				trDef,
				ops,
				rootList);
		treeCache.submit(urt);
	}

	/**
	 *  Clears the target trees and stores all tree definitions.
	 */
	void updateTrees() {
		// Clearing records are added before the definitions so that, within the same update, a
		// cleared tree is removed before its definition is rewritten.
		treeRefs = new RefTable(storage.getContext(), true, "UpdateTask_BTree_");

		// Clear target trees
		if (targetIds != null && !EXECUTING) {

			for (int targIn : targetIds) {
				BTreeDefinition trdUp = (BTreeDefinition) trees.get(targIn);
				treeRefs.add(new ChangeRecord(
						4, 
						new IntegerValue(targIn),
						0L,
						null));
				if (trdUp != null) {
					int intRoot = trdUp.getRootPage();
					if (intRoot > 0) {
						DeletePagesTask dps = new DeletePagesTask(
								this, 
								storage, 
								intRoot);
						dps.execute();
						trdUp = trdUp.copy();
						trdUp.setRootPage(-1);
						addTree(trdUp);
						storage.getHeaderPage().setInt(trdUp.getPageSlot(), 0);
						storage.getHeaderPage().setInt(trdUp.getObjectSlot(), 0);
					}
				}
			}
		}
		
		// Store all tree definitions:
		BTreeDefinition[] arrTrd = new BTreeDefinition[trees.size()];
		trees.copyValues(arrTrd);
		ExtByteWriter treeWriter = new ExtByteWriter(256);
		for (BTreeDefinition trd : arrTrd) {

			treeWriter.setPosition(0);
			trd.write(treeWriter);
			
			ChangeRecord definition = new ChangeRecord(
					3,
					IntegerValue.of(trd.getId()), 0L, treeWriter.getBuffer(), treeWriter.getLength());
			treeRefs.add(definition);
		}
		
		ValueList definitions = treeRefs.toValueList();
		// Tree id 0 is the tree that stores the tree definitions themselves.
		definitions.setTypeId(0);		
		try {
			updateTree(definitions);
			waitForSubtasks(1);
		} finally {
			definitions.close();
		}
	}

	/**
	 *  Adds a new tree definition, copying the shared tree map on first change.
	 */
	public final void addTree(BTreeDefinition trDef) {
		IntObjectMap iom = storage.getSnapshot().getTrees();
		if (trees == iom) {
			trees = new IntObjectMap(iom);
		}
		trees.put(trDef.getId(), trDef);
		((MetamodelStore) storage.getStore()).markModified();
	}
	
	/**
	 *  Adds a new large value to the table and returns a new logical id for it.
	 */
	public final long addLargeValue(Value val) {
		// Locking the storage keeps the header counter at offset 20 consistent when several
		// threads add large values.
		synchronized (storage) {

			// Get next free id
			Page ops = storage.getHeaderPage();
			// Logical ids start at counter plus one, so an id is never reused once the counter has
			// been advanced.
			long next = ops.getHeaderLong(20) + 1;
			
			// Store new entry
			ops.setLong(20, next);
			if (largeValues==null) {
				largeValues = new LongObjectMap(11, 0.5f);
			}
			largeValues.put(next, val);
			return next;
		}
	}

	/**
	 *  Records a large value as required, unless it is a new value of this task. 
	 */
	public final void requireLargeValue(long logical) {
		synchronized (storage) {

			// Nothing to do if it is a new value:
			if ((largeValues != null) &&
					(largeValues.getEntry(logical) != null)) {
				return;
			}
			
			if (largeRefs == null) {
				largeRefs =
						new RefTable(storage.getContext(), true, "UpdateTask_Large2_");
			}
			largeRefs.merge(
					new ChangeRecord(
							4, new LongValue(logical), 0L, null),
					storage.getStore().getKeyOrder(),
					true);
		}
	}
	
	/** Loads the value of a large reference. */
	public final void loadLargeValue(LargeRefValue lrv) {
		lrv.setValue(fetchValue(lrv.getLogicalId()));
	}
	
	/**
	 *  Adds a copy of an existing large value and returns its new logical id.
	 */
	public long getLargeValue(long logical) {
		return addLargeValue(fetchValue(logical));
	}

	/**
	 *  Fetches a large value from the new large values table or, if it is not there,
	 *  from the storage.
	 */
	Value fetchValue(long logical) {
		synchronized (storage) {
			Value vttl = null;
			if (largeValues != null) {
				vttl = (Value) largeValues.get(logical);
			}
			if (vttl == null) {
				vttl = ((MetamodelStore) storage.getStore()).readLargeValue(
						logical,
						storage.getReader());
			}
			// A logical id must resolve either to a pending value or to a stored one; otherwise
			// this is an internal error.
			InternalException.check(vttl != null);
			return vttl;
		}
	}
	
	void recordFailure(
			int treeId, Value value, long peer, long address) {
		if (failures == null) {
			failures = new ObjectList<>(4);
		}
		
		// Convert reference values to their low level form:
		if (value instanceof EntityRefValue) {
			value = ((EntityRefValue) value).toRefValue();
		}

		failures.add(new ValueArray(
				new Value[] {
						new IntegerValue(treeId),
						value, 
						new LongValue(peer),
						new LongValue(address)}));		
	}
	
	/**
	 *  If failures were recorded, they are all thrown now in one exception. 
	 */
	void throwFailures() {
		// All failures are collected during the run and reported together, after the trees and
		// snapshot have been updated.
		if (failures != null) {
			ValueArray[] arrFailures = 
					new ValueArray[failures.size()];
			failures.toArray(arrFailures);
			throw Messages.TREE_UPDATE_FAILURES.create().setDetails(
                    arrFailures);
		}
	}
	
}
