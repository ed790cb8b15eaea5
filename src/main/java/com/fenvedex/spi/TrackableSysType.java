package com.fenvedex.spi;

import java.util.Comparator;

/**
 * A tracked system object (a collection, a map, a date) in a persistent object: it reports its
 * changes to the owner's tracker, and its content may stay in stored form (bytes) until first
 * used.
 */
public interface TrackableSysType extends Trackable {

	/**
	 * Creates a new empty instance of the same class.
	 */
	TrackableSysType __odbNewInstance();

	/**
	 * Creates a new empty instance of the same (sorted) class, ordered by a comparator.
	 */
	TrackableSysType __odbNewInstanceWithComparator(Comparator comparator);

	/**
	 * Creates a new instance of the same class holding the given content (a collection for a
	 * collection class).
	 */
	TrackableSysType __odbNewInstanceWithData(Object data);

	/**
	 * Binds the instance to its owner: the owner's tracker, the owner object, the member that
	 * holds the instance and its type, with the content not loaded yet (stored bytes or an element
	 * array), or null when the instance already holds its content.
	 */
	void __odbInit(Tracker tracker, Object owner, OMember member, OType type, Object content);

	/**
	 * The content that is not loaded into the instance yet, or null.
	 */
	Object __odbGetContent();

	/**
	 * Content not loaded yet, as passed to __odbInit; null means the instance holds its content,
	 * as with __odbGetContent.
	 */
	void __odbSetContent(Object content);

	/**
	 * The member that holds the instance.
	 */
	OMember __odbGetMember();

	/**
	 * Sets the owner object that __odbInit otherwise takes.
	 */
	void __odbSetEntity(Object owner);

	/**
	 * Loads the pending content into the instance.
	 */
	void __odbBeforeAccess();

	/**
	 * Marks the instance as held by a dependent member (its elements are removed with it).
	 */
	void __odbSetDepended(boolean depended);

	/**
	 * True when held by a dependent member, whose removal removes the elements too.
	 */
	boolean __odbIsDepended();

	/**
	 * The plain (untracked) object to serialize instead of this one.
	 */
	Object writeReplace();
}
