package com.fenvedex.core;

/**
 * The entity states of one container: an EntityStateList per lifecycle state, each with the
 * flags that the container, the entity ids and the loader read from it. As they read them:
 * <ul>
 * <li>transactional: managed for the transactions (refresh allowed, a modify with no active
 * transaction needs nontransactional write, a modify reloads it first); the states that are not:
 * the ones modified outside a transaction or released by a rollback;
 * <li>optimistic: managed by the container already (persisting it again does nothing);
 * <li>detached: the entity holds a lock of its own (the "Locked" and "Detached" states);
 * <li>dirty: modified (not refreshed);
 * <li>newlyCreated: the change is recorded already (a modify or access check does nothing);
 * <li>removed: deleted in the current transaction;
 * <li>flushed: the fields are not loaded (a fetch loads the entity first);
 * <li>pending: stored in the database (may be locked);
 * <li>cascaded: no longer attached (may not be locked); no state of this table has it;
 * <li>locked: the instance is held strongly, never by a soft or weak reference;
 * <li>readOnly: a modification moves the entity to a dirty state at once;
 * <li>versioned: an access checks whether the entity has to be (re)loaded first;
 * <li>lazy: changes are found by comparing a snapshot (entities with the tracked flag).
 * </ul>
 * The persist, merge and delete operations of an ObjectManager use the states below the
 * others, under their names there, and the transaction runs on the whole table: processPending,
 * writeUpdates, afterWrite, then afterFlush or commit; or rollback.
 */
public final class StateConstants {

	/** Loaded in the current transaction, clean. */
	final EntityStateList active;

	/** As active, with a lock of its own. */
	final EntityStateList activeLocked;

	/** Deleted in the current transaction. */
	final EntityStateList deleted;

	final EntityStateList deletedLocked;

	/** Known by key, fields not loaded yet. */
	final EntityStateList hollow;

	/** Loaded before (outside the current transaction, or before a commit), clean. */
	final EntityStateList stored;

	final EntityStateList storedLocked;

	/** Stored and modified in the current transaction. */
	final EntityStateList storedDirty;

	final EntityStateList storedDirtyLocked;

	/** Requested from the storage but not found there. */
	final EntityStateList enlisted;

	/** The active state of an entity that holds a lock while the active state does not. */
	final EntityStateList defaultActive;

	/** Modified while in a read-only state. */
	final EntityStateList dirtyReadOnly;

	/** Modified in the current transaction. */
	final EntityStateList transactionalDirty;

	/** Modified with no active transaction (nontransactional write). */
	final EntityStateList nontransactionalDirty;

	/** Modified while not transactional; its changes are found by snapshot comparison. */
	final EntityStateList untrackedDirty;

	/** The loaded states that match the tracked flag of an entity (see EntityLoader). */
	final EntityStateList eagerAttached;

	final EntityStateList eagerDetached;

	final EntityStateList lazyAttached;

	final EntityStateList lazyDetached;

	/** Trackable entities released at commit or rollback: loaded again on access. */
	final EntityStateList trackableState;

	/** Other entities after a rollback: snapshot restored or taken again. */
	final EntityStateList plainState;

	// The states of the persist, merge and delete operations:

	/** Persisted in the transaction, not written yet. */
	final EntityStateList persistState;

	/** Persisted by cascade (from a persisted or changed entity), not written yet. */
	final EntityStateList cascadeState;

	/** New in the transaction and written by a flush (written again at each flush and commit). */
	final EntityStateList newFlushedState;

	/** Detached entities merged with no stored instance loaded. */
	final EntityStateList mergedState;

	/** Deleted (the deleted state above). */
	final EntityStateList deletedState;

	/** New entities deleted before a flush wrote them: nothing to write. */
	final EntityStateList newDeletedState;

	/** New entities deleted after a flush wrote them: written as a removal. */
	final EntityStateList newDirtyDeletedState;

	/** Deleted entities whose removal a flush wrote. */
	final EntityStateList flushedDeletedState;

	/** The clean and unloaded states in a transaction and outside one (JDO datastore mode). */
	final EntityStateList transactionalCleanState;

	final EntityStateList transactionalHollowState;

	final EntityStateList cleanState;

