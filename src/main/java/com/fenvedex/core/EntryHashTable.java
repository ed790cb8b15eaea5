package com.fenvedex.core;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;

/**
 * The entity table of an object manager: maps a type id and a primary key to the EntityId of the
 * manager for that object. Entries are chained by their hash link (EntityId.getNext); an entry
 * whose instance was collected is dropped lazily.
 */
public final class EntryHashTable extends ChainedHashTable {

	final ObjectContainer container;

	public EntryHashTable(ObjectContainer container) {
		// The initial capacity and load factor are passed to ChainedHashTable as they stand.
		super(1023, 0.75f);
		this.container = container;
	}

	/**
	 * The entry of a type and a key, or null. With byKey, an entry of a subtype of the type also
	 * matches (a lookup by a key of a base class); otherwise the type ids must be equal.
	 */
	public EntityId findEntry(int typeId, Value key, boolean byKey) {
		// The key is normalized before it is hashed and compared, so a stored primaryKey must be
		// in the same normalized form or it is never found.
		key = SortValueUtil.normalize(key);
		// The array is read once, so the bucket index and the chain walk use the same array.
		HashEntry[] table = this.table;
		// The sign bit is masked so that a negative hash still gives an index from 0 to length -
		// 1.
		int ix = (key.hashCode() & 0x7FFFFFFF) % table.length;
		for (HashEntry e = table[ix]; e != null; e = e.getNext()) {
			EntityId ent = (EntityId) e;
			if (key.equals(ent.primaryKey)) {
				int entTypeId = ent.type.getId();
				// The first entry in the chain with an equal key and a matching type wins, so with
				// byKey a subtype entry can come before an entry of the exact type.
				if (entTypeId == typeId || (byKey && container.getTypeManager().isSubtypeOf(entTypeId, typeId))) {
					return ent;
				}
			}
		}
		return null;
	}

	/**
	 * Adds an entry, which must have a primary key; an entry equal to it (same type and key) is
	 * replaced and returned (null: none).
	 */
	public EntityId putEntry(EntityId ent) {
		return (EntityId) addOrReplace(ent, false);
	}

	/**
	 * The instance reference of an EntityId of a manager whose fetch depth asks for tracked
	 * references (EntityId.applyReferenceMode): once the instance is collected, the purger
	 * thread removes the entry from its state (and so from its manager's table).
	 */
	interface TrackedRef {
		EntityId getEntity();
	}

	public static final class SoftTrackedRef extends SoftReference<Object> implements TrackedRef {

		final EntityId entity;

		public SoftTrackedRef(Object instance, EntityId entity) {
			// The reference is registered on the entity's queue, so once the instance is collected
			// the reference is queued for the purger.
			super(instance, entity.getReferenceQueue());
			this.entity = entity;
		}

		@Override
		public EntityId getEntity() {
			return entity;
		}
	}

	public static final class WeakTrackedRef extends WeakReference<Object> implements TrackedRef {

		final EntityId entity;

		public WeakTrackedRef(Object instance, EntityId entity) {
			super(instance, entity.getReferenceQueue());
			this.entity = entity;
		}

		@Override
		public EntityId getEntity() {
			return entity;
		}
	}

	/**
	 * Removes the entries whose instances were collected, as their references are queued; runs
	 * until interrupted (ObjectManagerFactory.close).
	 */
	public static final class WeakRefPurger extends Thread {

		final ReferenceQueue<Object> queue;

		public WeakRefPurger(ReferenceQueue<Object> queue) {
			super("EntityRefPurger");
			this.queue = queue;
			// As a daemon, the purger does not keep the JVM alive.
			setDaemon(true);
		}

		@Override
		public void run() {
			while (!isInterrupted()) {
				Reference<?> ref;
				try {
					// This blocks until a reference is queued; an interrupt during the wait ends
					// the thread.
					ref = queue.remove();
				} catch (InterruptedException e) {
					return;
				}
				// Other references on the same queue are taken and ignored.
				if (ref instanceof TrackedRef) {
					purge(ref, ((TrackedRef) ref).getEntity());
				}
			}
		}

		/**
		 * An entry that still holds the collected reference (not reloaded with a new instance)
		 * leaves its state, under the lock of its manager; a detached entry is left alone.
		 */
		static void purge(Reference<?> ref, EntityId ent) {
			ObjectManager manager = ent.manager;
			if (manager == null) {
				return;
			}
			synchronized (manager) {
				EntityStateList state = ent.state;
				// An entry reloaded since then holds a new reference, and the stale queued one
				// must not remove it.
				if (ent.object == ref && state != null) {
					state.remove(ent);
				}
			}
		}
	}
}
