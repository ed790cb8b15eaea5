package com.fenvedex.core;

/**
 * The root task of a walk over the pages of a B-tree of a snapshot: the tasks of the pages run in
 * key order and pass each value of a leaf page to the root, which subclasses say what to do with.
 */
public abstract class SnapshotRootTask extends SnapshotPageTree {

	protected SnapshotRootTask(Snapshot snp, int rootPage) {
		// The root task has no parent task.
		super(null, snp, rootPage);
	}

	/** Receives the next value of the leaf pages, in key order. */
	public abstract void collect(Value val);
}
