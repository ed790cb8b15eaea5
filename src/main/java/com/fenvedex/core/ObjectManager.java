package com.fenvedex.core;

import com.fenvedex.jpa.EMF;
import com.fenvedex.spi.DetachedTracker;
import com.fenvedex.spi.Tracker;

import jakarta.persistence.CacheStoreMode;

/**
 * Manages entity objects for one connection: persist, merge, delete, root names and the
 * transaction cycle. Public operations lock this instance, and close() first locks the factory.
 */
public class ObjectManager extends ObjectContainer implements Explorable {
	
	// ObjectManagerFactory:
	protected final ObjectManagerFactory factory;
	
	// Configuration:
	final boolean cascadeOnPersist;
	final boolean optimisticLocking;
	
	// Runtime options
	protected int mode;
	
	// State flags:
	protected boolean rollbackOnly;
	protected boolean closing;
	protected boolean closePending;
	protected boolean autoFlushDisabled;

	RefValue[] updatedRefs = RefValue.EMPTY;
	IndexHints pendingDeletes;

	protected static long idCounter;
	/**
	 * Pre-incremented, so the first instance gets id 1. The counter is read and updated without a
	 * lock.
	 */
	protected long instanceId = ++idCounter;

	boolean flushing;

	// Options of the session (from the factory):
	protected boolean readOnly;
	protected boolean jpaMode;
	protected boolean optimisticMode;
	/** Whether a detached instance is copied into the managed one on attach (JDO), or becomes it. */
	protected boolean copyOnAttach = true;
	/** Objects are written without the checks of the writer (validation). */
	protected boolean rawWrite;
	/** False if the storage cannot load stored instances (not open): a merge then registers the detached state. */
	final boolean storeBacked;
	/** The merged detached instances (with their managed instances and ids) that copyMergedStates copies. */
	final ObjectList<Object[]> mergedStates = new ObjectList<Object[]>(4);

	/** The segment of the changes flushed in the current transaction (-1: none). */
	protected long trackingPage = -1;

	/** The states of a clean and an unloaded entity in the current transaction mode. */
	protected EntityStateList currentCleanState;
	protected EntityStateList currentHollowState;

	/** Whether persist applies the state of the object (and of the cascade) at once, rather than at the next flush. */
	protected boolean immediateApply;

	/** Whether the state of an entity is saved before a delete changes it (for a rollback that restores values). */
	protected boolean trackOriginals;

	/** While set, failures to load the objects of an error report are not reported. */
	protected boolean silentMode;

	/** The lifecycle state changes of a commit or rollback run with the loading suspended. */
	boolean releasing;

	public ObjectManager(Config cfg, ObjectManagerFactory omf, StorageEngine sto, TypeManager tym) {
		super(cfg, omf, sto, tym, omf != null ? omf.getCacheConfig() : new DataCache(0));
		storeBacked = sto.isOpen();
		currentCleanState = stateTable.cleanState;
		currentHollowState = stateTable.hollowState;
		
		// Extract data from factory, if available:
		if (omf != null) {
			factory = omf;
			initFromFactory(omf);
			readOnly |= sto.isReadOnly();
			rollbackOnly = readOnly;
			// JPA reads and changes managed entities outside transactions (the changes are written
			// by the next commit), and its transactions are optimistic:
			if (factory instanceof EMF) jpaMode = optimisticMode = nontransactionalRead = nontransactionalWrite = true;
		} else {
			factory = null;
			errorHandler = new JpaException(context);
		}
		
		// Extract configuration:
		// JPA persist cascades at once to the cascade-PERSIST relationships:
		cascadeOnPersist = cfg.cascadeOnPersist || jpaMode;
		optimisticLocking = cfg.optimisticLocking;
		
		// An explicit jdoMode setting overrides the factory kind. Without it, a factory of JDO
		// managers (any but an EMF; the JDO factory PMF is not written) selects mode 0, and a
		// null factory selects mode 1.
		setMode(cfg.jdoMode == null ? factory != null && !jpaMode : cfg.jdoMode);
	}

	protected final void setMode(boolean pm) {
		mode = pm ? 0 : 1;
	}

	// Close:
	
