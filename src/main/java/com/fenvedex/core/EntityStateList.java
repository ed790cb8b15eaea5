package com.fenvedex.core;

import com.fenvedex.spi.Trackable;

import jakarta.persistence.CacheRetrieveMode;

/**
 * Keeps an intrusive doubly linked list of EntityId nodes through their prev/next fields, so an
 * entity can sit in only one list at a time. first and last are both null or both non-null, and
 * size counts the linked nodes.
 */
public final class EntityStateList
{
	// Owning container:
	final ObjectContainer container;

	// Label returned by toString():
	final String label;

	// Characteristics of the entities in this state:
	boolean transactional;

	boolean optimistic;

	boolean detached;

	boolean dirty;

	boolean newlyCreated;

	boolean removed;

	boolean flushed;

	boolean pending;

	boolean cascaded;

	boolean locked;

	boolean readOnly;

	boolean versioned;

	boolean cached;

	boolean lazy;

	// New entities (not in the database before the transaction), and whether a flush of the
	// transaction wrote them:
	boolean created;

	boolean written;

	// Set when the entities of the state were processed (their keys assigned) since the last change:
	boolean processed;

	EntityId first;

	EntityId last;

	int size;

	/**
	 * Creates an object state with the specified label.
	 * 
	 * @param container
	 *            the container of the state.
	 * @param label
	 *            the label used in the state toString() method.
	 */
	EntityStateList(final ObjectContainer container, final String label)
	{
		this.container = container;
		this.label = label;
	}

	/**
	 * Determines if the object state is empty.
	 */
	public boolean isEmpty()
	{
		// Emptiness is judged by first alone; size is not consulted.
		return (this.first == null);
	}

	/**
	 * Returns the first entity of this state (can be null).
	 */
	public EntityId getFirst()
	{
		return this.first;
	}

	/**
	 * Returns the last entity of this state (can be null).
	 */
	public EntityId getLast()
	{
		return this.last;
	}

	/**
	 * Determines if this state is transactional.
	 */
	public boolean isTransactional()
	{
		return this.transactional;
	}

	/**
	 * Determines if this state is optimistic.
	 */
	public boolean isOptimistic()
	{
		return this.optimistic;
	}

	/**
	 * Determines if this state is detached.
	 */
	public boolean isDetached()
	{
		return this.detached;
	}

	/**
	 * Determines if this state is newly created.
	 */
	public boolean isNewlyCreated()
	{
		return this.newlyCreated;
	}

	/**
	 * Determines if this state is dirty.
	 */
	public boolean isDirty()
	{
		return this.dirty;
	}

	/**
	 * Determines if this state is removed.
	 */
	public boolean isRemoved()
	{
		return this.removed;
	}

	/**
	 * Determines if this state is cascaded.
	 */
	public boolean isCascaded()
	{
		return this.cascaded;
	}

	/**
	 * Determines if this state is flushed.
	 */
	public boolean isFlushed()
	{
		return this.flushed;
	}

	/**
	 * Determines if this state is pending.
	 */
	public boolean isPending()
	{
		return this.pending;
	}

	/**
	 * Determines if this state is locked.
	 */
	public boolean isLocked()
	{
		return this.locked;
	}

	/**
	 * Determines if this state is read-only.
	 */
	public boolean isReadOnly()
	{
		return this.readOnly;
	}

	/**
	 * Determines if this state is versioned.
	 */
	public boolean isVersioned()
	{
		return this.versioned;
	}

	/**
	 * Determines if this state is cached.
	 */
	public boolean isCached()
	{
		return this.cached;
	}
	
	/**
	 * Determines if this state is lazy.
	 */
	public boolean isLazy()
	{
		return this.lazy;
	}

	/**
	 * Determines if the entities of this state are managed by the container (persisting one
	 * again changes nothing).
	 */
	public boolean isManaged()
	{
		return this.optimistic;
	}

	/**
	 * Determines if the entities of this state are persistent: stored, or new in the transaction.
	 */
	public boolean isPersistent()
	{
		return this.pending || this.created;
	}

