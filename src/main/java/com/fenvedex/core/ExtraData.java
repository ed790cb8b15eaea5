package com.fenvedex.core;

/**
 * The data of an EntityId that most entities do not need: a version too large for the inline
 * bits, the snapshot of the serialized content (for dirty checking and restore), the members
 * modified while change tracking is on, and the entity's link as a hash entry (cache).
 */
final class ExtraData implements HashEntry {

	/** The version, when it does not fit in the 16 inline bits of the EntityId's flags. */
	long version;

	/** The serialized content of the entity when it was last loaded or written, or null. */
	byte[] snapshot;

	/** The indexes of the members modified, or null. */
	BitArray dirtyMembers;

	/** The entity this data belongs to, once it is used as a hash entry. */
	EntityId cache;

	HashEntry next;

	/**
	 * Makes the data a hash entry of its entity: equal to the data of an equal entity (same type
	 * and primary key), and alive while the entity is.
	 */
	void initCache(EntityId entity) {
		cache = entity;
	}

	@Override
	public void setNext(HashEntry next) {
		this.next = next;
	}

	@Override
	public HashEntry getNext() {
		return next;
	}

	@Override
	public boolean isAlive() {
		// The data is not alive before initCache, and stops being alive when its entity does.
		return cache != null && cache.isAlive();
	}

	@Override
	public int hashCode() {
		// hashCode and equals dereference cache, so they need initCache to have run first.
		return cache.hashCode();
	}

	@Override
	public boolean equals(Object other) {
		// Two data objects are equal exactly when their entities are equal.
		return other instanceof ExtraData && cache.equals(((ExtraData) other).cache);
	}
}
