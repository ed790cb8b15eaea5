package com.fenvedex.core;

import jakarta.persistence.CacheRetrieveMode;
import jakarta.persistence.CacheStoreMode;

/**
 * A request to load (or reload) one entity: what to load, from where, how to lock it, which fetch
 * plan to run on it and which state it gets. The loader keeps its pending requests in a
 * RequestSet, where a request stands for its entity (hashed by the entity's primary key).
 */
public final class LoadRequest implements HashEntry {

	/** The type and primary key of the entity to load (set when there is no entity yet). */
	public int typeId;

	public Value primaryKey;

	/** The entity tracker (set by the retrieve or by the constructor). */
	public EntityId entity;

	/** True if the key is looked up in the type and its subtypes (the exact type is unknown). */
	public boolean byKey;

	/** True if a cached instance is loaded again. */
	public boolean forceLoad;

	/** True if the loaded instance is read-only. */
	public boolean readOnly;

	/** True if a removed entity is returned rather than reported as not found. */
	public boolean allowRemoved;


	/** The kind of load (1: a reference read by a value reader). */
	public int loadMode;

	/** The fetch plan to run on the loaded entity (null: none). */
	public FetchPlan2 fetchPlan;

	/** The fetch depth left, and the fetch callback applied to the loaded entity. */
	public int depth;

	public FetchCallback callback;

	/** The lock mode (-1: none), the lock level, and the lock timeout (negative: the default). */
	public int lockMode = -1;

	public int lockLevel;

	/**
	 * Negative means the default timeout.
	 */
	public int lockTimeout = -1;

	/** The shared cache modes (null: the manager's). */
	public CacheRetrieveMode retrieveMode;

	public CacheStoreMode storeMode;

	/** The reader holding the stored data already (null: the data is looked up). */
	public ValueReader reader;

	/** The state the loaded entity gets (null: the container's active state). */
	public EntityStateList state;

	/** True while the request loads a new instance (an outer load is running). */
	public boolean loading;

	HashEntry nextEntry;

	public LoadRequest() {
	}

	public LoadRequest(EntityId entity) {
		this.entity = entity;
		// Type and key are copied from the tracker, so typeId and primaryKey agree with the
		// entity.
		this.typeId = entity.getTypeId();
		this.primaryKey = entity.getPrimaryKey();
	}

	@Override
	public void setNext(HashEntry next) {
		this.nextEntry = next;
	}

	@Override
	public HashEntry getNext() {
		return this.nextEntry;
	}

	@Override
	public boolean isAlive() {
		// A request is never dropped from its hash set as stale.
		return true;
	}

	/**
	 * Returns true if this request loads the entity stored in a tree of the type id under a key:
	 * the key is the entity's, and the type its type or (a key lookup) one of its subtypes.
	 */
	boolean matches(int typeId, Value key) {
		// The key is read from the entity, not from the primaryKey field.
		if (!this.entity.getPrimaryKey().equals(key)) {
			return false;
		}
		if (this.entity.getTypeId() == typeId) {
			return true;
		}
		// Any id in the type's getTypeIds(true) list matches, so a lookup in a subtype's tree
		// finds this request.
		for (int id : this.entity.getType().getTypeIds(true)) {
			if (id == typeId) {
				return true;
			}
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Hashes by key alone, so requests for equal keys of different types share a bucket. This
		// agrees with equals, since one entity has one key.
		return this.entity.getPrimaryKey().hashCode();
	}

	/**
	 * Two requests are equal when they load the same entity.
	 */
	@Override
	public boolean equals(Object o) {
		// Compares trackers by identity, not by key or type.
		return o instanceof LoadRequest && ((LoadRequest) o).entity == this.entity;
	}

	@Override
	public String toString() {
		return String.valueOf(this.entity);
	}
}