	/**
	 * Determines if the entities of this state are deleted in the transaction.
	 */
	public boolean isDeleted()
	{
		return this.removed;
	}

	/**
	 * Determines if the entities of this state are new in the transaction.
	 */
	public boolean isNew()
	{
		return this.created;
	}

	/**
	 * Determines if the entities of this state are new and written by a flush already.
	 */
	public boolean isNewFlushed()
	{
		return this.created && this.written;
	}

	/**
	 * Determines if the entities of this state were written by a flush of the transaction.
	 */
	public boolean isModified()
	{
		return this.written;
	}

	/**
	 * Records whether the entities of this state were processed (keys assigned).
	 */
	public void setProcessed(boolean processed)
	{
		this.processed = processed;
	}

	public boolean isProcessed()
	{
		return this.processed;
	}

	/**
	 * Add the entity to the end of the list. (no checks)
	 */
	void add(final EntityId entity)
	{
		// No check is made that the entity is already unlinked. Its prev/next are overwritten, so
		// adding an entity that still belongs to another list corrupts that list.
		if (this.last == null) {
			entity.prev = null;
			entity.next = null;

			this.first = entity;
			this.last = entity;
		}
		else {
			entity.prev = this.last;
			entity.next = null;

			this.last.next = entity;
			this.last = entity;
		}

		this.size++;
		this.processed = false;
	}

	/**
	 * Removes the entity from the list and clears its state.
	 */
	void unlink(final EntityId ent)
	{
		// Only the list recorded as the entity's state may unlink it.
		if (ent.getState() != this) {
			throw new InternalException("Object state conflict: " + this + ", " + ent.getState());
		}

		final EntityId next = ent.next;
		final EntityId prev = ent.prev;

		// A null neighbour is legal only at the matching end. If the links disagree with
		// first/last, the whole list is logged and nothing is changed: size stays the same and the
		// entity keeps its state.
		if (next == null && ent != this.last || prev == null && ent != this.first) {
			final LogChannel logger = this.container.getConfig().getLogger();
			logger.warn("Unexpected state in removeEntityTracker");
			logger.warn("tracker = " + ent + ", prev = " + prev + ", next = " + next);
			logger.warn("state = " + toString());

			for (EntityId entity = this.first; entity != null; entity = entity.next) {
				logger.warn("in state = " + entity);
			}

			return;
		}

		if (next != null) {
			next.prev = prev;
		}
		else {
			InternalException.check(ent == this.last);
			this.last = prev;
		}

		if (prev != null) {
			prev.next = next;
		}
		else {
			InternalException.check(ent == this.first);
			this.first = next;
		}

		this.size--;

		ent.clearState();
	}

	/**
	 * Removes the specified entity from the object table and from this state,
	 * unlocking it first when needed.
	 */
	public void remove(final EntityId ent)
	{
		// Runs under the container's monitor.
		synchronized (this.container) {
			// Unlocking applies only under auto-lock and only for states that are both
			// transactional and detached.
			if (this.container.isAutoLock() && isTransactional() && isDetached()) {
				this.container.unlockEntity(ent);
			}

			// Only entities with a primary key have an object-table entry to remove.
			if (ent.getPrimaryKey() != null) {
				this.container.getObjectTable().removeEntry(ent);
			}

			unlink(ent);
			ent.clearState();
		}
	}

	/**
	 * Clears the list of entities and sets the size counter to zero.
	 */
	void clear()
	{
		// Only resets the list head, tail and count. Nodes keep their own prev/next, so callers
		// must retag or discard them separately.
		this.last = null;
		this.first = null;
		this.size = 0;
	}

	/**
	 * Adds the specified state to this state (no checks).
	 */
	void absorb(final EntityStateList source)
	{
		// Splices the whole source chain onto the tail in constant time. In the else branch
		// source.first is dereferenced, so source must be non-empty there. The callers below check
		// for this first.
		if (this.first == null) {
			this.last = source.last;
			this.first = source.first;
		}
		else {
			this.last.next = source.first;
			source.first.prev = this.last;
			this.last = source.last;
		}

		this.size += source.size;
		this.processed = false;

		// Leaves the source empty, so each node is linked from exactly one list.
		source.clear();
	}

