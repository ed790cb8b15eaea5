package com.fenvedex.spi;

import com.fenvedex.core.RefValue;
import com.fenvedex.core.Value;

/**
 * Follows one persistent object for the database: its type, identity and version, and the
 * accesses that need the database (loading of content that is not loaded yet). Trackable
 * objects hold their tracker themselves.
 */
public abstract class Tracker {

	protected Tracker() {
	}

	/**
	 * The object followed, or null when it is no longer reachable.
	 */
	public abstract Object getObject();

	public abstract OType getType();

	public abstract int getTypeId();

	/**
	 * The primary key, or null while none is assigned.
	 */
	public abstract Value getPrimaryKey();

	/**
	 * The primary key as an object of the key class (an identity object for a composite key),
	 * assigning the key first if needed.
	 */
	public abstract Object obtainKeyObject();

	public abstract long getVersion();

	/**
	 * Returns true if the object was changed since it was last written.
	 */
	public abstract boolean isDirty();

	/**
	 * A reference value to the object: its type id and primary key.
	 */
	public abstract RefValue newRef();

	/**
	 * Called before a member of the object is read, so that its content can be loaded first; -1
	 * stands for all the members.
	 */
	public abstract void beforeAccess(int memberIx);

	/**
	 * Called by enhanced classes with the result of super.clone(): the copy is a new object, so
	 * it does not share the tracker of the original.
	 */
	public static Object fixClone(Object clone) {
		if (clone instanceof Trackable) {
			((Trackable) clone).__odbSetTracker(null);
		}
		return clone;
	}
}