	public final void close() {
		// The factory lock is taken before this instance's lock, so releaseObjectManager runs
		// under both locks in a fixed order.
		if (factory == null) {
			synchronized (this) {
				closeConnection();
			}
		} else {
			synchronized (factory) {
				synchronized (this) {
					closeConnection();
				}
			}
		}
	}

	void closeConnection() {

		try {

			// A close requested while another close is running is only recorded in closePending,
			// and nothing else happens.
			if (closing) {
				// Closing is in progress - defer the close request:
				closePending = true;
				return;
			}
			
			String doing = "close a connection";
			checkOpen(doing);
			// Only JDO-style handlers reject closing with an active transaction. Otherwise objects
			// stay held until the transaction ends.
			if (errorHandler instanceof JdoException) {
				checkInactive(doing);
			}
			
			if (!active) {
				super.releaseObjects();
			}

			// Release the tracking page:
			if (!closing) {
				releaseTracking();	
			}
			
			// Notify ObjectManagerFactory about the termination:
			if (factory != null) {
				factory.releaseObjectManager(this);
			}
			
			closed = true;

		} catch (RuntimeException e) {
			throw onDbError(e);
		}
	}

	public ObjectManagerFactory getFactory() {
		return factory;
	}

	// Helper methods:
	
	public final boolean hasChanges() {
		// A tracking page above zero means earlier flushes already wrote data that commit must
		// still finalize.
		return trackingPage > 0 || stateTable.hasChanges() || rootObjects != null && rootObjects.hasRoots();
	}
	
	// Transaction control:
	
	public final void setRollbackOnly() {
		// Ignored when no transaction is active, so the flag never carries into a later
		// transaction.
		if (isActive()) rollbackOnly = true;
	}
	
	public final boolean getRollbackOnly() {
		return rollbackOnly;
	}
	
	// Persistence management:
	
	public final Object persistObject(Object po, int op) {
		
		// Get entity's ID and type:
		EntityId id = persistEntity(po, stateTable.persistState, op);

		// Cascaded persist:
		if (!cascadeOnPersist || op == 3) {
			// With no cascade (or op 3), only the object itself gets its state applied. Otherwise
			// the cascade state is processed before it and then marked processed.
			copyMergedStates();
			if (immediateApply) { 
				id.applyState(null, false);
			}
		} else {
			EntityStateList q = stateTable.cascadeState;
			new CascadePersistVisitor(this, mode, q, op, false).cascade(po, id.getType());
			copyMergedStates();
			if (immediateApply) {
				EntityHelper.process(q, true, typeManager);
				id.applyState(null, false);
				q.setProcessed(true);
			}
		}
		
		return id.getObject();
	}
	