	/**
	 * Adds each of the objects in this state to the specified object list.
	 */
	public void forEachObject(final ObjectList list)
	{
		for (EntityId entity = this.first; entity != null; entity = entity.next) {
			list.add(entity.getObject());
		}
	}

	/**
	 * Adds each of the objects of the specified type in this state to
	 * the specified object list.
	 */
	public void forEachObjectOfType(final Class type, final boolean includeSubtypes, final ObjectList list)
	{
		EntityId entity = this.first;

		if (includeSubtypes) {
			// With subtypes, any entity whose system type is assignable to the given type matches.
			// Without them, only an exact class match counts.
			for(; entity != null; entity = entity.next) {
				if(type.isAssignableFrom(entity.getType().getSysType())) {
					list.add(entity.getObject());
				}
			}
		}
		else {
			for(; entity != null; entity = entity.next) {
				if(type == entity.getType().getSysType()) {
					list.add(entity.getObject());
				}
			}
		}
	}

	/**
	 * Writes the dirty state of each entity.
	 */
	void releaseAll()
	{
		EntityId entity = this.first;

		while (entity != null) {
			// Next is read before the call, so the walk can continue even if the call moves the
			// entity out of this list.
			final EntityId next = entity.next;
			entity.writeDirtyState();
			entity = next;
		}
	}

	/**
	 * Calls the removeStaleReferences() method for each entity tracker in this state.
	 */
	void invalidateAll()
	{
		EntityId entity = this.first;

		while (entity != null) {
			// Next is captured first for the same reason as in releaseAll.
			final EntityId next = entity.next;
			entity.removeStaleReferences();
			entity = next;
		}
	}

	/**
	 * Notifies the container of each entity and cascades to the visitor, if any.
	 */
	void persistAll(final CascadePersistVisitor visitor)
	{
		final ObjectContainer container = this.container;

		EntityId entity = this.first;

		while (entity != null) {
			final Object object = entity.getObject();
			final EntityType type = entity.getType();

			container.onRead(object, type);

			if (visitor != null) {
				visitor.cascade(object, type);
			}

			// Next is read after the callbacks, so onRead and cascade must not move the entity to
			// another list.
			entity = entity.next;
		}
	}

	/**
	 * Calls the container's onWrite() for each entity.
	 */
	void updateAll()
	{
		EntityId entity = this.first;

		while (entity != null) {
			this.container.onWrite(entity.getObject(), entity.getType());
			entity = entity.next;
		}
	}

	/**
	 * Calls the container's onFlush() for each entity.
	 */
	void deleteAll()
	{
		EntityId entity = this.first;

		while (entity != null) {
			this.container.onFlush(entity.getObject(), entity.getType());
			entity = entity.next;
		}
	}

	/**
	 * Calls the container's onAccess() for each entity.
	 */
	void removeAll()
	{
		EntityId entity = this.first;

		while (entity != null) {
			this.container.onAccess(entity.getObject(), entity.getType());
			entity = entity.next;
		}
	}

	/**
	 * Writes a change record for each entity.
	 */
	void writeAll(final EntityVectorContext ctx, final ObjectWriter writer)
	{
		EntityId entity = this.first;

		while (entity != null) {
			// Rewinding the shared writer makes each record hold only this entity's bytes.
			writer.setPosition(0);
			EntityCodec.write(entity, writer);

			// The record code depends on whether the entity was refreshed. The version field is
			// always 0 here.
			// An entity that replaces the record of a removed one under its key updates it (2).
			final int ticket = entity.isRefreshed() || entity.isMarkedForFlush() ? 2 : 1;
			final ChangeRecord rec = new ChangeRecord(ticket, entity.getPrimaryKey(), 0l, writer.toByteArray());

			ctx.add(entity.getTypeId(), rec, false);

			entity = entity.next;
		}
	}

