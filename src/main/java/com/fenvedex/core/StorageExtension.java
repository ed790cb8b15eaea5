package com.fenvedex.core;

/**
 * The storage operations beyond the data access of StorageEngine: state, version, header
 * counters, catalog commits and handlers. A wrapper (StorageBase) passes them on like the others.
 */
public interface StorageExtension {

	/**
	 * StorageBase passes each of these operations on, so an operation added here also needs a
	 * forwarding method there.
	 */
	void reset();

	boolean isClosed();

	int getVersion();

	PageInfo getPage(int n);

	void setFlag(long flg, boolean on);

	/**
	 * Commits in one transaction: type records, new tree definitions, the clearing of target
	 * trees and header slots (see MetamodelStore.commitCatalog).
	 */
	void commitCatalog(ValueList vals, boolean calculated, BTreeDefinition[] defs, int[] targetTrees,
			int[] slots, long revision, boolean reload);

	/**
	 * Returns the long counter of an index (a tree id) as the state of a transaction has it.
	 */
	long readLong(int index, long transactionId);

	long[] readLongs(int[] i, long[] l);

	void setHandler(ObjectHashMap map);

	void registerHandler(String req, ObjectHashMap map, ObjectList owner);
}
