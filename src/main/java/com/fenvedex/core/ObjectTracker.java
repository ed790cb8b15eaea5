package com.fenvedex.core;

/**
 * A tracker of an object of a user type: the tracker of an entity object, which the object manager
 * binds to its instance.
 */
public abstract class ObjectTracker extends TypeTracker {

	/**
	 * Selects how a reference member is given a value before its target is loaded: a lazy
	 * reference value that loads the target on first use (true), or the type's own instance.
	 */
	public static boolean lazy = true;

	protected ObjectTracker() {
	}

	@Override
	public abstract EntityType getType();

	/**
	 * Binds the tracker to its instance (an instance built after the tracker, such as a record
	 * instance read through its constructor).
	 */
	public abstract void setObject(Object object);
}
