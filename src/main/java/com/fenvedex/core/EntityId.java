/*
 * Tracks one managed instance with its type, primary key, current state list and packed flags. It
 * is also the handler the instance calls before a member is read or changed. Before a change,
 * checkModify runs applyModifyState, which moves the entry between the state lists of its
 * container, locking, reloading or snapshotting as the current state requires, and raises the
 * version. Dirty checking compares a fresh serialization of the instance with the saved snapshot.
 * The same object is a chained hash entry through owner and a node of a doubly linked state list
 * through next and prev. A closing detach clears those links and the manager and walks the
 * instance graph.
 */
package com.fenvedex.core;

import com.fenvedex.spi.DetachedTracker;
import com.fenvedex.spi.OMember;
import com.fenvedex.spi.OReader;
import com.fenvedex.spi.OType;
import com.fenvedex.spi.Trackable;
import com.fenvedex.spi.TrackableSysType;
import com.fenvedex.spi.Tracker;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Map;

/**
 * An object that tracks the relation between an instance and its primary-key.
 */
public final class EntityId extends ObjectTracker implements HashEntry {
	static public int instanceCount;
	/**
	 * Read once at class load from a system property; when set, a closing detach leaves the entry
	 * attached to its manager.
	 */
	static final boolean noDetach = Boolean.getBoolean("objectdb.temp.no-detach");
	// fields	
	ObjectManager manager; 	// nullable if not active
	Object object; 			// nullable, the instance or a reference to it
	EntityType type;		// not null type
	Value primaryKey;		// nullable until assigned
	EntityStateList state;  // nullable ptr to the current state list
	/**
	 * Bits used below: 0x100000 enlisted, 0x200000 id pending, 0x400000 pinned, 0x800000 marked
	 * for flush, 0x1000000 tracked, 0x8000000 modified, 0x10000000 refreshed, 0x20000000 unloaded,
	 * 0x40000000 set by a closing detach, 0x80000000 re-entry guard of applyModifyState.
	 */
	int flags;				// bits 0-15: version, bits 16-19: lifecycle state + 1, higher bits: status flags
	ExtraData extra;		// nullable extra data
	// container helpers
	EntityId owner; 		// optional next entry in hashed ordering
	EntityId next, prev; 	// double linked list for state lists
		
