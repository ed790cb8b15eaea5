package com.fenvedex.core;

/**
 * Frees the pages of a B-tree, or of the subtree below one page: each inner page after its
 * children, each leaf as it is visited. Runs in the calling thread (execute).
 */
public final class DeletePagesTask extends PageTask {

	public DeletePagesTask(Task parent, Storage storage, int pageSlot) {
		super(parent, 50L, storage, pageSlot);
	}

	@Override
	protected void visitChildren(Page page) {
		byte[] data = page.getBytes();
		int n = page.getEntryCount();
		// Entries are numbered from 1. Each child's page number is the int just before the entry's
		// offset.
		for (int i = 1; i <= n; i++) {
			int child = ByteReader.getInt(data, page.getEntryOffset(i) - 4);
			// execute runs the child in this thread, so the whole subtree is freed before the loop
			// continues.
			new DeletePagesTask(this, storage, child).execute();
		}
		// The inner page is freed last, after its child pointers have been read.
		storage.freePage(pageSlot);
	}

	@Override
	protected void visitLeaf(Page page) {
		storage.freePage(pageSlot);
	}
}
