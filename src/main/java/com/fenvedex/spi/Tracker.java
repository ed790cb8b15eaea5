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
	 * Called before a member of the object is set; -1 stands for all the members. A tracker that
	 * follows the changes of its object overrides it; a change is not followed otherwise.
	 */
	public void beforeModify(int memberIx) {
	}

	/**
	 * Called by the get accessors of enhanced classes with the tracker of the object (null while
	 * the object is not managed) before a persistent field is read.
	 */
	public static void accessMember(Tracker tracker, int memberIx) {
		// A null tracker means the object is not managed, so the field is read as it is.
		if (tracker != null) {
			tracker.beforeAccess(memberIx);
		}
	}

	/**
	 * Called by the set accessors of enhanced classes with the tracker of the object (null while
	 * the object is not managed) before a persistent field is set.
	 */
	public static void modifyMember(Tracker tracker, int memberIx) {
		// Without a tracker the change is not followed.
		if (tracker != null) {
			tracker.beforeModify(memberIx);
		}
	}

	/**
	 * Called by enhanced classes with the result of super.clone(): the copy is a new object, so
	 * it does not share the tracker of the original.
	 */
	public static Object fixClone(Object clone) {
		// Without the reset the copy would share the original's tracker, so its accesses and
		// changes would be reported for the original. Other clones pass through unchanged.
		if (clone instanceof Trackable) {
			((Trackable) clone).__odbSetTracker(null);
		}
		return clone;
	}
}