	public EntityId(ObjectManager manager, EntityType type) {
		this.manager = manager;
		this.type = type;
	}
	public ObjectManager getManager() {
		return manager;
	}
	public ReferenceQueue<? super Object> getReferenceQueue() {
		return getManager().getFactory().getReferenceQueue();
	}
	@Override
	public AbstractExecutor getQueryRunner() {
		return manager.getRefRegistry();
	}
	public TypeManager getTypeRegistry() {
		return type.getTypeManager();
	}
	/**
	 * With this bit set and no object, isAlive reports false; setObject clears the bit.
	 */
	public void markUnloaded() {
		flags = flags | 0x20000000;
	}
	@Override
	public void setObject(Object object) {
		// A null object is rejected, and a new object replaces any reference wrapper with a strong
		// hold.
		if (object != null) {
			this.object = object;
			flags = flags & ~0x20000000;
		}
		else {
			throw new java.lang.RuntimeException();
		}			
	}
	@Override
	public Object getObject() {
		// Unwraps a soft or weak hold set by applyReferenceMode, so the result becomes null once
		// the referent is collected.
		if (object instanceof Reference) {
			return ((Reference<?>) object).get();
		}
		return object;
	}
	public void updateReference() {
		// Unlocked states of types with a delegate hold the instance through a reference;
		// otherwise a still reachable reference is turned back into a strong hold. The state must
		// be non-null here.
		if (! state.isLocked() && type.hasDelegate()) {
			applyReferenceMode();
		}
		else {
			isObjectAlive();
		}
	}
	public boolean isObjectAlive() {
		// Returns false only for a reference whose referent is gone; a live referent replaces the
		// reference, making the hold strong again.
		if (object instanceof Reference) {
			Object obj = ((Reference<?>) object).get();
			if (obj != null) {
				object = obj;				
			}
			else {
				return false;
			}
		}
		return true;
	}
	void applyReferenceMode() {
		// Only a strong, non-null instance is wrapped, and only while a manager is attached, so
		// repeated calls never nest references; any other fetch depth value leaves the hold
		// strong.
		if (object != null && manager != null && ! (object instanceof Reference)) {
			// 1: soft, 2: weak, 3: tracked soft, 4: tracked weak
			switch (manager.getFetchDepth()) {
			case 1:
				object = new SoftReference<Object>(object);
				break;
			case 2:
				object = new WeakReference<Object>(object);
				break;
			case 3:
				object = new EntryHashTable.SoftTrackedRef(object, this);
				break;
			case 4:
				object = new EntryHashTable.WeakTrackedRef(object, this);
				break;
			default:
				break;
			}
		}						
	}
	public void setType(EntityType type) {
		this.type = type;
	}
	@Override
	public EntityType getType() {
		return type;
	}
	@Override
	public int getTypeId() {
		return type.getId();
	}
	public void setPrimaryKey(Value key) {
		if (key == null) {
			throw new NullPointerException("Primary key is null");
		}
		// The key is stored in normalized form, so equals and hashCode work on normalized keys.
		this.primaryKey = SortValueUtil.normalize(key);
	}
	@Override
	public Value getPrimaryKey() {
		return primaryKey;
	}
	@Override
	public Value obtainPrimaryKey() {
		// The key is assigned from the instance on the first call only.
		if (primaryKey == null) {
			EntityHelper.assignPrimaryKey(this);
		}
		return primaryKey;
	}
	@Override
	public Object obtainKeyObject() {
		Value key = obtainPrimaryKey();
		// A composite array key becomes an identity object of the type; a single key is converted
		// with toObject.
		if (key instanceof ValueArray) {
			return type.createObjectIdentity(key, manager);
		}
		return key.toObject(); 
	}
	public void detach(boolean close) {
		// A pending lifecycle lock is released first. With close, the instance gets a detached
		// tracker, or null if creating one fails. Its graph is then walked before all container
		// links are dropped.
		if (isPendingLifecycle()) {
			manager.unlockEntity(this);
		}
		Object instance = getObject();
		// Embedded members are untracked only when the detach-embeddable property is set, whether
		// or not close is true.
		if (detachEmbeddable && instance != null) {
			type.getMembers().untrack(instance);			
		}
		if (close && !noDetach) {
			flags = flags | 0x40000000;
			if (instance != null) {
				if (instance instanceof Trackable) {
					try {
						Tracker tracker = getDetachTracker(manager);
						((Trackable) instance).__odbSetTracker(tracker);
					} catch (RuntimeException e) {
						((Trackable) instance).__odbSetTracker(null);						
					}
				}
				detachRecursive(instance, type);
			}
			// After this, isHollow, checkModify and loadInverse treat the entry as detached, and
			// writeDirtyState fails.
			state = null;
			manager = null;
			next = prev = null; 
			owner = null;
		}		
	}
	/**
	 * Read once at class load from a system property.
	 */
	static final boolean detachEmbeddable = Boolean.getBoolean("objectdb.temp.detach-embeddable");
	void detachRecursive(Object instance, EntityType ent) {
		// With ent null, the instance's own type decides the path. Collections and maps are walked
		// element by element, including map keys and values. An embeddable continues as that type,
		// and any other type ends the walk.
		if (ent == null) {
			if (instance == null) {
				return;
			}
			OType type = getTypeRegistry().getTypeOfInstance(instance);
			if (type.isCollection()) {
				for (Object child : (Collection<?>) instance) {
					detachRecursive(child, null);
				}
				return;
			}
			else if (type.isMap()) {
				for (Map.Entry<?,?> e : ((Map<?,?>) instance).entrySet()) {
					detachRecursive(e.getKey(), null);
					detachRecursive(e.getValue(), null);
				}
				return;
			}
			else if (type.isEmbeddable()) {
				ent = (EntityType) type;
			}
			else {
				return;
			}
		}
		EntityMembers members = ent.getMembers();
		if (members == null) {
			return;
		}
		// Collects members whose loaded collection content was dropped, so they can be registered
		// as unloaded for the instance after the loop.
		ObjectList<ObjectMember> unloaded = new ObjectList<ObjectMember>(2);
		for (ObjectMember member : members.getContentMembers().toArray()) {
			Object value = member.getReferenceValue(instance); 
			if (value != null) {
				if (value instanceof TrackableSysType) {
					TrackableSysType col = (TrackableSysType) value; 
					// A system collection whose content is not loaded has it cleared and the field
					// set to null (recorded for merge); otherwise the field gets its writeReplace
					// form. A failing setter is ignored, and the original value is still walked.
					boolean removeCol = col.__odbGetContent() != null;
					if (removeCol)
						col.__odbSetContent(null);
					try {
						member.setReferenceValue(instance, removeCol ? null : col.writeReplace());
						if (removeCol)
							unloaded.add(member);
					}
					catch (RuntimeException e) {}
				}
				detachRecursive(value, null);
			}
		}
		if (!unloaded.isEmpty()) {
			ObjectContainer.trackerRegistry.setUnloaded(instance, unloaded.toArray(new ObjectMember[unloaded.size()]));
		}
		// Unset inverse members become null, and a ClassProvider value is replaced by its resolved
		// value.
		for (ObjectMember member : members.getInverseMembers().toArray()) {
			if (member.isUnset(instance)) {
				member.setReferenceValue(instance, null);
			}			
			else {
				Object value = member.getReferenceValue(instance);
				if (value instanceof ClassProvider) {
					member.setReferenceValue(instance, ((ClassProvider) value).resolve());
				}
			}
		}
	}
	