	public final EntityId persistEntity(Object so, EntityStateList eop, int op) {
		
		// Fail for persist attempt in a read-only mode:
		if (readOnly) throw Messages.readOnlyMode.create("persist an entity object");
		
		// Get entity's ID and type, if exists:
		EntityId id = getCheckedEntity(so);

		// Outside a transaction only detach is allowed:
		if (active || nontransactionalWrite) {
			// Nothing to check.
		} else if (op != 4) {
			throw Messages.NO_ACTIVE_TRANSACTION.create("persist an object").withFailedObject(this);
		} else if (id == null && createDetachedTracker(so, false) == null || id != null && !id.getState().isPersistent()) {
			throw newExceptionStateMismatch("detach a transient object", so);
		}
		
		// Handle already tracked objects:
		if (id != null) {
			EntityStateList eop2 = id.getState();
			// A deleted managed object counts as managed here unless op is 2 or 3. In that case it
			// falls through to the re-persist branch below.
			if (eop2.isManaged() && (!eop2.isDeleted() || op != 2 && op != 3)) {
				if (op == 4) {
					if (eop2 == currentCleanState || eop2.isDirty()) {
						// Nothing to detach.
					} else {
						// Load what the detached copy is to hold:
						reloadEntity(id);
					}
				} else if (op != 1 && eop2.isDeleted()) {
					throw id.createStateError("persist a deleted object");
				}
			} else if (eop.isManaged() || eop2.isDeleted()) {
				beforePersist(so, typeManager.getEntityType(so));
				// A stored entity whose removal is not written yet is managed again (its record kept):
				id.changeState(eop2.isDeleted() && eop2.isPending() && !eop2.isModified() ? stateTable.storedDirty : eop);
				afterPersist(so);
			}
			return id;
		}
		
		// Merge request should return non-null if the object was already instantiated:
		if (op == 1) {
			
			id = mergeEntity(so, op);
			if (id != null) return id;
		}

		// persist a transient object
		EntityType oce = typeManager.getEntityType(so);
		beforePersist(so, oce);
		if (!oce.isEntity()) {
			throw Messages.NOT_ENTITY_TYPE.create(so.getClass().getName()).withFailedObject(so);
		}
		id = new EntityId(this, oce);
		id.setObject(so);
		EntityCodec.attachObject(id);
		
		EntityMembers mmm = oce.getMembers();
		mmm.applyPersistGenerators(so);
		// The primary key is not known yet, so the id is flagged pending and is assigned at flush
		// or commit.
		if (mmm.hasCommitGenerators() || mmm.isAutoId()) {
			// The ID is assigned later:
			id.setIdPending(true);
		}
		
		// Set the state and register the object:
		id.changeState(eop);
		// New objects start at version 1. Deleting a new object resets it to 0.
		id.setVersion(1);
		setTracker(so, id);
		
		// Assign an ID that is available on persist:
		if (mmm.hasIdOnPersist()) {
			Value idv = mmm.toValue(so);
			id.setPrimaryKey(idv);
			EntityId prev = objectTable.putEntry(id);
			// The key collides with an object bound to the transaction, so this one must be
			// flushed to detect the conflict.
			if (prev != null && prev.isTransactionBound()) {
				id.markForFlush();
			}
		}
		
		afterPersist(so);

		return id;
	}

	EntityId mergeEntity(Object mo, int op) {
		
		// Fail for merge attempt in a read-only mode:
		if (readOnly) throw Messages.readOnlyMode.create("merge an entity object");
		
		// Look-up for the object in the ObjectSource:
		Tracker tracker = getTracker2(mo);
		// Return value null means "not merged here": the caller then persists the object as new.
		// An EmptyTracker or an unresolvable object gives null.
		if (tracker instanceof DetachedTracker) {
			// Detached object - merged below:
		} else if (tracker instanceof EmptyTracker) {
			return null;
		} else if (tracker instanceof EntityId) {
			// Already tracked object - return the EntityId:
			return (EntityId) tracker;
		} else {
			tracker = createDetachedTracker(mo, true);
			if (tracker == null) {
				return null;
			}
		}
		
		// Merge the changes
		Tracker dt = tracker;
		int tid = dt.getTypeId();
		EntityType type = (EntityType) typeManager.getTypeById(tid);
		Value idv = dt.getPrimaryKey();
		long v = dt.getVersion();
		boolean dirty = dt.isDirty();

		try {
			// Without a backing store, the detached state is registered directly. A clean copy
			// gets version v + 1, a dirty one keeps v.
			if (!storeBacked) {
				if (objectTable.findEntry(tid, idv, false) != null) {
					throw Messages.entityExists.create();
				}
				
				// Construct a new tracked instance:
				EntityId id = new EntityId(this, type);
				id.setObject(mo);	
				setTracker(mo, id);
				id.setPrimaryKey(idv);
				objectTable.putEntry(id);
				if (dirty) {
					id.changeState(stateTable.mergedState);
					id.setVersion(v);
				} else {
					id.changeState(stateTable.mergedState);
					id.setVersion(v + 1);
				}
				return id;
			} else {
				// Load the persistent instance
				LoadRequest lrq = new LoadRequest();
				lrq.typeId = tid;
				lrq.primaryKey = idv;
				// Read at once; a missing instance gives ENTITY_NOT_FOUND:
				lrq.byKey = true;
				lrq.fetchPlan = fetchPlan;
				// In optimistic mode fetchDepth is set to -1 for this load.
				if (optimisticMode) lrq.depth = -1;
				Object po = retrieve(lrq);
				// Copy field values from 'mo' to 'po'
				EntityId id = getCheckedEntity(po);
				unregister(mo);
				// The detached state is serialized and then read back into the loaded instance (by
				// copyMergedStates, after the cascade of the merge), so only dirty objects copy
				// field values.
				if (dirty) {
					// Mark as 'updated'
					id.beforeModifyMember(-1);
					mergedStates.add(new Object[] {mo, po, id});
				} else {
					replaceTracking(po, mo);
				}
				return id;
			}
		} catch (UserException e) {
			// A missing persistent instance turns the merge into "not merged" (null). Other user
			// errors propagate.
			if (!Messages.ENTITY_NOT_FOUND.matches(e)) throw e;
			return null;
		}
	}

