package com.fenvedex.core;

import java.util.HashMap;
import java.util.HashSet;

/**
 * The locks that sessions hold on keys (objects, names) in this process: any number of shared
 * owners, or one exclusive owner. A session may upgrade its shared lock when it is the only owner.
 */
final class LockTable {

	/**
	 * At most one of the fields is in use by another session at a time. A session holding the
	 * exclusive lock is not also kept in shared.
	 */
	static final class Entry {
		SessionId exclusive;
		final HashSet<SessionId> shared = new HashSet<>(4);

		boolean isFree() {
			return exclusive == null && shared.isEmpty();
		}
	}

	final HashMap<Object, Entry> entries = new HashMap<>();

	/**
	 * Takes a shared or exclusive lock on a key for a session, waiting up to timeout milliseconds
	 * (0 or less: no wait) while another session holds a conflicting lock. Returns false if the
	 * lock was not taken.
	 */
	synchronized boolean lock(SessionId sid, Object key, boolean exclusive, long timeout) {
		// The deadline is fixed once, so repeated waits after wakeups share a single time budget.
		long deadline = (timeout > 0) ? System.currentTimeMillis() + timeout : 0L;
		Entry e = entries.get(key);
		if (e == null) {
			e = new Entry();
			// The entry exists while this thread waits. It is removed again on failure if it is
			// still free.
			entries.put(key, e);
		}
		while (!canLock(e, sid, exclusive)) {
			long left = deadline - System.currentTimeMillis();
			// A timeout of 0 or less fails at once when the lock conflicts.
			if (timeout <= 0 || left <= 0) {
				if (e.isFree()) {
					entries.remove(key);
				}
				return false;
			}
			try {
				// wait releases the monitor. unlock, release and releaseAll call notifyAll to wake
				// waiters.
				wait(left);
			} catch (InterruptedException ex) {
				// Restores the interrupt flag and gives up the lock request.
				Thread.currentThread().interrupt();
				return false;
			}
			// The entry may have been dropped and replaced while this thread waited:
			e = entries.get(key);
			if (e == null) {
				e = new Entry();
				entries.put(key, e);
			}
		}
		if (exclusive) {
			// An upgrade drops the shared entry, so the session then holds only the exclusive
			// lock.
			e.shared.remove(sid);
			e.exclusive = sid;
		} else if (e.exclusive != sid) {
			e.shared.add(sid);
		}
		return true;
	}

	static boolean canLock(Entry e, SessionId sid, boolean exclusive) {
		if (e.exclusive != null) {
			// The exclusive owner, compared by identity, passes for either kind. Everyone else
			// waits.
			return e.exclusive == sid;
		}
		if (!exclusive) {
			return true;
		}
		// An upgrade is allowed only when this session is the sole shared owner.
		return e.shared.isEmpty() || (e.shared.size() == 1 && e.shared.contains(sid));
	}

	/**
	 * Releases the locks of a session on a key: exclusive and shared (both false: any).
	 */
	synchronized void unlock(SessionId sid, Object key, boolean exclusive, boolean shared) {
		Entry e = entries.get(key);
		if (e == null) {
			return;
		}
		// With both flags false, both kinds are released.
		boolean any = !exclusive && !shared;
		if ((exclusive || any) && e.exclusive == sid) {
			e.exclusive = null;
		}
		if (shared || any) {
			e.shared.remove(sid);
		}
		if (e.isFree()) {
			entries.remove(key);
		}
		// Wakes waiters even when this session held nothing on the key.
		notifyAll();
	}

	/**
	 * Releases every lock on a key, whichever session holds it.
	 */
	synchronized void release(Object key) {
		// Waiters are woken only when an entry was removed.
		if (entries.remove(key) != null) {
			notifyAll();
		}
	}

	/**
	 * Releases every lock that a session holds.
	 */
	synchronized void releaseAll(SessionId sid) {
		java.util.Iterator<Entry> i = entries.values().iterator();
		while (i.hasNext()) {
			Entry e = i.next();
			if (e.exclusive == sid) {
				e.exclusive = null;
			}
			e.shared.remove(sid);
			if (e.isFree()) {
				i.remove();
			}
		}
		// Wakes waiters after the scan, once for all keys freed.
		notifyAll();
	}
}
