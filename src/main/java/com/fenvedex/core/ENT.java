package com.fenvedex.core;

import com.fenvedex.spi.OType;
import com.fenvedex.spi.Tracker;

/**
 * The owner tracker of a value read apart from any entity (the value of a named root): it has no
 * identity, no version and no content to load, but as an owner tracker it makes a reader load
 * the entities that the value references (rather than leave them unloaded) and bind the tracked
 * containers it reads to this holder.
 */
public final class ENT extends Tracker {

	/** The value held, and its type (null: not known). */
	final Object object;

	final OType type;

	public ENT(Object object, OType type) {
		// Both are fixed at construction, and getObject and getType always return them.
		this.object = object;
		this.type = type;
	}

	@Override
	public Object getObject() {
		return object;
	}

	@Override
	public OType getType() {
		return type;
	}

	/** The type id of the value's type, -1 if the type is not known. */
	@Override
	public int getTypeId() {
		// A null type gives -1, never an exception.
		return type != null ? type.getId() : -1;
	}

	/** None: the value is no entity. */
	@Override
	public Value getPrimaryKey() {
		return null;
	}

	@Override
	public Object obtainKeyObject() {
		// There is no key object, since there is no primary key.
		return null;
	}

	@Override
	public long getVersion() {
		// The version is always 0, because the value has no record of its own to version.
		return 0L;
	}

	/** The value is written again with its owner (the root map) whenever that is written. */
	@Override
	public boolean isDirty() {
		return false;
	}

	/** None: there is nothing to reference. */
	@Override
	public RefValue newRef() {
		return null;
	}

	/** Nothing to load: the value was read whole. */
	@Override
	public void beforeAccess(int memberIx) {
	}
}
