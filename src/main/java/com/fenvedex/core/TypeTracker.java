package com.fenvedex.core;

import com.fenvedex.spi.OReader;
import com.fenvedex.spi.TrackableSysType;
import com.fenvedex.spi.Tracker;

/**
 * A tracker that serves the tracked containers of its object: it gives them a reader bound to
 * its object for their stored content, collects the sorted collections that are sorted once
 * their content is in, and is told of their changes.
 */
public abstract class TypeTracker extends Tracker {

	/** Set while elements are added to a sorted collection that is sorted afterwards. */
	boolean sortingDeferred;

	/**
	 * A reader for the stored content of a container owned by the tracked object.
	 */
	public abstract OReader newTypeReader();

	/**
	 * Records a sorted collection whose elements were added unsorted.
	 */
	public abstract void registerSortedCollection(TrackableSysType sorted);

	/**
	 * Called before a tracked container of the object (a collection or map of one of its
	 * members) changes. Returns true when the object became dirty, and afterModify is then called
	 * once the change is made.
	 */
	public abstract boolean beforeModifySCO(Object sco);

	/**
	 * Called after a change that beforeModifySCO reported.
	 */
	public abstract void afterModify();

	/**
	 * Marks that the elements that are being added to a sorted collection are sorted afterwards.
	 */
	public void deferSorting() {
		// Nothing in this class resets the flag. Once set, isSortingDeferred stays true unless
		// code elsewhere clears it.
		sortingDeferred = true;
	}

	public boolean isSortingDeferred() {
		return sortingDeferred;
	}
}
