package com.fenvedex.spi;

/**
 * An object that holds its own tracker: an instance of an enhanced user class or of a tracked
 * system class.
 */
public interface Trackable {

	/**
	 * Null while the object is not managed; Tracker.fixClone clears it on clones.
	 */
	Tracker __odbGetTracker();

	void __odbSetTracker(Tracker tracker);
}
