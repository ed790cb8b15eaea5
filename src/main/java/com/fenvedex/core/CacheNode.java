package com.fenvedex.core;

/**
 * Entry of a BoundedHashCache: a link in its bucket chain and in its list of nodes in order of
 * use. A node that is not in the use list has null use links.
 */
public abstract class CacheNode implements HashEntry {

	/** The next node of the bucket chain. */
	HashEntry next;

	/** The neighbour used less recently (for the least recently used: the most recently used). */
	CacheNode lru;

	/** The neighbour used more recently (for the most recently used: the least recently used). */
	CacheNode mru;

	@Override
	public void setNext(HashEntry next) {
		// Sets only the bucket chain link. The use-order links lru and mru are kept separately, so
		// the two lists change independently.
		this.next = next;
	}

	@Override
	public HashEntry getNext() {
		return next;
	}

	/**
	 * Always true, so no node ever counts as dead to its bucket chain.
	 */
	@Override
	public boolean isAlive() {
		// A node leaves its cache only when it is removed or evicted.
		return true;
	}

	/**
	 * Returns true if this node is the one stored for the key.
	 */
	public abstract boolean matchKey(Object key);

	/**
	 * Returns the memory this node is counted for against the cache's size bound.
	 */
	public abstract int size();
}
