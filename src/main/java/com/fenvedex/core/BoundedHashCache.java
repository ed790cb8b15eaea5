package com.fenvedex.core;

import java.util.Arrays;

/**
 * Hash table of CacheNodes that also keeps its nodes in order of use, so that the least recently
 * used can be dropped when the cache outgrows its bound: a total size (the sum of the nodes'
 * size()) or a node count. A bound of 0 means none. The bucket of a node is its hash code, sign
 * bit cleared, modulo the table length.
 */
public class BoundedHashCache {

	HashEntry[] table;

	/** The number of nodes in the table. */
	int count;

	/** The count past which the table grows. */
	int threshold;

	final float loadFactor;

	/** The most nodes kept, or 0. */
	int maxCount;

	/** The sum of the size() of the nodes in the use list. */
	long size;

	/** The largest total size kept, or 0. */
	long maxSize;

	/** The least recently used node, or null if none is in use; its lru link is the most recently used. */
	CacheNode tail;

	public BoundedHashCache(int capacity, float loadFactor, int maxCount, long maxSize) {
		this.loadFactor = loadFactor;
		this.maxCount = maxCount;
		this.maxSize = maxSize;
		table = newNodeArray(capacity);
		threshold = (int) (capacity * loadFactor);
	}

	protected HashEntry[] newNodeArray(int size) {
		return new HashEntry[size];
	}

	/**
	 * Links a node that is not in the use list as the most recently used.
	 */
	void touch(CacheNode node) {
		// The use list is a ring: a single node links to itself both ways.
		if (tail == null) {
			node.lru = node;
			node.mru = node;
			tail = node;
		} else {
			// From tail the mru links run oldest to newest, and the newest's mru wraps to tail;
			// the new node goes between them.
			CacheNode newest = tail.lru;
			node.lru = newest;
			node.mru = tail;
			newest.mru = node;
			tail.lru = node;
		}
	}

	/**
	 * Takes a node out of the use list (it stays in the table).
	 */
	void unlink(CacheNode node) {
		// A node whose mru is itself is alone in the ring.
		if (node.mru == node) {
			tail = null;
		} else {
			node.lru.mru = node.mru;
			node.mru.lru = node.lru;
			if (tail == node) {
				// The next newer node becomes the oldest.
				tail = node.mru;
			}
		}
		// A null lru marks a node as out of the use list; get and remove test it.
		node.lru = null;
		node.mru = null;
	}

	/**
	 * Adds a node at the head of a bucket chain.
	 */
	void insert(int index, CacheNode node) {
		node.next = table[index];
		table[index] = node;
		count++;
	}

	/**
	 * Grows the table when it holds more nodes than its load factor allows. Bucket indexes
	 * computed before the call are stale afterwards.
	 */
	void ensureCapacity() {
		// E.g. capacity 11 at load factor 0.75 gives threshold 8; at count 8 the table grows to
		// 23, threshold 17.
		if (count < threshold) {
			return;
		}
		HashEntry[] old = table;
		int capacity = old.length * 2 + 1;
		HashEntry[] t = newNodeArray(capacity);
		for (int i = old.length; i-- > 0;) {
			HashEntry x = old[i];
			while (x != null) {
				HashEntry next = x.getNext();
				// Clearing the sign bit keeps the modulo non-negative.
				int index = (x.hashCode() & 0x7FFFFFFF) % capacity;
				x.setNext(t[index]);
				t[index] = x;
				x = next;
			}
		}
		table = t;
		threshold = (int) (capacity * loadFactor);
	}

	/**
	 * Drops a node (the caller passes the least recently used, tail) from the use list and the
	 * table, and takes its size off the total.
	 */
	void evictOldest(CacheNode node) {
		unlink(node);
		size -= node.size();
		// The bucket is taken from the current table length, so it matches after growth.
		int index = (node.hashCode() & 0x7FFFFFFF) % table.length;
		HashEntry x = table[index], prev = null;
		while (x != null && x != node) {
			prev = x;
			x = x.getNext();
		}
		// A node not found in its bucket leaves count unchanged.
		if (x != null) {
			if (prev == null) {
				table[index] = x.getNext();
			} else {
				prev.setNext(x.getNext());
			}
			count--;
		}
	}

	/**
	 * Returns the node stored for a key, now the most recently used, or null.
	 */
	public CacheNode get(Object key) {
		int index = (key.hashCode() & 0x7FFFFFFF) % table.length;
		for (HashEntry x = table[index]; x != null; x = x.getNext()) {
			CacheNode node = (CacheNode) x;
			if (node.matchKey(key)) {
				// Already in the use list: taken out first so touch can relink it as newest.
				if (node.lru != null) {
					unlink(node);
				}
				touch(node);
				return node;
			}
		}
		return null;
	}

	/**
	 * Adds a node as the most recently used, and drops the least recently used while the cache is
	 * over its bounds.
	 */
	public void put(CacheNode node) {
		// Grows before the bucket index is taken, since growth changes the table length.
		ensureCapacity();
		insert((node.hashCode() & 0x7FFFFFFF) % table.length, node);
		touch(node);
		size += node.size();
		// Older nodes go first; the new node is dropped as well only once every older one is gone
		// and the bounds are still exceeded.
		trim();
	}

	/**
	 * Drops a node from the cache.
	 */
	public void remove(CacheNode node) {
		// Only a node in the use list is dropped, so a second call does nothing.
		if (node.lru != null) {
			evictOldest(node);
		}
	}

	/**
	 * Sets the bound of the cache (a total size if the cache is bounded by size, else a count) and
	 * drops the least recently used nodes that are over it.
	 */
	public void setCapacity(long capacity) {
		// A cache bounded by size stays bounded by size; otherwise the value becomes the count
		// bound, cast to int.
		if (maxSize != 0) {
			maxSize = capacity;
		} else {
			maxCount = (int) capacity;
		}
		trim();
	}

	/**
	 * Drops the least recently used nodes while the cache is over its bounds.
	 */
	void trim() {
		while (tail != null && ((maxSize != 0 && size > maxSize) || (maxCount != 0 && count > maxCount))) {
			evictOldest(tail);
		}
	}

	/**
	 * Drops every node.
	 */
	public void clear() {
		Arrays.fill(table, null);
		count = 0;
		size = 0;
		tail = null;
	}
}
