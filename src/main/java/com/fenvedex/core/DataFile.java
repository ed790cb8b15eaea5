package com.fenvedex.core;

/**
 * A database file as its snapshots see it: the snapshots of its transactions are taken and
 * given back through it.
 */
public interface DataFile {

	/**
	 * Returns the snapshot of the given transaction (-1: the current one) with one more user, or
	 * null when no snapshot of that transaction is kept.
	 */
	Snapshot getSnapshot(long transactionId);

	/**
	 * Gives back a snapshot taken by getSnapshot; null is ignored.
	 */
	void releaseSnapshot(Snapshot snapshot);

	/**
	 * Returns the store that works on this file.
	 */
	MetamodelStore getEngine();
}
