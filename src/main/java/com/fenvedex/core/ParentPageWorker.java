package com.fenvedex.core;

/**
 * The leaf worker of a page flagged PARENT: a leaf whose records are the parents of index
 * entries. Besides applying the changes as SplitPageWorker does, it reports each record it writes
 * to the index entry of the tree, which collects the index keys of the record while the update
 * runs (trees with no index entry in this update report nothing).
 */
public class ParentPageWorker extends SplitPageWorker {

	/** The index entry of the tree, or null. */
	final IndexEntry indexEntry;

	public ParentPageWorker(Storage storage, RootUpdateTask root, UpdateTask task, Page page) {
		super(storage, root, task, page);
		indexEntry = root.getIndexEntry();
	}

	@Override
	void written(Entry entry, Value value) {
		if (indexEntry != null && value instanceof KeyDataValue) {
			byte[] data = ((KeyDataValue) value).getData();
			synchronized (indexEntry) {
				indexEntry.insertKey(entry.key, data, 0, data.length);
			}
		}
	}
}
