package com.fenvedex.core;

import com.fenvedex.spi.Tracker;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

/**
 * The trackers of the instances that cannot hold one themselves (not Trackable), shared by all
 * the object managers, and the members that a detach left unloaded (of any instance). An
 * instance is found by identity (its equals and hashCode are not used), and is held weakly: an
 * entry whose instance was collected is dropped.
 */
final class TrackerRegistry {

	/** An entry: the instance (weakly), its identity hash, its tracker and its unloaded members. */
	static final class Entry extends WeakReference<Object> {
		/**
		 * Kept so that purge and rehash can still place the entry after its instance is collected.
		 */
		final int hash;
		EntityId tracker;
		/** The members that the detach left unloaded, or null. */
		ObjectMember[] unloaded;
		Entry next;

		Entry(Object instance, int hash, ReferenceQueue<Object> queue) {
			super(instance, queue);
			this.hash = hash;
		}
	}

	final ReferenceQueue<Object> queue = new ReferenceQueue<Object>();

	/**
	 * The length stays odd: rehash makes 2n+1 (127, 255, 511).
	 */
	Entry[] table = new Entry[127];

	int size;

	/**
	 * Registers the tracker of the instance it tracks (replacing an earlier tracker of it).
	 */
	synchronized void add(EntityId tracker) {
		Object instance = tracker.getObject();
		// A tracker whose instance is already collected is not registered.
		if (instance != null) {
			entry(instance, true).tracker = tracker;
		}
	}

	/**
	 * Records the members that the detach of an instance left unloaded (set to null), which a
	 * merge of the instance leaves as they are stored.
	 */
	synchronized void setUnloaded(Object instance, ObjectMember[] members) {
		entry(instance, true).unloaded = members;
	}

	synchronized ObjectMember[] getUnloaded(Object instance) {
		Entry e = entry(instance, false);
		return e == null ? null : e.unloaded;
	}

	/**
	 * The entry of an instance, or with create a new one when it has none (else null).
	 */
	Entry entry(Object instance, boolean create) {
		// The callers here hold the registry's lock. Purging first keeps collected entries out of
		// the count that triggers growth.
		purge();
		int hash = System.identityHashCode(instance);
		for (Entry e = table[index(hash, table.length)]; e != null; e = e.next) {
			if (e.get() == instance) {
				return e;
			}
		}
		if (!create) {
			return null;
		}
		// The table grows when the entries reach its length, which keeps chains near one entry on
		// average.
		if (size >= table.length) {
			rehash();
		}
		int ix = index(hash, table.length);
		Entry e = new Entry(instance, hash, queue);
		e.next = table[ix];
		table[ix] = e;
		size++;
		return e;
	}

	/**
	 * Removes the entry of a tracker (found by the instance that it tracks, or by the tracker
	 * when the instance is gone).
	 */
	synchronized void remove(EntityId tracker) {
		Object instance = tracker.getObject();
		if (instance != null) {
			int hash = System.identityHashCode(instance);
			int ix = index(hash, table.length);
			for (Entry e = table[ix], prev = null; e != null; prev = e, e = e.next) {
				// Matching the tracker too keeps an entry that add has since given a newer
				// tracker. Unlinking also drops the entry's unloaded members.
				if (e.get() == instance && e.tracker == tracker) {
					unlink(ix, prev, e);
					return;
				}
			}
		} else {
			// The instance is gone, so every bucket is searched; an entry already purged is simply
			// not found.
			for (int ix = 0; ix < table.length; ix++) {
				for (Entry e = table[ix], prev = null; e != null; prev = e, e = e.next) {
					if (e.tracker == tracker) {
						unlink(ix, prev, e);
						return;
					}
				}
			}
		}
	}

	/**
	 * Returns the tracker of an instance, or null.
	 */
	synchronized Tracker get(Object instance) {
		// A null instance would match an entry that was cleared but not yet purged.
		Entry e = instance == null ? null : entry(instance, false);
		return e == null ? null : e.tracker;
	}

	static int index(int hash, int length) {
		// The mask keeps a negative hash from giving a negative index: -5 gives 2147483643, and
		// 2147483643 % 127 is 3.
		return (hash & 0x7FFFFFFF) % length;
	}

	void unlink(int ix, Entry prev, Entry e) {
		if (prev == null) {
			table[ix] = e.next;
		} else {
			prev.next = e.next;
		}
		e.next = null;
		size--;
	}

	/**
	 * Drops the entries whose instances were collected.
	 */
	void purge() {
		for (Object ref; (ref = queue.poll()) != null; ) {
			Entry dead = (Entry) ref;
			int ix = index(dead.hash, table.length);
			for (Entry e = table[ix], prev = null; e != null; prev = e, e = e.next) {
				if (e == dead) {
					unlink(ix, prev, e);
					break;
				}
			}
		}
	}

	void rehash() {
		Entry[] old = table;
		Entry[] t = new Entry[old.length * 2 + 1];
		for (Entry head : old) {
			for (Entry e = head, next; e != null; e = next) {
				next = e.next;
				int ix = index(e.hash, t.length);
				e.next = t[ix];
				t[ix] = e;
			}
		}
		table = t;
	}
}