	/**
	 * Copies the states of the detached instances that mergeEntity merged into their managed
	 * instances, once the cascade of the merge has merged or persisted the entities that they
	 * reference. The new entities get their keys first, as a flush gives them.
	 */
	final void copyMergedStates() {
		if (mergedStates.isEmpty()) {
			return;
		}
		EntityHelper.process(stateTable.persistState, true, typeManager);
		EntityHelper.process(stateTable.cascadeState, true, typeManager);
		for (Object[] merged; (merged = mergedStates.poll()) != null; ) {
			Object mo = merged[0], po = merged[1];
			EntityId id = (EntityId) merged[2];
			EntityType type = id.getType();
			// The members that the detach left unloaded, still null, keep the values of 'po':
			ObjectMember[] unloaded = trackerRegistry.getUnloaded(mo);
			Object[] kept = new Object[unloaded == null ? 0 : unloaded.length];
			for (int i = 0; i < kept.length; i++) {
				kept[i] = unloaded[i].getReferenceValue(mo) == null ? unloaded[i].getReferenceValue(po) : null;
			}
			// Write the state of 'mo', with its loaded inverse (mapped by) members
			ObjectList<ObjectMember> inverse = new ObjectList<ObjectMember>(2);
			for (ObjectMember member : type.getMembers().getInverseMembers().toArray()) {
				if (member.getReferenceValue(mo) != null) inverse.add(member);
			}
			ObjectWriter tyw = new ObjectWriter(this, true, false);
			tyw.begin();
			type.writeVersioned(mo, 0L, tyw);
			for (int i = 0; i < inverse.size(); i++) inverse.get(i).writeValue(mo, tyw);
			// Read the written state into 'po'
			ValueReader tyr = new ValueReader(this, true);
			// read as the content of the managed entity (its containers load through it):
			tyr.setOwnerTracker(id);
			tyr.setBytes(tyw.toByteArray());
			type.readVersioned(po, -1, tyr);
			for (int i = 0; i < inverse.size(); i++) inverse.get(i).readValue(po, tyr);
			for (int i = 0; i < kept.length; i++) {
				if (kept[i] != null) unloaded[i].setReferenceValue(po, kept[i]);
			}
			replaceTracking(po, mo);
		}
	}

	public final void bind(Object po, String name) {
		synchronized(this) {
			try {

				// Persist the object (if needed):
				persistObject(po, 1);
				
				// add the object to the root map:
				if (rootObjects == null) {
					rootObjects = new ROM(this);
				}
				
				rootObjects.addRoot(po, name);
				
			} catch (RuntimeException e) {
				throw onDbError(e);
			}
		}
	}
	
	// Deletion management:
	
	public final void deleteObject(Object po) {
		if (po == null) return;
		EntityId id = getCheckedEntity(po);		
		if (canDelete(po, id)) deleteEntity(po, id);
	}
	
	protected final boolean canDelete(Object po, EntityId id) {
		
		// Fail for delete attempt in a read-only mode:
		if (readOnly) throw Messages.readOnlyMode.create("delete an entity object");
		
		if (id == null) throw newExceptionStateMismatch("delete a transient object", po);
		EntityStateList eop = id.getState();
		if (!eop.isPersistent()) throw newExceptionStateMismatch("delete a transient object", po);
		
		if (!eop.isTransactional() && eop.isDirty()) throw id.createStateError("delete a nontransactional dirty object");
		
		// delete() should ignore embedded objects
		if (id.getType().isEntity() && !eop.isDeleted()) {
			// The original is saved before the deletion changes state, but only if no earlier
			// change already saved it.
			if (trackOriginals && !id.isDirty()) id.saveSnapshot(null, true);
			return true;
		}
		return false;
	}
	
