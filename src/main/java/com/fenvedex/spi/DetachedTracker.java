package com.fenvedex.spi;

import com.fenvedex.core.EntityType;
import com.fenvedex.core.ObjectSource;
import com.fenvedex.core.RefValue;
import com.fenvedex.core.Value;
import com.fenvedex.core.ValueArray;

/**
 * The tracker of a detached entity object, or of an object that no manager tracks: it keeps the
 * type, the primary key and the version that the object had, and has no access to the database.
 */
public final class DetachedTracker extends Tracker {

	/**
	 * The fields keep the state the object had when it was detached; being final, they never
	 * change afterwards.
	 */
	final OType type;
	final Value key;
	final long version;
	final Object object;
	/** The source the object was detached from (an ObjectSource), or null. */
	final Object owner;

	public DetachedTracker(OType type, Value key, long version, Object object, Object owner) {
		this.type = type;
		this.key = key;
		this.version = version;
		this.object = object;
		this.owner = owner;
	}

	@Override
	public Object getObject() {
		return object;
	}

	@Override
	public OType getType() {
		return type;
	}

	@Override
	public int getTypeId() {
		return type.getId();
	}

	@Override
	public Value getPrimaryKey() {
		return key;
	}

	/**
	 * A composite key becomes an identity object built by the type; a single key converts
	 * directly.
	 */
	@Override
	public Object obtainKeyObject() {
		// A detached tracker cannot assign a key, so a missing key gives null.
		if (key == null) {
			return null;
		}
		if ((key instanceof ValueArray) && (type instanceof EntityType)) {
			// Only an ObjectSource owner is passed on to the identity; any other owner counts as
			// none.
			ObjectSource source = (owner instanceof ObjectSource) ? (ObjectSource) owner : null;
			return ((EntityType) type).createObjectIdentity(key, source);
		}
		return key.toObject();
	}

	@Override
	public long getVersion() {
		return version;
	}

	/**
	 * Changes of a detached object are not followed, so its state is taken as changed.
	 */
	@Override
	public boolean isDirty() {
		return true;
	}

	@Override
	public RefValue newRef() {
		// Without a key there is nothing to refer to, so no reference is made.
		return (key != null) ? new RefValue(type.getId(), key) : null;
	}

	/**
	 * A detached object is accessed as it is: nothing is loaded.
	 */
	@Override
	public void beforeAccess(int memberIx) {
	}
}
