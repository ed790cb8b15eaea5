package com.fenvedex.core;

/**
 * The snapshots of a database file that are in use, from the oldest to the current one (the
 * state of the last commit). The collection holds one user of the current snapshot; a snapshot
 * that is no longer current leaves when its last user gives it back, and the page content that
 * only it needed is dropped.
 */
public final class SnapshotCollection {

	final DataFile file;
	final PageCache pageCache;

	/** The first of the chain of snapshots in use, linked by Snapshot.next. */
	Snapshot oldest;
	/** The last of the chain. */
	Snapshot current;

	public SnapshotCollection(DataFile file, PageCache pageCache) {
		this.file = file;
		this.pageCache = pageCache;
	}

	public PageCache getPageCache() {
		return pageCache;
	}

	public DataFile getFile() {
		return file;
	}

	/**
	 * Returns the tree definitions by tree id.
	 */
	public IntObjectMap getIndexes() {
		return file.getEngine().getStorageSnapshot().getTrees();
	}

	/**
	 * Makes the snapshot of a new commit (or of the opened file) the current one. Its creation
	 * user is the collection's.
	 */
	public synchronized void publish(Snapshot snapshot) {
		Snapshot previous = current;
		// The first snapshot published starts the chain.
		if (previous == null) {
			oldest = snapshot;
		} else {
			previous.setNext(snapshot);
		}
		current = snapshot;
		if (previous != null) {
			// The collection's user moves to the new snapshot. The previous one leaves now if
			// nobody else uses it.
			release(previous);
		}
	}

	/**
	 * Returns the current snapshot, without a user for the caller.
	 */
	public synchronized Snapshot getCurrent() {
		return current;
	}

	/**
	 * Returns the snapshot of the given transaction (-1: the current one) with one more user, or
	 * null if it is not in use any more.
	 */
	public synchronized Snapshot acquire(long transactionId) {
		if (current == null) {
			return null;
		}
		Snapshot found = null;
		// -1 (any negative id) means the current snapshot.
		if (transactionId < 0) {
			found = current;
		} else {
			// Returns null when the transaction's snapshot has already left the chain.
			for (Snapshot s = oldest; s != null; s = s.getNext()) {
				if (s.getTransactionId() == transactionId) {
					found = s;
					break;
				}
			}
		}
		if (found != null) {
			found.addUser();
		}
		return found;
	}

	/**
	 * Removes one user of a snapshot. A snapshot left without users leaves the chain, unless it is
	 * the current one.
	 */
	public synchronized void release(Snapshot snapshot) {
		// The current snapshot stays in the chain even without users.
		if (snapshot.releaseUser() > 0 || snapshot == current) {
			return;
		}
		Snapshot before = null;
		for (Snapshot s = oldest; s != null; before = s, s = s.getNext()) {
			if (s == snapshot) {
				if (before == null) {
					oldest = s.getNext();
				} else {
					before.setNext(s.getNext());
				}
				s.setNext(null);
				// The removed snapshot was never the current one, so the chain still holds at
				// least the current snapshot and oldest is not null. Page content older than the
				// new oldest is dropped.
				pageCache.purge(oldest.getTransactionId());
				return;
			}
		}
	}

	/**
	 * Returns the transaction of the oldest snapshot in use.
	 */
	public synchronized long getOldestTransactionId() {
		// Needs at least one published snapshot.
		return oldest.getTransactionId();
	}

	/**
	 * Forgets all snapshots, when the file is closed.
	 */
	public synchronized void clear() {
		oldest = null;
		current = null;
		pageCache.clear();
	}
}