	public final void deleteEntity(Object po, EntityId id) {
		
		EntityType type = id.getType();
		beforeDelete(po, type);
		
		EntityStateList eop = id.getState();
		// A new object was never committed, so its version is reset. Otherwise the version goes up
		// unless a pending update will increment it.
		if (eop.isNewFlushed() || eop.isNew()) {
			
			id.setVersion(0);
			
		} else {
			if (id.isDirty() && !eop.isModified()) {
				// Version is incremented by the update.
			} else {
				id.setVersion(id.getVersion() + 1);
			}
		}

		if (!eop.isNew()) {
			id.changeState(stateTable.deletedState);
		} else if (!eop.isModified()) {
			id.changeState(stateTable.newDeletedState);
		} else {
			id.changeState(stateTable.newDirtyDeletedState);
		}

		afterDelete(po, type);
	}
	
	public final void unbind(String name) {
		synchronized(this) {
			try {
	
				// Fail in a read-only mode:
				if (readOnly) throw Messages.readOnlyMode.create("unbind an entity object");
		
				checkOpen("unbind a root name (bookmark)");
				
				if (rootObjects == null) {
					rootObjects = new ROM(this);
				}
				
				rootObjects.removeRoot(name);
				
			} catch (RuntimeException e) {
				throw onDbError(e);
			}
		}
	}
	
	public final void addPendingDelete(Object po) {
		if (pendingDeletes == null) {
			// Created lazily. The list is cleared on reset.
			pendingDeletes = new IndexHints(11, 5f);
		}
		pendingDeletes.add(po);
	}

	// Transaction management:
	
	public final void beginTransaction() {
		synchronized(this) {
			String doing = "begin a new transaction";
			checkOpen(doing);
			checkInactive(doing);
			active = true;
			if (!optimisticMode) {
				currentCleanState = stateTable.transactionalCleanState;
				currentHollowState = stateTable.transactionalHollowState;
				trackOriginals = true;
				cacheEnabled = false;
			}
		}
	}

	public final void commitTransaction() {
		synchronized(this) {
			commitOrFlush(true);
		}
	}

	public final void flush() {
		synchronized(this) {
			try {
				if (active) {
					commitOrFlush(false);
				}
			} catch (RuntimeException e) {
				throw onDbError(e);
			}
		}
	}

	/**
	 * Brackets the loading of query results: meanwhile (nested brackets count) the loads do not
	 * flush the changes of the transaction.
	 */
	public final void beginLoad() {
		if (loadNesting++ == 0) {
			autoFlushWasDisabled = autoFlushDisabled;
			autoFlushDisabled = true;
		}
	}

	public final void endLoad() {
		if (--loadNesting == 0) {
			autoFlushDisabled = autoFlushWasDisabled;
		}
	}

	int loadNesting;
	boolean autoFlushWasDisabled;

	public final void autoFlush() {
		if (active && hasChanges() && !autoFlushDisabled) {
			commitOrFlush(false);
		}
	}

