package com.fenvedex.core;

/**
 * The load requests of one batch, each standing for its entity, found again by the type id and
 * key of a stored record.
 */
public final class RequestSet extends ChainedHashTable {

	public RequestSet() {
		super(17, 0.5f);
	}

	/**
	 * Adds a request; an equal request (the same entity) is replaced.
	 */
	public void add(LoadRequest request) {
		addOrReplace(request, false);
	}

	public boolean contains(LoadRequest request) {
		return find(request) != null;
	}

	/**
	 * Returns the request that loads the record of a type under a key, or null.
	 */
	public LoadRequest find(int typeId, Value key) {
		HashEntry[] t = this.table;
		// Only the bucket of the key's hash is searched, so a request is found only if it hashes
		// as its key does. The mask keeps the bucket index non-negative.
		for (HashEntry e = t[(key.hashCode() & 0x7FFFFFFF) % t.length]; e != null; e = e.getNext()) {
			if (((LoadRequest) e).matches(typeId, key)) {
				return (LoadRequest) e;
			}
		}
		return null;
	}

	/**
	 * The type ids of the keys written by writeTo, in id order, and the number of keys of each:
	 * a lookup of those keys numbers its records in this order. Null while nothing is written.
	 */
	int[] writtenTypeIds;
	int[] writtenCounts;

	/**
	 * Returns the type id of the record at a position of a lookup of this set's keys: the keys
	 * are looked up by type, in type id order, one per request (see writeTo); the key of a set of
	 * one request is looked up in its lookup tree, or in its own type's. Requests may leave the
	 * set while their records are received.
	 */
	public int getTypeId(int seqno) {
		// A one-request set looked up in a set tree gives that tree's type at every position.
		if (lookupTree) {
			return lookupTypeId;
		}
		// Before writeTo, every position gets the type of the first request; an empty set throws.
		if (writtenTypeIds == null) {
			HashIterator iterator = new HashIterator(this);
			HashEntry e = iterator.next();
			if (e == null) {
				throw new InternalException("No request at " + seqno);
			}
			return ((LoadRequest) e).entity.getTypeId();
		}
		// Counts are subtracted in type id order. For example, ids [3, 7] with counts [2, 1] give
		// 3 at positions 0-1, 7 at position 2, and throw at 3 or above.
		for (int i = 0; i < writtenTypeIds.length; i++) {
			seqno -= writtenCounts[i];
			if (seqno < 0) {
				return writtenTypeIds[i];
			}
		}
		throw new InternalException("No request at " + seqno);
	}

	/**
	 * The tree (type id) in which the key of the only request of the set is looked up, when set.
	 */
	int lookupTypeId;
	boolean lookupTree;

	/**
	 * Records the tree in which the key of the only request of the set is looked up now.
	 */
	public void setLookupTree(int typeId) {
		lookupTypeId = typeId;
		lookupTree = true;
	}

	@Override
	public void clear() {
		super.clear();
		writtenTypeIds = null;
		writtenCounts = null;
		lookupTree = false;
	}

	/**
	 * Adds the key of each request under the type id of its entity, and records how many keys
	 * each type has (see getTypeId).
	 */
	public void writeTo(EntityVectorContext ctx) {
		// Writing again ends any lookup tree set before it, so setLookupTree must follow writeTo
		// to take effect.
		lookupTree = false;
		IntArrayList typeIds = new IntArrayList(4);
		HashIterator iterator = new HashIterator(this);
		for (HashEntry e; (e = iterator.next()) != null; ) {
			EntityId entity = ((LoadRequest) e).entity;
			ctx.add(entity.getTypeId(), entity.getPrimaryKey());
			typeIds.add(entity.getTypeId());
		}
		int[] all = typeIds.toArray();
		// Sorting groups equal ids. One pass then counts the distinct ids, and a second fills the
		// ids and counts in id order.
		java.util.Arrays.sort(all);
		int distinct = 0;
		for (int i = 0; i < all.length; i++) {
			if (i == 0 || all[i] != all[i - 1]) {
				distinct++;
			}
		}
		writtenTypeIds = new int[distinct];
		writtenCounts = new int[distinct];
		// j starts at -1 and the first element always moves it to 0, so writtenCounts[j] is never
		// indexed at -1. An empty set gives zero-length arrays.
		for (int i = 0, j = -1; i < all.length; i++) {
			if (i == 0 || all[i] != all[i - 1]) {
				writtenTypeIds[++j] = all[i];
			}
			writtenCounts[j]++;
		}
	}
}