	final EntityStateList hollowState;

	final ObjectContainer container;

	public StateConstants(ObjectContainer container) {
		// Each state is its own list with fixed flags; which states include it is decided by the
		// arrays below.
		active = state(container, "active", T | O | P | V);
		activeLocked = state(container, "active-locked", T | O | P | DT);
		deleted = state(container, "deleted", T | O | P | D | N | R | L | V);
		deletedLocked = state(container, "deleted-locked", T | O | P | D | N | R | L | V | DT);
		hollow = state(container, "hollow", T | O | P | F | V);
		stored = state(container, "stored", T | O | P | V);
		storedLocked = state(container, "stored-locked", T | O | P | V | DT);
		storedDirty = state(container, "stored-dirty", T | O | P | D | N | L);
		storedDirtyLocked = state(container, "stored-dirty-locked", T | O | P | D | N | L | DT);
		// No flags: not transactional, not managed, not stored.
		enlisted = state(container, "enlisted", 0);
		defaultActive = state(container, "default-active", T | O | P | DT | Z);
		dirtyReadOnly = state(container, "dirty-read-only", T | O | P | D | N | L | RO);
		transactionalDirty = state(container, "transactional-dirty", T | O | P | D | N | L);
		nontransactionalDirty = state(container, "nontransactional-dirty", O | P | D | N | L);
		untrackedDirty = state(container, "untracked-dirty", O | P | D | L | Z);
		eagerAttached = state(container, "eager-attached", T | O | P | V);
		eagerDetached = state(container, "eager-detached", T | O | P | DT);
		lazyAttached = state(container, "lazy-attached", T | O | P | Z);
		lazyDetached = state(container, "lazy-detached", T | O | P | DT | Z);
		trackableState = state(container, "trackable", T | O | P | F | V);
		plainState = state(container, "plain", O | P | Z);
		persistState = state(container, "new", T | O | D | N | L | C);
		cascadeState = state(container, "new-cascaded", T | O | D | N | L | C);
		newFlushedState = state(container, "new-flushed", T | O | D | N | L | C | W);
		mergedState = state(container, "merged", T | O | P | D | N | L);
		// Same list object as deleted, not a copy; the same holds for the four aliases below.
		deletedState = deleted;
		newDeletedState = state(container, "new-deleted", T | O | D | N | R | L | C);
		newDirtyDeletedState = state(container, "new-flushed-deleted", T | O | D | N | R | L | C | W);
		flushedDeletedState = state(container, "deleted-flushed", T | O | P | N | R | L | W);
		transactionalCleanState = active;
		transactionalHollowState = hollow;
		cleanState = stored;
		hollowState = hollow;
		this.container = container;
	}

	// flag bits of state()
	static final int T = 1, O = 2, DT = 4, D = 8, N = 16, R = 32, F = 64, P = 128,
		L = 256, RO = 512, V = 1024, Z = 2048, C = 4096, W = 8192;

	private static EntityStateList state(ObjectContainer container, String label, int flags) {
		EntityStateList s = new EntityStateList(container, label);
		s.transactional = (flags & T) != 0;
		s.optimistic = (flags & O) != 0;
		s.detached = (flags & DT) != 0;
		s.dirty = (flags & D) != 0;
		s.newlyCreated = (flags & N) != 0;
		s.removed = (flags & R) != 0;
		s.flushed = (flags & F) != 0;
		s.pending = (flags & P) != 0;
		s.locked = (flags & L) != 0;
		s.readOnly = (flags & RO) != 0;
		s.versioned = (flags & V) != 0;
		s.lazy = (flags & Z) != 0;
		s.created = (flags & C) != 0;
		s.written = (flags & W) != 0;
		return s;
	}

	/**
	 * Releases every entity of every state: its tracker is cleared and it is detached from the
	 * container (the container clears its entity table next); all the lists end empty.
	 */
	public void clear() {
		// Each list appears once; the aliases are left out because they are the same lists. A new
		// state has to be added here.
		EntityStateList[] all = { active, activeLocked, deleted, deletedLocked, hollow, stored,
			storedLocked, storedDirty, storedDirtyLocked, enlisted, defaultActive, dirtyReadOnly,
			transactionalDirty, nontransactionalDirty, untrackedDirty, eagerAttached, eagerDetached,
			lazyAttached, lazyDetached, trackableState, plainState, persistState, cascadeState,
			newFlushedState, mergedState, newDeletedState, newDirtyDeletedState, flushedDeletedState };
		for (EntityStateList s : all) {
			s.discardAll(true, true);
		}
	}

