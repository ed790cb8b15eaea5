/*
 * Visits the page tree of a snapshot as nested tasks, one task per page, and hands each leaf
 * entry's value to the root task. Every task shares that root, which is the top task itself, so
 * the top task must be a SnapshotRootTask. Entries of pages that carry entry values are wrapped as
 * EntryValue before they are collected.
 */
package com.fenvedex.core;

/**
 * Task that visits the pages of a snapshot and passes the values of its leaf pages to the root task.
 */
public class SnapshotPageTree extends PageTask {
	
	final SnapshotRootTask root;
	
	SnapshotPageTree(SnapshotPageTree parent, Snapshot snp, int page) {
		
		super(parent, 50L, snp, page);
		this.root = (parent != null ? parent.root : (SnapshotRootTask) this);
	}
	
	@Override
	protected final void visitChildren(Page pag) {

		byte[] array = pag.getBytes();
		int X = pag.getEntryCount();
		for (int i = 1; i <= X; i++) {
			// Inner entries are numbered from 1, and each child's page number is the 4-byte int
			// just before that entry's offset.
			int chld = ByteReader.getInt(array, pag.getEntryOffset(i) - 4);
			new SnapshotPageTree(this, snapshot, chld).execute();
		}
	}
	
	@Override
	protected final void visitLeaf(Page pag) {

		int X = pag.getEntryCount();
		if (X == 0) {
			return;
		}

		ByteReader r = new ByteReader();
		r.setSnapshot(snapshot);
		r.setBytes(pag.getBytes(), pag.getEntryOffset(0));

		// Leaf entries are numbered from 0; the reader is positioned on each entry before its
		// value is read.
		if (pag.hasEntryValues()) {
			for (int i = 0; i < X; i++) {
				pag.seekEntry(r, i);
				Value val = EntryValue.wrap(ValueUtil.readValue(r));
				root.collect(val);
			}
		} else {
			for (int i = 0; i < X; i++) {
				pag.seekEntry(r, i);
				Value val = ValueUtil.readValue(r);
				root.collect(val);
			}
		}
	}
}