	/**
	 * Write database changes for all updated entities.
	 */
	void writeVersioned(final EntityVectorContext ctx, final ObjectWriter writer, final boolean recToVersionMode)
	{
		EntityId entity = this.first;

		while (entity != null) {
			writer.setPosition(0);
			EntityCodec.write(entity, writer);

			ChangeRecord rec;

			// The real entity version is recorded only in version mode. Otherwise 0 is written.
			if (recToVersionMode) {
				rec = new ChangeRecord(2, entity.getPrimaryKey(), entity.getVersion(), writer.toByteArray());
			}
			else {
				rec = new ChangeRecord(2, entity.getPrimaryKey(), 0l, writer.toByteArray());
			}

			ctx.add(entity.getTypeId(), rec, !entity.isModified());
			entity = entity.next;
		}
	}

	/**
	 * Write database changes for all removed entities.
	 */
	void writeDeletes(final EntityVectorContext ctx, final boolean recToVersionMode)
	{
		EntityId entity = this.first;

		while (entity != null) {
			ChangeRecord rec;

			if (recToVersionMode) {
				rec = new ChangeRecord(4, entity.getPrimaryKey(), entity.getVersion(), null);
			}
			else {
				rec = new ChangeRecord(4, entity.getPrimaryKey(), 0l, null);
			}

			// Delete records carry no payload bytes.
			ctx.add(entity.getTypeId(), rec, !entity.isModified());
			entity = entity.next;
		}
	}

	/**
	 * Evicts entities from the last one backwards; when onlyUnusedEntities is set,
	 * stops at the first entity that has a snapshot.
	 */
	public void evictAll(boolean onlyUnusedEntities)
	{
		EntityId entity = this.last;

		// Walks backwards from the tail. With onlyUnusedEntities it stops at the first entity that
		// has a snapshot, leaving that entity and every one before it untouched.
		while (entity != null && (onlyUnusedEntities == false || !entity.hasSnapshot())) {
			entity.saveSnapshot(null, false);

			entity = entity.prev;
		}
	}

	/**
	 * Evicts the entities whose tracked flag is set.
	 */
	public void evictUnused()
	{
		EntityId entity = this.last;

		while (entity != null) {
			// Only entities with the tracked flag set are passed to saveSnapshot here.
			if (entity.isTrackedFlag()) {
				entity.saveSnapshot(null, false);
			}

			entity = entity.prev;
		}
	}

	/**
	 * Removes entities from cache views.
	 */
	void clearCaches()
	{
		final ObjectContainer container = this.container;
		EntityId entity = this.first;

		while (entity != null) {
			final Object object = entity.getObject();

			// Entities without an object are skipped.
			if (object != null) {
				container.onDelete(object);
				container.onPostLoad(object);
			}

			entity = entity.next;
		}
	}

	/**
	 * Requests to load all the entities in the state.
	 */
	void requestAll()
	{
		EntityId entity = this.first;

		if (entity == null) {
			return;
		}

		final ObjectContainer container = this.container;

		do {
			final LoadRequest request = new LoadRequest(entity);

			// A detached state is not attached to the request.
			if (!isDetached()) {
				request.state = this;
			}

			// BYPASS makes the retrieve skip the shared cache.
			request.retrieveMode = CacheRetrieveMode.BYPASS;
			request.fetchPlan = container.currentFetchPlan();

			container.executeRetrieve(request);

			entity = entity.next;
		}
		while (entity != null);
	}

	/**
	 * Commits this state to the specified committedState or other state.
	 */
	void commitAll(final EntityStateList committedState, final EntityStateList other, final boolean trackableTransactionOnly)
	{
		EntityId entity = this.first;

		if (entity == null) {
			return;
		}

		final EntityStateList trackable = this.container.getStateTable().trackableState;

		do {
			// Next is captured because changeState relinks the entity into another list.
			final EntityId next = entity.next;

			if (entity.isTrackedFlag()) {
				// object of type that implements Trackable
				if (trackableTransactionOnly && entity.getObject() instanceof Trackable) {
					entity.clearSnapshot();
					// Only Trackable objects in a trackable-only transaction go to the shared
					// trackable state, with their snapshot dropped.
					entity.changeState(trackable);
				}
				// object of a non-trackable type
				else {
					entity.changeState(other);

					if (entity.getObject() != null) {
						entity.saveSnapshot(null, true);
					}
				}
			}
			else {
				entity.clearSnapshot();
				// setState only retags the entity and leaves it linked here. All such entities are
				// moved in one splice by the absorb below, unless the tracked ones stay here (this
				// is 'other'): then each leaves alone.
				if (this == other) entity.changeState(committedState); else
				entity.setState(committedState);
			}

			entity = next;
		}
		while (entity != null);

		// Whatever is still linked here is the set of non-tracked entities. Absorb runs only if
		// there is at least one, which keeps its source non-empty.
		if (this.first != null && this != other) {
			committedState.absorb(this);
		}
	}