	public final void commitOrFlush(boolean commit) {

		EntityVectorContext evc = new EntityVectorContext(typeManager.getConfig(), true, "ObjectUpdates_");

		ChangeSet vls = null;
		// Re-entrant calls, such as auto-flush triggered while writing, return at once instead of
		// nesting.
		if (flushing) {
			return;
		} else {
			flushing = true;
		}
		String doing = commit ? "commit a transaction" : "flush a transaction";
		try {

			checkActive(doing);
			
			// Ensure no commit attempt when in a rollback-only mode:
			if (rollbackOnly) {
				String op = commit ? "commit" : "flush";
				if (readOnly) throw Messages.readOnlyMode.create(op + " a transaction");
				throw Messages.rollbackOnly.create(op);
			}

			// Process pending changes:
			stateTable.processPending();

			// Remove the pending deletes:
			if (pendingDeletes != null) {
				EntityRemover erm = new EntityRemover(this);
				for (Object po : pendingDeletes.toArray()) {
					erm.remove(po);
				}
			}

			// Write the updates:
			writeUpdates(evc);

			vls = evc.getChanges();
			// Commit still writes when there are no changes but a tracking page exists, so that
			// earlier flushed data is finalized.
			boolean empty = vls.getLists().length <= 0;

			if (commit) {

				if (!empty || trackingPage >= 0) {
					writeChanges(vls);
				}

			} else if (!empty) {

				applyChanges(vls);
				// The store keeps the flushed set until the transaction ends:
				vls = null;
			}
			
		} catch (RuntimeException e) {
			
			// A failed commit rolls back. A failed flush leaves the transaction open.
			if (commit) rollbackInternal();
			if (e instanceof UserException) {
				UserException ue = (UserException) e;
				if (Messages.TREE_UPDATE_FAILURES.matches(ue)) {
					ValueArray[] cmvs = (ValueArray[]) ue.getDetails();
					throw toUserException(cmvs);
				}
			}
			throw e;
			
		} finally {
			flushing = false;
			if (vls != null) {
				// A committed change set is closed here (a flushed one is kept by the store).
				vls.close();
			} else {
				evc.close();
			}
		}

		// Runs only after a successful write, because the exceptions above skip it.
		stateTable.afterWrite();

		if (commit) {
			
			beginRelease();

			try {
				stateTable.commit();
				releaseResources(7);
			} finally {
				endRelease();
			}

			resetTransaction();
		
		} else {
		
			// Keep state for further modifications
			stateTable.afterFlush();
		}
	}

	protected void writeUpdates(EntityVectorContext evc) {
		// The schema of types built since the last write is committed first (their trees):
		MetamodelStore mst = storage.getMetadata();
		if (mst != null) mst.activate();
		ObjectWriter tyw = new ObjectWriter(this, false, !rawWrite);
		
		stateTable.writeUpdates(evc, tyw, optimisticLocking, mode);

		if (rootObjects != null && rootObjects.hasRoots()) {
			rootObjects.writeRoots(evc, tyw);
		}
	}

	void writeChanges(ChangeSet vls) {
		// Entries are invalidated before the store write. On success they are refreshed, and on
		// failure they are invalidated again, so the cache never keeps stale records.
		if (context.isEnabled() && cacheStoreMode != CacheStoreMode.BYPASS) {
			synchronized (context) {
				// Finish successfully?
				boolean ok = false;
				try {
					context.evictChanges(vls, updatedRefs);
					storage.updateSegment(lockOwner, vls, trackingPage);
					ok = true;
				} finally {
					if (ok) {
						context.applyChanges(vls, updatedRefs);
					} else {
						context.evictChanges(vls, updatedRefs);
					}
				}
			}
		} else {
			storage.updateSegment(lockOwner, vls, trackingPage);
		}
	}

	void applyChanges(ChangeSet vls) {
		
		// Flushed data differs from the shared cache until commit.
		cacheEnabled = false;
		
		// Allocate tracking space
		trackingPage = storage.allocate(lockOwner, vls, trackingPage);
		// The reads of the transaction name it, so that they see what it flushed:
		snapshotTime = trackingPage;
		
		if (context.isEnabled()) {
			// Collect references of the changed records:
			updateRefs(vls);
		}
		
		// Release RootMap
		if (rootObjects != null) rootObjects.clear();
	}
	
	void updateRefs(ChangeSet vls) {
		// Maximum size of the new array:
		int length = updatedRefs.length;
		for (ValueList vlt : vls.getLists()) {
			length += vlt.size();
		}
		RefValue[] rfvs = new RefValue[length];
		
		// Copy the existing refs:
		int j = updatedRefs.length;
		System.arraycopy(updatedRefs, 0, rfvs, 0, j);
		
		// Add the new refs:
		for (ValueList vlt : vls.getLists()) {
			int t = vlt.getTypeId();
			for (int i = (int) vlt.size(); i-- > 0;) {
				ChangeRecord crec = (ChangeRecord) vlt.valueAt(i);
				if (!crec.getOperand().isNull()) {
					rfvs[j++] = new RefValue(t, crec.getOperand());
				}
			}
		}
		if (j < rfvs.length) {
			updatedRefs = new RefValue[j];
			System.arraycopy(rfvs, 0, updatedRefs, 0, j);
		} else {
			updatedRefs = rfvs;
		}
	}