	// The transaction of an ObjectManager:

	/** The states whose changes are found by comparing snapshots. */
	EntityStateList[] lazyStates() {
		return new EntityStateList[] { lazyAttached, lazyDetached, defaultActive };
	}

	/** The states of stored entities that were changed (written as updates). */
	EntityStateList[] dirtyStates() {
		// Merged entities are written as updates.
		return new EntityStateList[] { storedDirty, storedDirtyLocked, dirtyReadOnly, transactionalDirty,
			nontransactionalDirty, untrackedDirty, mergedState };
	}

	/** The states of loaded stored entities that are not changed (the plain state's changes are not written). */
	EntityStateList[] cleanStates() {
		return new EntityStateList[] { active, activeLocked, stored, storedLocked, defaultActive, eagerAttached,
			eagerDetached, lazyAttached, lazyDetached };
	}

	/** The states of the entities whose removal is still to be written. */
	EntityStateList[] deleteStates() {
		return new EntityStateList[] { deleted, deletedLocked, newDirtyDeletedState };
	}

	/**
	 * Returns true if something is to be written: a new, changed or deleted entity, or an
	 * entity whose changes are found by its snapshot.
	 */
	boolean hasChanges() {
		// New entities are checked directly, since they are in none of the groups below.
		if (!persistState.isEmpty() || !cascadeState.isEmpty() || !newFlushedState.isEmpty()) {
			return true;
		}
		for (EntityStateList[] group : new EntityStateList[][] { dirtyStates(), deleteStates(), lazyStates() }) {
			for (EntityStateList s : group) {
				if (!s.isEmpty()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Prepares a write: the entities tracked by snapshot that changed move to the dirty states,
	 * persist cascades from every managed entity (new entities reached go to the cascade state;
	 * an unchanged owner reaches them through a mapped-by collection, which is not part of its
	 * record), and the new entities get their pending keys. First the entities tracked by
	 * snapshot queue their orphans for removal: the entities that the members with orphan removal
	 * held in the snapshot and no longer hold.
	 */
	void processPending() {
		ObjectManager manager = (ObjectManager) container;
		for (EntityStateList s : lazyStates()) {
			// Snapshot-tracked entities that changed move to the dirty states first, so the dirty
			// loops below include them.
			s.invalidateAll();
			s.releaseAll();
		}
		for (EntityStateList s : dirtyStates()) {
			s.invalidateAll();
		}
		// New entities reached by the cascade go into cascadeState.
		CascadePersistVisitor visitor = new CascadePersistVisitor(manager, manager.mode, cascadeState, 2, false);
		persistState.persistAll(visitor);
		newFlushedState.persistAll(visitor);
		for (EntityStateList s : dirtyStates()) {
			s.persistAll(visitor);
		}
		for (EntityStateList s : cleanStates()) {
			s.persistAll(visitor);
		}
		// cascadeState comes last, after the passes that fill it.
		cascadeState.persistAll(visitor);
		TypeManager typeManager = container.getTypeManager();
		// The processed mark keeps pending keys from being assigned again on a later flush.
		if (!persistState.isProcessed()) {
			EntityHelper.process(persistState, true, typeManager);
			persistState.setProcessed(true);
		}
		if (!cascadeState.isProcessed()) {
			EntityHelper.process(cascadeState, true, typeManager);
			cascadeState.setProcessed(true);
		}
	}

	/**
	 * Adds the changes to write to the context: the removals first (so that a new entity that
	 * takes a removed key replaces the removal), then the updates (with the entity version when
	 * versions are checked: the storage fails an update of a record that another transaction
	 * changed since) and the new entities. The mode of the API (0 JDO, 1 JPA) writes the
	 * same changes.
	 */
	void writeUpdates(EntityVectorContext ctx, ObjectWriter writer, boolean withVersions, int mode) {
		ObjectManager manager = (ObjectManager) container;
		for (EntityStateList s : deleteStates()) {
			s.writeDeletes(ctx, withVersions);
		}
		for (EntityStateList s : dirtyStates()) {
			for (EntityId e = s.getFirst(); e != null; e = e.getNext2()) {
				// Pre-update callbacks run before the state's records are written, so their
				// changes are in the written record.
				manager.onPreUpdate(e.getObject(), e.getType());
			}
			s.writeVersioned(ctx, writer, withVersions);
		}
		// (a new entity, whose record the transaction wrote, has no version to check)
		newFlushedState.writeVersioned(ctx, writer, false);
		// New entities are written without a version check.
		persistState.writeAll(ctx, writer);
		cascadeState.writeAll(ctx, writer);
	}

	/**
	 * After a successful write: the post events of the written changes.
	 */
	void afterWrite() {
		ObjectManager manager = (ObjectManager) container;
		for (EntityStateList s : new EntityStateList[] { persistState, cascadeState }) {
			for (EntityId e = s.getFirst(); e != null; e = e.getNext2()) {
				manager.onPostPersist(e.getObject(), e.getType());
			}
		}
		for (EntityStateList s : dirtyStates()) {
			for (EntityId e = s.getFirst(); e != null; e = e.getNext2()) {
				manager.onPostUpdate(e.getObject(), e.getType());
			}
		}
		for (EntityStateList s : deleteStates()) {
			for (EntityId e = s.getFirst(); e != null; e = e.getNext2()) {
				manager.onPostRemove(e.getObject(), e.getType());
			}
		}
	}

	/**
	 * After a flush: the new entities are written (and are written again until the commit), the
	 * changed ones are clean again (a tracked one with a new snapshot), and the removals are
	 * written.
	 */
	void afterFlush() {
		// New entities move to newFlushedState, so each later flush and the commit write them
		// again.
		persistState.moveAllTo(newFlushedState);
		cascadeState.moveAllTo(newFlushedState);
		for (EntityStateList s : dirtyStates()) {
			s.commitAll(active, lazyAttached, false);
		}
		for (EntityStateList s : deleteStates()) {
			// flushedDeletedState is not among deleteStates, so these removals are not written
			// again.
			s.moveAllTo(flushedDeletedState);
		}
	}

	/**
	 * After a commit: the deleted entities leave the container, the others are stored and clean
	 * (a tracked one with a new snapshot).
	 */
	void commit() {
		// Deleted entities leave first; plain stored, hollow, enlisted, trackable and plain lists
		// stay as they are.
		for (EntityStateList s : new EntityStateList[] { deleted, deletedLocked, newDeletedState,
				newDirtyDeletedState, flushedDeletedState }) {
			s.discardAll(false, true);
		}
		for (EntityStateList s : new EntityStateList[] { active, activeLocked, storedLocked, storedDirty,
				storedDirtyLocked, defaultActive, dirtyReadOnly, transactionalDirty, nontransactionalDirty,
				untrackedDirty, eagerAttached, eagerDetached, lazyAttached, lazyDetached, persistState,
				cascadeState, newFlushedState, mergedState }) {
			s.commitAll(stored, lazyAttached, false);
		}
	}

	/**
	 * After a rollback: the new entities leave the container; the entities of the transaction are
	 * released (an enhanced one loads again on access, another one gets back its snapshot when
	 * values are restored).
	 */
	void rollback() {
		// Entities that are new in the transaction leave the container.
		for (EntityStateList s : new EntityStateList[] { persistState, cascadeState, newFlushedState,
				newDeletedState, newDirtyDeletedState }) {
			s.discardAll(false, true);
		}
		// Whether values are restored decides how the released entities get their fields back.
		boolean retain = container.getRestoreValues();
		for (EntityStateList s : new EntityStateList[] { active, activeLocked, deleted, deletedLocked,
				flushedDeletedState, storedLocked, storedDirty, storedDirtyLocked, defaultActive, dirtyReadOnly,
				transactionalDirty, nontransactionalDirty, untrackedDirty, eagerAttached, eagerDetached,
				lazyAttached, lazyDetached, mergedState }) {
			s.rollbackAll(retain);
		}
	}
}