	/**
	 * Performs roll-back for all pending objects.
	 */
	public void rollbackAll(final boolean retain)
	{
		EntityId entity = this.first;

		if (entity == null) {
			return;
		}

		final ObjectContainer container = this.container;
		final StateConstants states = container.getStateTable();
		final EntityStateList trackable = states.trackableState;
		final EntityStateList plain = states.plainState;

		do {
			// store the next pointer, because changing the state changes the links 
			final EntityId next = entity.next;

			final Object object = entity.getObject();

			if (object != null) {
				container.onDelete(object);

				if (object instanceof Trackable) {
					// Trackable objects stay linked here and are spliced into the trackable state
					// after the loop. Other objects are relinked into the plain state at once by
					// changeState.
					entity.release();
					entity.setState(trackable);
				}
				else {
					// retain restores the saved snapshot. Otherwise the current object contents
					// are saved as the new snapshot.
					if (retain) {
						entity.restoreSnapshot();
					}
					else {
						entity.saveSnapshot(null, true);
					}

					entity.changeState(plain);
				}

				container.onPostLoad(object);
			}
			else {
				// Retagged, as it stays linked here and is spliced into the trackable state below.
				entity.setState(trackable);
			}

			// move to next entity
			entity = next;
		}
		while (entity != null);

		if (this.first != null) {
			trackable.absorb(this);
		}
	}

	/**
	 * Moves the pending objects into the given state.
	 */
	void moveTo(final EntityStateList state)
	{
		EntityId entity = this.first;

		if (entity != null) {
			do {
				entity.restoreSnapshot();
				entity.setState(state);
				entity = entity.next;
			}
			while (entity != null);

			// Absorbing a list into itself would link its tail to its own head and then clear it.
			if (state != this) {
				state.absorb(this);
			}
		}
	}

	/**
	 * Restores the snapshot of each entity of this state.
	 */
	void detachEach()
	{
		EntityId entity = this.first;

		while (entity != null) {
			entity.restoreSnapshot();
			entity = entity.next;
		}
	}

	/**
	 * Moves the pending objects into the given state.
	 */
	public void moveAllTo(final EntityStateList state)
	{
		// Unlike moveTo, snapshots are left as they are.
		EntityId entity = this.first;

		if (entity != null) {
			do {
				entity.setState(state);
				entity = entity.next;
			}
			while (entity != null);

			if (state != this) {
				state.absorb(this);
			}
		}
	}

	/**
	 * Detaches all the entities of this state and clears the list.
	 */
	void discardAll(final boolean retainState, final boolean initialize)
	{
		if (this.first == null) {
			return;
		}

		final EntryHashTable table = this.container.getObjectTable();

		EntityId entity = this.first;

		do {
			// The tracker is cleared before the table entry is removed and the entity is detached.
			ObjectContainer.clearTracker(entity);

			// retainState keeps the object-table entries.
			if (!retainState && entity.getPrimaryKey() != null) {
				table.removeEntry(entity);
			}

			// Next is read before detach, which may reset the entity's links.
			final EntityId next = entity.next;
			entity.detach(initialize);
			entity = next;
		}
		while (entity != null);

		// The list is emptied in one step instead of unlinking nodes one by one.
		clear();
	}

	/**
	 * Restores the snapshots and discards all the entities of this state.
	 */
	void discard()
	{
		// Snapshots are restored before the entities are discarded and dropped from the object
		// table.
		detachEach();
		discardAll(false, false);
	}

	@Override
	public String toString()
	{
		return this.label;
	}
}