	// Roll-back:
	
	public final void rollbackTransaction() {
		synchronized(this) {
			checkActive("rollback a transaction");
			rollbackInternal();
		}
	}
	
	void rollbackInternal() {
		// The shared cache may hold entries updated by flushes in this transaction, so rollback
		// clears it entirely.
		if (context.isEnabled()) context.evictAll();
		beginRelease();
		try {
			// JPA: a rollback detaches every instance of the persistence context (below, with
			// loads on, as the detached copies load what they hold).
			if (!jpaMode)
			stateTable.rollback();
			releaseResources(7);
		} finally {
			endRelease();
		}
		if (jpaMode) releaseObjects();
		resetTransaction();
	}

	// Resets the transaction state:
	void resetTransaction() {
		if (trackingPage >= 0) {
			releaseTracking();
		}
		if (rootObjects != null) rootObjects.clear();
		pendingDeletes = null;
		updatedRefs = RefValue.EMPTY;
		cacheEnabled = context.isEnabled();
		active = false;
		trackOriginals = false;
		// A read-only manager stays rollback-only in every transaction.
		rollbackOnly = readOnly;
		// Revert back:
		currentCleanState = stateTable.cleanState;
		currentHollowState = stateTable.hollowState;
	}
	
	void releaseTracking() {
		if (trackingPage >= 0) {
			storage.freePage(trackingPage);
			trackingPage = -1;
			snapshotTime = -1;
		}
	}
	
	// Private stack - utility functions:
	
	RuntimeException toUserException(ValueArray[] cmvs) {
		
		int eco = cmvs.length;
		UserException[] es = new UserException[eco];
		UserException ue = null;
		boolean n = this.silentMode;
		// Silent mode suppresses errors while failed objects are loaded for the report, and the
		// previous value is restored afterwards.
		this.silentMode = true;
		try {
			for (int eci = 0; eci < eco; eci++) {
				ValueArray av = cmvs[eci];
				Value[] sts = av.getElements();
				// 0 - type id (the tree)
				// 1 - ID
				// 2 - the conflicting entry (-1: none: a new key that exists)
				// 3 - the page
				
				int tid = sts[0].intValue();
				LoadRequest lrq = new LoadRequest();
				lrq.typeId = tid;
				lrq.primaryKey = sts[1];
				lrq.byKey = false;
				lrq.fetchPlan = fetchPlan;
				Object obj = null;
				// Attach the failed object, if it can be loaded:
				try {
					obj = retrieve(lrq);
				} catch (UserException e) {
					obj = null;
				}
				EntityType type = (EntityType) typeManager.getTypeById(tid);
				UserException ue2 = sts[2].longValue() < 0
						? Messages.entityExists.create().append(": " + type.getName() + "#" + lrq.primaryKey)
						: Messages.constraintViolation.create(type.getName() + "#" + lrq.primaryKey, "unique", "duplicate value");
				// -2: an update of a version that another transaction changed (optimistic locking)
				if (sts[2].longValue() == -2) ue2 = Messages.OPTIMISTIC_LOCK_FAILED.create(type.getName() + "#" + lrq.primaryKey);
				if (obj != null) {
					ue2.withFailedObject(obj);
				}
				// A single violation is returned as itself rather than wrapped in a group.
				if (eco == 1) {
					ue = ue2;
					break;
				}
				es[eci] = ue2;
			}
		} finally {
			this.silentMode = n;
		}
		
		if (eco == 1) {
			return ue;
		}
		return Messages.constraintViolations.create(es);
	}

	// Factory options:

	/**
	 * Takes the options of the factory: the error handler, the lock timeout, the unit properties
	 * and the JDO options that new managers start with.
	 */
	void initFromFactory(ObjectManagerFactory omf) {
		errorHandler = omf.errorHandler;
		lockTimeout = omf.lockTimeout;
		properties.putAll(omf.properties);
		readOnly = omf.readOnly;
		ignoreCache = omf.ignoreCache;
		optimisticMode = omf.optimistic;
		restoreValues = omf.restoreValues;
		nontransactionalRead = omf.nontransactionalRead;
		nontransactionalWrite = omf.nontransactionalWrite;
		copyOnAttach = omf.copyOnAttach;
	}