	public void setState(EntityStateList state) {
		// Needs a non-null state, because updateReference reads it to choose how the instance is
		// held.
		this.state = state;
		updateReference();
	}
	public void changeState(EntityStateList s) {
		// Does nothing when already in s. Otherwise the entry leaves the old list, its links are
		// cleared and it is appended to s, which must be non-null.
		if (state != s) {
			if (state != null) {
				state.unlink(this);
				next = prev = null;
			}
			setState(s);
			s.add(this);			
		}
	}	
	public void clearState() {
		// Unlike changeState, this does not unlink the entry from its list or change how the
		// instance is held.
		state = null;
	}
	/**
	 * True for an entity known by its key whose fields are not loaded yet.
	 */
	public boolean isHollow() {
		// The lists are compared by identity, and a detached entry is never hollow.
		return state != null && manager != null && state == manager.stateTable.hollow;
	}
	public EntityStateList getState() {
		return state;
	}
	public EntityId getPrevious() {
		return prev;
	}
	public EntityId getNext2() {
		return next;
	}	
	// version	
	public void setVersion(long version) {		
		// Versions below 0xFFFF fit the low 16 bits; 0xFFFF itself is the marker for the overflow
		// path. For example, 5 replaces the low bits with 5, while 70000 stores 0xFFFF there and
		// 70000 in extra.version.
		if (version < 0xFFFFL) {
			flags = (flags & 0xFFFF0000) | (int) version;
		}
		else {
			flags = flags | 0xFFFF;
			if (extra == null) {
				extra = new ExtraData();
			}
			extra.version = version;									
		}
		ObjectMember versionMember = type.getMembers().getVersionMember();
		// The value is also copied into the instance's version member, but only for an
		// unregistered type.
		if (versionMember != null && !type.isRegistered()) {
			Object instance = getObject();
			versionMember.setNumericValue(instance, version);					
		}
	}
	@Override
	public long getVersion() {
		int value = ((int) flags) & 0xFFFF;
		// The marker means extra holds the full value; setVersion created extra before storing it.
		if (value == 0xFFFF) {
			return extra.version;
		}
		return value;
	}
	public void setLifecycleState(int level) {
		// Levels 0 to 3 and 6 first run the whole-entity modify check.
		switch (level) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 6:
			beforeModifyMember(-1);
			break;			
		default:
			break;
		}
		flags = flags & ~0x000F0000; 
		// The level is stored plus one in bits 16 to 19, so an unset field reads back as -1. For
		// example, level 2 stores 3 << 16; the level must stay below 15 to fit.
		flags = flags | ((level + 1) << 16);								
	}
	public int getLifecycleState() {
		int flags = this.flags >> 16;
		return (flags & 0x0F) - 1;
	}
	public int getLifecycleEvent() {
		return LifecycleEvents.lockTypeOf(getLifecycleState());
	}	
	public boolean isPendingLifecycle() {
		// An event of -1 from the lock type mapping means no lifecycle is pending.
		return getLifecycleEvent() != -1;
	}
	public void enlist(ObjectContainer container) {
		// The bit and the move to the enlisted list happen even without an instance; only with an
		// instance are the tracker registration and all extra data dropped.
		flags = flags | 0x100000;
		changeState(container.getStateTable().enlisted);
		if (object == null) {
			// A key lookup found nothing: its caller reports the entity as not found (throwing
			// here would also leave the other requests of the batch unmarked).
			return;
		}
		ObjectContainer.clearTracker(this);
		extra = null;
	}
	public void unenlist() {
		// Only the bit is cleared; the entry stays in whatever list it is in.
		flags = flags & ~0x100000;
	}
	public void setTrackedFlag(boolean token) {
		// The tracked bit disables orphan removal for system collections in shouldRemoveOrphans
		// and is required by removeStaleReferences.
		if (token) {
			flags = flags | 0x1000000;
		}
		else {
			flags = flags & ~0x1000000;
		}
	}
	public boolean isTrackedFlag() {
		return (flags & 0x1000000) != 0;
	}
	public void setPinned(boolean pinned) {
		if (pinned) {
			flags = flags | 0x400000; 
		}
		else {
			flags = flags & ~0x400000;
		}
	}
	public boolean isPinned() {
		return (flags & 0x400000) != 0;
	}
	/**
	 * Marks a new entity whose primary key is assigned later (by a commit generator), at the
	 * next flush or commit; until then it is not in the entity table.
	 */
	public void setIdPending(boolean pending) {
		if (pending) {
			// While this bit is set, applyState reassigns the key even when one exists.
			flags = flags | 0x200000;
		}
		else {
			flags = flags & ~0x200000;
		}
	}
	public boolean isIdPending() {
		return (flags & 0x200000) != 0;
	}
	/**
	 * Returns true if the entity is bound to the database by the current transaction: removed
	 * in it, and in the database (stored, or written by a flush), so that a new entity that
	 * takes its key replaces its record.
	 */
	public boolean isTransactionBound() {
		return state != null && state.isRemoved() && (state.isPending() || state.isModified());
	}
	/**
	 * Marks a new entity that takes the key of an entity of the transaction that is bound to the
	 * database (isTransactionBound): it is written as an update of that record, which replaces
	 * the removal of the same key.
	 */
	public void markForFlush() {
		flags = flags | 0x800000;
	}
	public boolean isMarkedForFlush() {
		return (flags & 0x800000) != 0;
	}
	/**
	 * Completes the persist of a new entity: a pending primary key (or, with force, any key) is
	 * assigned from the instance and the entity is entered in the table of its manager; with a
	 * state given, the entity moves to it.
	 */
	public void applyState(EntityStateList target, boolean force) {
		// The key is assigned before the table entry is added, because hashCode and equals use the
		// key.
		if (force || isIdPending() || primaryKey == null) {
			EntityHelper.assignPrimaryKey(this);
			setIdPending(false);
			manager.getObjectTable().putEntry(this);
		}
		if (target != null) {
			changeState(target);
		}
	}
	public void markModified() {
		flags = flags | 0x8000000;
	}
	public void clearModified() {
		flags = flags & ~0x8000000;
	}
	public boolean isModified() {
		// The bit is reported only when the small-object optimization is on: the system property
		// turns it off everywhere, and an attached manager must enable optimizeSmall.
		if (disableSmallOptimization) return false;		
		ObjectManager obm = getManager(); 
		if (obm == null || obm.getConfig().optimizeSmall) {
			return (flags & 0x8000000) != 0;
		}
		return false;
	}
	/**
	 * Read once at class load from a system property.
	 */
	static boolean disableSmallOptimization = Boolean.getBoolean("com.fenvedex.disable.optimization.small");
	public void markRefreshed() {
		flags = flags | 0x10000000;
	}
	public boolean isRefreshed() {
		return (flags & 0x10000000) != 0;
	}
	// ------------------------------------------------
	// dirty checking 
	// ------------------------------------------------
	@Override
	public boolean isDirty() {
		// Non-lazy states answer from the state alone and count as dirty only when newly created;
		// lazy states compare the bytes. The state must be non-null.
		if (! state.isLazy()) {
			return state.isNewlyCreated();
		}
		return writeDirtyState();
	}	
	public boolean writeDirtyState() {
		ObjectContainer container = manager;
		// A detached entry cannot be checked.
		if (container == null) {
			throw Messages.DETACHED_ENTITY.create(getType().getName());
		}
		// When the bytes differ, the result is true even if the modify check moved nothing; the
		// save callback runs only when the entry actually moved to a dirty state.
		if (isSerializedDirty()) {			
			if (checkModify(null, false)) {
				container.onSave(getObject(), type);				
			}
			return true;
		}
		return false;		
	}
	boolean isSerializedDirty() {
		Object object = getObject();
		// No instance or no snapshot means not dirty. A key computed from the instance that
		// differs from the stored key is an error.
		if (object != null && hasSnapshot()) {
			EntityMembers members = type.getMembers();
			if (! members.getKeyMembers().isEmpty()) {
				Value key = members.toValue(object);
				if (primaryKey != null && !key.equals(primaryKey)) {
					throw createStateError("modify a primary key of a managed object " + primaryKey + " => " + key);
				}
			}
			byte[] buffer = EntityHelper.serialize(object, this, false, false);
			byte[] snapshot = extra.snapshot;
			// A longer buffer is dirty at once; otherwise bytes are compared from the last one
			// down, and the first mismatch returns true.
			if (snapshot.length < buffer.length) {
				return true;
			}
			int i = buffer.length;
			while (i-- > 0) {
				if (buffer[i] != snapshot[i]) {
					return true;
				}	
			}
		}
		return false;
	}
	public BitArray getDirtyMembers() {
		// Without extra data this fails; with extra, the result stays null until checkModify marks
		// a member while change tracking is on.
		if (extra == null) {
			throw createStateError("check member dirty when tracking is disabled");
		}
		return extra.dirtyMembers;
	}
	public void saveSnapshot(byte[] b, boolean tracker) {
		Object object = getObject();
		ObjectManager obm = getManager();
		// The current instance is serialized afresh; nothing is stored for a detached entry, a
		// missing instance or a registered type.
		if (object != null && obm != null && !type.isRegistered()) {
			if (extra == null) {
				extra = new ExtraData();
			}
			extra.snapshot = EntityHelper.serialize(object, this, true, true);
		}
	}
	public boolean hasSnapshot() {
		return extra != null && extra.snapshot != null;
	}
	public void restoreSnapshot() {
		if (extra != null && extra.snapshot != null) {
			// Writes the saved snapshot bytes back into the instance.
			EntityHelper.restore(this, extra.snapshot);
		}
	}
	public void release() {
		Object instance = getObject();
		if (instance != null) {
			// The instance's fields are cleared through its type, then the snapshot and dirty
			// members are dropped while other extra data is kept.
			type.clearObject(instance);
		}
		clearSnapshot();
	}
	public void clearSnapshot() {
		if (extra != null) {
			extra.snapshot = null;
			extra.dirtyMembers = null;
		}
	}
	public void discard(boolean close) {
		ObjectContainer.clearTracker(this);
		// The table is keyed by primary key, so removal is attempted only with a key. It comes
		// before detach, because a closing detach sets manager to null.
		if (getPrimaryKey() != null) {
			manager.getObjectTable().removeEntry(this);
		}
		if (state != null) {
			state.unlink(this);
		}
		detach(close);
	}
	Object writeReplace() {
		// A detached tracker is returned only while the state is transactional; otherwise the
		// result is null.
		if (state != null && state.isTransactional()) {
			return getDetachTracker(null);
		}
		return null;
	}
	@Override
	public Tracker getDetachTracker(Object wr) {
		// Captures the type, key, current version and instance; wr is passed through.
		return new DetachedTracker(type, primaryKey, getVersion(), getObject(), wr);		
	}
	@Override
	public void collectTrackableOrphan(Object value) {
		// Collections and maps go to collectAllOrphans, and an entity is queued for deletion. An
		// embeddable is searched recursively through its orphan-removal members; null and other
		// values are ignored.
		if (value instanceof Collection || value instanceof Map) {
			collectAllOrphans(value);
			return;
		}
		if (value != null) {
			OType type = getTypeRegistry().getTypeOfInstance(value);
			if (type.isEntity()) {
				manager.addPendingDelete(value);				
			}			
			else if (type.isEmbeddable()) {
				for (ObjectMember member : ((EntityType) type).getMembers().getContentMembers().toArray()) {
					if (member.getMemberDef().isOrphanRemoval()) {
						collectTrackableOrphan(member.getReferenceValue(value));
					}
				}
			}
		}
	}
	void removeStaleReferences() {
		// Runs only for tracked entries that have a snapshot.
		if (isTrackedFlag() && hasSnapshot()) {			
			EntityMembers members = type.getMembers();
			if (members.hasContent(6)) {
				ObjectHashSet removed = new ObjectHashSet(11, 0.5f);
				TypeManager tym = getTypeRegistry();
				MemberList contents = members.getContentMembers();
				MemberList inverse = members.getInverseDependentMembers();
				// One reader and one set serve both passes: the snapshot with true, then a fresh
				// serialization with false. The position and header must be reset before each
				// pass.
				ByteReader in = new ByteReader(extra.snapshot);
				in.setPosition(0);
				in.readHeader();				
				contents.collectReferences(in, tym, removed, true);
				inverse.collectReferences(in, tym, removed, true);
				byte[] bytes = EntityHelper.serialize(getObject(), this, true, false);			
				in.setBytes(bytes, 0);
				in.setPosition(0);
				in.readHeader();
				contents.collectReferences(in, tym, removed, false);
				inverse.collectReferences(in, tym, removed, false);
				if (!removed.isEmpty()) {
					Object[] values = removed.toArray();
					// Each RefValue left in the set is loaded through the manager and queued for
					// pending deletion.
					for (Object value : values) {
						RefValue rfv = (RefValue) value;
						Object entity = manager.readField(rfv.getType(), rfv.getKey(), false);
						manager.addPendingDelete(entity);
					}									
				}																	
			}
		}
	}
	// ------------------------------------------------
	// EntityHandler
	// ------------------------------------------------	
	@Override
	public void beforeAccess(int memberOrdinal) {
		if (AccessTrace.enabled) {
			AccessTrace.record(type.getMembers().getMember(memberOrdinal).getMemberDef().getName());
		}
		// Versioned states that are not newly created reload under the container lock when they
		// are not the active state, or when auto-lock is on and no lifecycle is pending. After the
		// reload the entry must not be enlisted, and then the member is loaded.
		if (state != null && state.isVersioned()) {				
			try {
				if (! state.isNewlyCreated()) {
					ObjectContainer container = manager; 								
					if (container == null || container.isClosed()) {
						// ignore
					}
					else {
						boolean reload = state != container.getActiveState();
						boolean force = container.isAutoLock() && !isPendingLifecycle();
						// reload from database
						if (reload | force) {
							// synchronize container
							synchronized (container) {
								container.reloadEntity(this);
							}
							checkEnlisted();								
						}
					}
					accessMember(memberOrdinal);
				}
				else if (SystemInfo.tckMode && state.isRemoved()) {
					throw createStateError("access a deleted object");
				}						
			} catch (RuntimeException e) {
				// Runtime failures pass through the manager's error hook before being rethrown.
				throw translateError(e);
			}
		}
		else {
			// an unversioned state (e.g. read outside a transaction) loads a lazy member too
			accessMember(memberOrdinal);
		}
	}
	@Override
	protected void loadMember(MemberProxy proxy) {
		ObjectContainer container = manager;
		// A deleted entity that the commit detaches (loads suspended) has nothing to load.
		if (container != null && !container.isClosed() && state != null && !(state.isDeleted() && container.flushSuspended)) {
			synchronized (container) {
				// The load is registered with the current plan's maximum fetch depth and flushed
				// at once under the container lock.
				container.getLoader().registerCollectionLoad(proxy, container.currentFetchPlan().getMaxFetchDepth(), null, null);
				container.flushLoads();
			}
		}
	}
	@Override
	public void flushPending() {
		manager.flushLoads();
	}	
	@Override
	public boolean beforeModifyMember(int field) {
		try {
			ObjectMember member = null;
			// A negative field means the whole entity. explicit is true only on this path, so
			// orphan removal is collected only here.
			if (field >= 0) {
				member = type.getMembers().getMember(field);
			}
			return checkModify(member, true);					
		} catch (RuntimeException e) {
			throw translateError(e);
		}
	}
	@Override
	public boolean beforeModifySCO(Object sco) {
		try {
			// The member is the one that the system collection reports as its owner member.
			ObjectMember member = (ObjectMember) ((TrackableSysType) sco).__odbGetMember();
			return checkModify(member, false);					
		} catch (RuntimeException e) {
			throw translateError(e);
		}
	}
	@Override
	public boolean beforeModifyEmbedded(int field) {
		try {
			ObjectMember member = null;
			if (field < 0) {
				member = null;
			}
			else {
				member = type.getMembers().getMember(field);
			}
			return checkModify(member, false);					
		} catch (RuntimeException e) {
			throw translateError(e);
		}
	}
	boolean checkModify(ObjectMember member, boolean explicit) {
		ObjectContainer container = manager;
		if (container == null) return false;
		synchronized (container) {
			// The whole-entity state change runs when there is no member or the member has no
			// definition.
			if (member == null) {
				return applyModifyState();
			}
			else {
				FieldDef memberDef = member.getMemberDef(); 
				if (state == null) {
					return false;				
				}
				else if (memberDef == null) {
					return applyModifyState();
				}
				else if (state.isTransactional() && memberDef.isPrimaryKey()) {					
					throw createStateError("modify a primary key of a managed object");
				}
				else {
					boolean stored = false;
					// Transient members change no state but are still marked dirty below.
					if (! memberDef.isTransient()) {
						stored = applyModifyState();
					}
					if (explicit && memberDef.isOrphanRemoval()) {
						collectTrackableOrphan(member.getReferenceValue(getObject()));
					}
					// mark member as dirty
					if (container.isTrackChanges()) {
						if (extra == null) {
							extra = new ExtraData();
						}
						if (extra.dirtyMembers == null) {
							extra.dirtyMembers = new BitArray();
						}
						extra.dirtyMembers.set(member.getMemberIx());						
					}
					return stored;
				}				
			}
		}		
	}
	/**
	 * Returns true when the entry moved to a dirty state and its version rose.
	 */
	public boolean applyModifyState() {
		// The top flag bit makes a nested call during the change return false; finally clears it,
		// even on an exception.
		if ((flags & 0x80000000) != 0) {			
			return false;
		}
		flags = flags | 0x80000000;
		try {
			ObjectContainer container = manager;		
			StateConstants states = container.getStateTable();				
			EntityStateList state = getState();
			if (! container.isActive()) {
				if (! state.isTransactional()) {
					return false;
				}
				else if (! container.getNontransactionalWrite()) {
					throw Messages.NON_TRANSACTIONAL_WRITE.create("modify a managed object");
				}
			}		
			if (state.isReadOnly()) {
				// An already dirty read-only entry moves to dirtyReadOnly once, and later calls
				// return false. A clean one moves to the transactional or nontransactional dirty
				// list. Both moves raise the version.
				if (state.isDirty()) {
					if (state != states.dirtyReadOnly) {
						changeState(states.dirtyReadOnly);				
						setVersion(getVersion() + 1);
						return true;
					}
					return false;
				}
				else {
					if (container.isActive()) {
						changeState(states.transactionalDirty);
					}
					else {
						changeState(states.nontransactionalDirty);
					}					
					setVersion(getVersion() + 1);
					return true;
				}				
			}
			// Newly created entries stay where they are and report false.
			if (state.isNewlyCreated()) {
				if (SystemInfo.tckMode && state.isRemoved()) {
					throw createStateError("modify a deleted object");
				}
				return false;
			}
			else if (! state.isTransactional()) {
				if (! state.isLazy()) {
					saveSnapshot(null, false);
				}
				changeState(states.untrackedDirty);
				return false;
			}
			else if (state.isLazy()) {
				// The entry locks exclusively under auto-lock and moves to the active state, or to
				// defaultActive when a lifecycle is pending and the active state is not detached.
				// The common steps below still follow.
				if (! state.isNewlyCreated() && container.isAutoLock()) { 
					container.lockExclusive(this, 5, container.lockTimeout);
				}
				EntityStateList actState = container.getActiveState();
				if (isPendingLifecycle() && !actState.isDetached()) {
					actState = states.defaultActive;
				}
				changeState(actState);
			}
			else if (state != container.getActiveState()){ 
				// For another transactional state, the entity is retrieved with the current fetch
				// plan, using lock mode 5 under auto-lock. The load is flushed, and the entry must
				// not be enlisted afterwards.
				LoadRequest req = new LoadRequest(this);
				if (container.isAutoLock()) {
					req.lockMode = 5;
				}
				req.fetchPlan = container.currentFetchPlan();
				container.executeRetrieve(req);
				container.flushLoads();
				checkEnlisted();
			}
			else {
				// Already active: lock under auto-lock and keep a snapshot when values are to be
				// restored.
				if (container.isAutoLock()) {
					container.lockExclusive(this, 5, container.lockTimeout);
				}
				if (container.getRestoreValues()) {
					saveSnapshot(null, true);
				}
			}
			// Every transactional path ends here: the detach callback runs, the entry moves to the
			// dirty list for the current transaction mode, and the version rises by one, for
			// example from 4 to 5.
			container.onDetach(getObject(), getType());
			if (container.isActive()) {
				changeState(states.transactionalDirty);
			}
			else {
				changeState(states.nontransactionalDirty);
			}
			setVersion(getVersion() + 1);	
			return true;
		} 		
		finally {
			flags = flags & ~0x80000000;
		}
	}
	@Override
	public void afterModify() {
		manager.onSave(getObject(), type);
	}
	@Override
	protected boolean shouldRemoveOrphans(Object instance) {
		// A ClassProvider answers from its member's orphan-removal setting. Any other value is
		// cast to a system collection and qualifies only when the entry is untracked, the
		// collection is dependent and the state is transactional.
		if (instance instanceof ClassProvider) {
			ClassProvider cursor = (ClassProvider) instance;
			return cursor.getMember().getMemberDef().isOrphanRemoval();
		}
		TrackableSysType sco = (TrackableSysType) instance;
		return (! isTrackedFlag()) && sco.__odbIsDepended() && state.isTransactional();
	}
	@Override
	public OReader newTypeReader() {
		ObjectManager manager = this.manager;		 
		ValueReader reader = new ValueReader(manager, false);
		// The reader gets this entry as owner only while a state exists and no closing detach has
		// happened.
		if (state != null && (flags & 0x40000000) == 0) {
			reader.setOwnerTracker(this);
		}
		return reader;
	}	
	@Override
	public void registerSortedCollection(TrackableSysType sorted) {
		if (manager != null) {
			manager.addTrackable(sorted);
		}
	}
	@Override
	public Object loadInverse(OMember tag) {
		// Returns null when detached or closed; otherwise builds a lazy reference value under the
		// container lock.
		ObjectContainer container = manager;
		if (container == null) return null;
		synchronized (container) {
			if (container.isClosed()) return null;
			return ((ObjectMember) tag).newLazyRefValue(newRef(), container.getRefRegistry());
		}		
	}
	
	@Override
	public void extractCollection(Collection coll, OType entityType, Object value) {
		if (manager != null) {
			synchronized (manager) {
				// The superclass fills the collection, each element is prefetched, and the pending
				// loads are flushed together, all under the manager lock.
				super.extractCollection(coll, entityType, value);
				for (Object object : coll) {
					 manager.prefetch(object);
				}
				flushPending();				
			}
		}		
	}
	@Override
	public void extractMap(Map map, OType type, Object value) {
		if (manager != null) {
			synchronized (manager) {
				super.extractMap(map, type, value);
				// Both keys and values are prefetched before one flush.
				for (Map.Entry<?,?> entry : ((Map<?,?>) map).entrySet()) {
					 manager.prefetch(entry.getKey());
					 manager.prefetch(entry.getValue());
				}
				flushPending();				
			}
		}		
	}
	// ------------------------------------------------
	// hash entry
	// ------------------------------------------------
	@Override
	public void setNext(HashEntry next) {
		// The hash chain reuses the owner field, so next must be an EntityId or null.
		this.owner = (EntityId) next;
	}
	@Override
	public HashEntry getNext() {
		return owner;
	}	
	public int getFreeSlot() {
		return 0;
	}
	// ------------------------------------------------
	// misc
	// ------------------------------------------------
	@Override
	public boolean isAlive() {
		// A reference is alive while its referent is. A strong hold is dead only when the object
		// is null and the unloaded bit is set.
		if (object instanceof Reference) {
			return ((Reference<?>) object).get() != null;
		}
		return object != null || (flags & 0x20000000) == 0;
	}
	@Override
	public boolean equals(Object other) {
		// Both keys must be set and other must be an EntityId; equality needs matching keys and
		// matching type ids.
		EntityId that = (EntityId) other;
		if (this.primaryKey.equals(that.primaryKey)
			&& that.type.getId() == this.type.getId()) {
			return true;
		}
		return false;
	}
	@Override
	public int hashCode() {
		// Only the key is hashed, which is consistent with equals; a key is required.
		return primaryKey.hashCode(); 
	}
	public boolean hasExtraCache() {
		return extra != null && extra.cache != null;
	}
	HashEntry getOrCreateExtra() {
		// The extra data and its cache are created on demand, and the extra data is returned as
		// the hash entry.
		if (extra == null) {
			extra = new ExtraData();
		}
		if (extra.cache == null) {
			extra.initCache(this);
		}
		return extra;
	}
	RuntimeException translateError(RuntimeException e) {
		// The caller throws the returned exception, which the manager's hook may have replaced.
		if (manager != null) {
			e = manager.onDbError(e);
		}
		return e;
	}
	public boolean isEnlisted() {
		return (flags & 0x100000) != 0;
	}
	public void checkEnlisted() {
		// Throws when the enlisted bit is set, naming this entry and carrying its instance.
		if (isEnlisted()) {
			throw Messages.ENTITY_NOT_AVAILABLE.create(toString()).withFailedObject(getObject());
		}
	}
	public UserException createStateError(String op) {		
		return ObjectContainer.newExceptionStateMismatch(op, getObject()).append(": " + this);
	}
	@Override
	public String toString() {
		return type.getName() + "#" + getPrimaryKey();
	}		
}
