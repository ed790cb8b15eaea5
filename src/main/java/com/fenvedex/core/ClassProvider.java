package com.fenvedex.core;

import com.fenvedex.spi.OType;
import com.fenvedex.spi.Tracker;

/**
 * A stand-in for a value that is not loaded yet (a lazy reference or a lazy collection in a field
 * of its owner): it tells the class and type of the value it stands for and gives the value.
 */
public interface ClassProvider {

	/**
	 * The class of the value stood for, or null when unknown.
	 */
	Class getProvidedClass();

	/**
	 * The type of the value stood for, or null when unknown.
	 */
	OType getType();

	/**
	 * Returns the value stood for, loading it if needed.
	 */
	Object resolve();

	/**
	 * Returns true if the value stood for is null.
	 */
	boolean isNull();

	/**
	 * The object whose field holds the stand-in.
	 */
	Object getOwner();

	/**
	 * The member of the owner whose field holds the stand-in.
	 */
	ObjectMember getMember();

	/**
	 * The tracker of the owner.
	 */
	Tracker getTracker();

	/**
	 * Sets the value (an empty container to be filled).
	 */
	void initValue(Object value);

	/**
	 * The value set by initValue.
	 */
	Object getValue();
}