	// Lifecycle events of the operations (JDO: at the operation; JPA: the pre-events at the
	// operation, the post-events when the change is written):

	protected void beforePersist(Object po, EntityType type) {
		onPrePersist(po, type);
	}

	protected void afterPersist(Object po) {
		onCreate(po);
	}

	protected void beforeDelete(Object po, EntityType type) {
		onPreRemove(po, type);
	}

	protected void afterDelete(Object po, EntityType type) {
		onRemove(po, type);
	}

	public void onPrePersist(Object entity, EntityType type) { }

	public void onPostPersist(Object entity, EntityType type) { }

	public void onPreRemove(Object entity, EntityType type) { }

	public void onPostRemove(Object entity, EntityType type) { }

	public void onPreUpdate(Object entity, EntityType type) { }

	public void onPostUpdate(Object entity, EntityType type) { }

	public void onPreDirty(Object entity, EntityType type) { }

	public void onPostDirty(Object entity, EntityType type) { }

	public void onPostStore(Object entity, EntityType type) { }

	public void onPostLoad(Object entity, EntityType type, boolean cascaded) { }

	/**
	 * An entity whose content the loader has read (eager: loaded with its fetch plan).
	 */
	@Override
	public void onStateChange(Object instance, EntityType type, boolean eager) {
		onPostLoad(instance, type, eager);
	}

	// Tracking:

	/**
	 * Drops the tracker by which this manager follows an instance (a detached tracker is left).
	 */
	final void unregister(Object o) {
		EntityId ent = getEntityTracker(o);
		if (ent != null && ent.getManager() == this) {
			clearTracker(ent);
		}
	}

	/**
	 * After a merge of the detached instance mo into the managed po: without copy on attach
	 * (JDO), mo itself becomes the managed instance, with the content of po.
	 */
	final void replaceTracking(Object po, Object mo) {
		if (copyOnAttach || po == mo) {
			return;
		}
		EntityId id = getEntityTracker(po);
		EntityType type = id.getType();
		ObjectWriter tyw = new ObjectWriter(this, true, false);
		tyw.begin();
		type.writeVersioned(po, 0L, tyw);
		ValueReader tyr = new ValueReader(this, true);
		tyr.setBytes(tyw.toByteArray());
		type.readVersioned(mo, -1, tyr);
		clearTracker(id);
		id.setObject(mo);
		setTracker(mo, id);
	}

	// Transaction end:

	/**
	 * The state changes of a commit or rollback run with no loads (a snapshot taken of an
	 * instance must not load its lazy content).
	 */
	final void beginRelease() {
		releasing = setBulkLoad(true);
	}

	final void endRelease() {
		setBulkLoad(releasing);
	}

	/**
	 * Ends the locks of a transaction: the storage locks of the session are released (those
	 * entities then record no lock), and the entities that hold an optimistic lock mode of the
	 * transaction are recorded with the given lock mode (7: none).
	 */
	final void releaseResources(int lockMode) {
		releaseAllLocks();
		HashEntry[] table = objectTable.getTable();
		for (int i = 0; i < table.length; i++) {
			for (HashEntry e = table[i]; e != null; e = e.getNext()) {
				EntityId ent = (EntityId) e;
				if (ent.getLifecycleEvent() == 7 && ent.getLifecycleState() != lockMode) {
					ent.setLifecycleState(lockMode);
				}
			}
		}
	}

	// State explorer - interface:

	@Override
	public final void describe(ObjectHashMap desc) {
		desc.put("name", "OM");
		desc.put("id", String.valueOf(instanceId));
	}

	@Override
	public final void visitStore(String kind, ObjectHashMap desc, ObjectList sbj) {
		if ("Store".equals(kind)) {
			if (Explorer.matches(storage, desc)) {
				sbj.add(storage);
			}
		}
	}

	// Object:
	
	public String toString() {
		return "ObjectManager of " + storage + " - " + instanceId;
	}
}
