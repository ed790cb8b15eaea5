package com.fenvedex.core;

import com.fenvedex.spi.OMember;
import com.fenvedex.spi.OType;
import com.fenvedex.spi.Trackable;
import com.fenvedex.spi.Tracker;

/**
 * The tracker of an embedded object: it has no identity of its own, and the accesses that need
 * the database go to the tracker of the entity object that holds it (its owner), through the
 * owner's member that holds it.
 */
public final class EmptyTracker extends Tracker {

	final Trackable object;
	final EntityType type;
	Tracker owner;
	OMember ownerMember;
	final boolean dependent;

	public EmptyTracker(Trackable object, EntityType type, Tracker owner, OMember ownerMember, boolean dependent) {
		this.object = object;
		this.type = type;
		this.owner = owner;
		this.ownerMember = ownerMember;
		this.dependent = dependent;
	}

	/**
	 * The tracker of the entity object that holds the embedded object, or null once released.
	 */
	public Tracker getEntity() {
		return owner;
	}

	/**
	 * Returns true if the embedded object was read from a dependent member of its owner.
	 */
	public boolean isDependent() {
		return dependent;
	}

	/**
	 * Detaches the embedded object from its owner, when it is no longer held by it.
	 */
	public void release() {
		// After release, changes and accesses are no longer passed on, the version reads 0, and
		// the object is never dirty.
		owner = null;
		ownerMember = null;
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

	/**
	 * An embedded object has no primary key.
	 */
	@Override
	public Value getPrimaryKey() {
		return null;
	}

	@Override
	public Object obtainKeyObject() {
		return null;
	}

	/**
	 * An embedded object is stored in its owner's record, so it has the owner's version.
	 */
	@Override
	public long getVersion() {
		return (owner != null) ? owner.getVersion() : 0;
	}

	@Override
	public boolean isDirty() {
		// The object is dirty only while attached and while its owner is dirty.
		return (owner != null) && owner.isDirty();
	}

	/**
	 * An embedded object cannot be referenced: it has no primary key.
	 */
	@Override
	public RefValue newRef() {
		return null;
	}

	/**
	 * A change of an embedded object is a change of the owner's member that holds it.
	 */
	@Override
	public void beforeModify(int memberIx) {
		// Read once into a local, so a release between the null check and the call cannot leave
		// the call with a null owner.
		Tracker o = owner;
		if (o != null) {
			OMember m = ownerMember;
			// -1 stands for the owner member when ownerMember is null.
			int ownerIx = (m != null) ? m.getMemberIx() : -1;
			// An ObjectTracker owner is told through beforeModifyEmbedded, any other tracker
			// through beforeModify. Both get the index of the owner's member.
			if (o instanceof ObjectTracker) {
				((ObjectTracker) o).beforeModifyEmbedded(ownerIx);
			} else {
				o.beforeModify(ownerIx);
			}
		}
	}

	/**
	 * The content of an embedded object is loaded with the owner's member that holds it.
	 */
	@Override
	public void beforeAccess(int memberIx) {
		Tracker o = owner;
		if (o != null) {
			OMember m = ownerMember;
			// Uses the same local copies as beforeModify, and so the same -1 when there is no
			// owner member.
			o.beforeAccess((m != null) ? m.getMemberIx() : -1);
		}
	}
}
