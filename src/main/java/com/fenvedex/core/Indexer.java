package com.fenvedex.core;

/**
 * The source of the index changes of an update: while the values of the entity trees are updated,
 * it collects the keys that the changed objects add to and remove from their indexes, and gives
 * them as changes of the index trees.
 */
public interface Indexer {

	/** Returns the collected index changes, one list per index tree, or null if there are none. */
	ChangeSet getChanges();

	/** True when the definition of the tree must be rewritten (it is no longer distinct). */
	boolean requiresUpdate(BTreeDefinition header);

	/** Starts the keys of a new object. */
	void reset();

	/** Frees what the indexer holds, once the update is done. */
	void release();

	/** Returns the entry that reads the index keys of the records written to a tree, or null. */
	IndexEntry getEntry(int treeId);

	/**
	 * Returns the reader that collects the entries of an index of a type, the index given by its
	 * position in the type's index list.
	 */
	IndexReader openReader(int typeId, int index);
}
