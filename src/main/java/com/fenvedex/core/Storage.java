package com.fenvedex.core;

/**
 * One write transaction of a store. It starts from the current snapshot and changes copies of
 * the pages it touches; the header page (page 0) is the root page of the new state. commit()
 * writes the changed pages and makes their state the current snapshot of the store; a storage
 * that is closed without commit leaves the file as it was. A store has one storage at a time.
 * <p>
 * The page methods may be called by several tasks of a tree update at once.
 */
public final class Storage {

	final MetamodelStore store;
	/** The snapshot that this transaction starts from (one user of it is held). */
	final Snapshot base;
	/** The copy of the header page that becomes the root page of the new state. */
	final Page header;
	/** The pages changed by this transaction (including the header), by page id. */
	final IntObjectMap dirty = new IntObjectMap(64, 0.5f);
	/** The page count of the file when the transaction started. */
	final int basePageCount;

	/** The metadata version of this transaction. */
	StorageSnapshot snapshot;
	/** False once committed or closed. */
	boolean open = true;

	Storage(MetamodelStore store, Snapshot base) {
		this.store = store;
		this.base = base;
		// The header is copied so the base snapshot's root page stays as it is. It is put under id
		// 0 so that findPage(0) returns this same copy.
		this.header = copyOf(base.getRootPage());
		dirty.put(0, header);
		// This is read from the copy before anything is allocated, so it is the file's page count
		// at the start.
		this.basePageCount = header.getHeaderInt(MetamodelStore.PAGE_COUNT_SLOT);
		this.snapshot = store.getStorageSnapshot();
	}

	/**
	 * Returns a copy of a page that may be changed.
	 */
	Page copyOf(Page page) {
		Page copy = new Page(page.data.length, page.format);
		System.arraycopy(page.data, 0, copy.data, 0, page.data.length);
		copy.pageId = page.pageId;
		return copy;
	}

	public MetamodelStore getStore() {
		return store;
	}

	/**
	 * The metadata version of this transaction.
	 */
	public StorageSnapshot getSnapshot() {
		return snapshot;
	}

	/**
	 * Sets the metadata version that commit makes the store's.
	 */
	public void setSnapshot(StorageSnapshot snapshot) {
		this.snapshot = snapshot;
	}

	/**
	 * The configuration of the store: its temporary files and its tree scheduler.
	 */
	public Config getContext() {
		return store.getConfig();
	}

	/**
	 * The temporary files of the store.
	 */
	public TempFileManager getTempFiles() {
		return store.getConfig().getTempFiles();
	}

	/**
	 * Resolves the ids of large values in the values read by this transaction.
	 */
	public ByteReader.ValueResolver getReaderContext() {
		return base;
	}

	/**
	 * Returns a reader that resolves the ids of large values.
	 */
	public ByteReader getReader() {
		ByteReader reader = new ByteReader();
		reader.setSnapshot(base);
		return reader;
	}

	//
	// Pages
	//

	/**
	 * The header page of the new state, which may be changed; its slots hold the counters of the
	 * file and of its trees.
	 */
	public Page getHeaderPage() {
		return header;
	}

	/**
	 * Returns page pno for change, without taking it.
	 */
	public synchronized Page findPage(int pno) {
		Page page = (Page) dirty.get(pno);
		if (page == null) {
			// The limit is the page count as this transaction has it, so it includes pages added
			// since the start.
			if (pno >= header.getHeaderInt(MetamodelStore.PAGE_COUNT_SLOT)) {
				throw new InternalException("Page " + pno + " is past the end of " + store.getStorageName());
			}
			Page stored = base.findPage(pno);
			page = copyOf(stored);
			// The copy does not need the stored page, so the stored page is released as soon as it
			// has been copied.
			stored.release();
			dirty.put(pno, page);
		}
		return page;
	}

	/**
	 * Returns page pno for change, held by the caller: it waits until no other task holds the
	 * page. The caller gives it back by unlock() and release().
	 */
	public Page loadPage(int pno) {
		Page page;
		// Only finding and retaining the page happen under the monitor. A task that waits in
		// lock() does not hold the monitor, so it does not stop other tasks from using findPage or
		// allocatePage.
		synchronized (this) {
			page = findPage(pno);
			page.retain();
		}
		page.lock();
		return page;
	}

	/**
	 * Returns a new empty page, taken from the free page list or added at the end of the file.
	 */
	public synchronized Page newPage() {
		// A reused page may already be in dirty as a copy put there by findPage. The put below
		// replaces that copy with a cleared page.
		int pno = allocatePage(true);
		Page page = new Page(header.data.length, header.format);
		page.setPageId(pno);
		page.clear();
		page.markModified();
		dirty.put(pno, page);
		return page;
	}

	/**
	 * Allocates a page and returns its id. With reuse the page is taken from the free page list
	 * when that is not empty; otherwise it is added at the end of the file.
	 */
	public synchronized int allocatePage(boolean reuse) {
		int free = header.getHeaderInt(MetamodelStore.FREE_LIST_SLOT);
		// Page 0 is the header and is never on the free list, so 0 marks an empty list.
		if (reuse && free != 0) {
			Page page = findPage(free);
			header.setInt(MetamodelStore.FREE_LIST_SLOT, page.getLink());
			page.setFlag(Page.LINKED, false);
			return free;
		}
		// A new page gets the current count as its id, e.g. a count of 10 gives page 10 and sets
		// the count to 11.
		int pno = header.getHeaderInt(MetamodelStore.PAGE_COUNT_SLOT);
		header.setInt(MetamodelStore.PAGE_COUNT_SLOT, pno + 1);
		return pno;
	}

	/**
	 * Puts a page that no tree uses any more on the free page list.
	 */
	public synchronized void freePage(int pno) {
		Page page = findPage(pno);
		page.clear();
		page.setFlag(Page.LAST_IN_LEVEL, false);
		page.setFlag(Page.LINKED, true);
		// The page becomes the new head of the free list. Its link holds the old head, or 0 when
		// the list was empty, which ends the list.
		ByteWriter.putInt(page.data, Page.LINK, header.getHeaderInt(MetamodelStore.FREE_LIST_SLOT));
		page.markModified();
		header.setInt(MetamodelStore.FREE_LIST_SLOT, pno);
	}

	//
	// Header slots
	//

	/**
	 * Allocates a slot of the header page (two adjacent slots for a long) and returns its index.
	 * A new slot holds 0.
	 */
	public synchronized int allocateSlot(boolean pair) {
		int slot = header.getHeaderInt(MetamodelStore.NEXT_SLOT_SLOT);
		// For example, with the next slot at 30, a pair gives slots 30 and 31 and the next slot
		// becomes 32.
		int end = slot + (pair ? 2 : 1);
		// When this throws, the next slot is left unchanged.
		if (end > store.getSlotCount()) {
			throw new InternalException("No free slot in the header page of " + store.getStorageName());
		}
		header.setInt(MetamodelStore.NEXT_SLOT_SLOT, end);
		for (int i = slot; i < end; i++) {
			header.setInt(i, 0);
		}
		return slot;
	}

	/**
	 * Sets header slots to given values: the array holds pairs of a slot index and its value.
	 * Allocatable slots that are set are reserved, so that allocateSlot does not hand them out.
	 */
	public synchronized void releaseSlots(int[] slots) {
		int next = header.getHeaderInt(MetamodelStore.NEXT_SLOT_SLOT);
		// An odd last element has no value and is ignored.
		for (int i = 0; i + 1 < slots.length; i += 2) {
			int slot = slots[i];
			header.setInt(slot, slots[i + 1]);
			// The next slot only grows. Slots below FIRST_TREE_SLOT never move it. For example,
			// with next at 40, setting slot 45 moves next to 46, so slots 40 to 44 are no longer
			// handed out either.
			if (slot >= MetamodelStore.FIRST_TREE_SLOT && slot >= next) {
				next = slot + 1;
			}
		}
		header.setInt(MetamodelStore.NEXT_SLOT_SLOT, next);
	}

	/**
	 * The number of objects stored in the trees of the types (header long slot 24).
	 */
	public synchronized long getSize() {
		return header.getHeaderLong(MetamodelStore.OBJECT_COUNT_SLOT);
	}

	public synchronized void setSize(long size) {
		header.setLong(MetamodelStore.OBJECT_COUNT_SLOT, size);
	}

	//
	// End
	//

	/**
	 * Writes the changes of this transaction to the file and makes them the current state of the
	 * store.
	 */
	public void commit() {
		InternalException.check(open);
		// open is cleared before the store commits. A second commit then fails the check, and
		// close() afterwards does nothing.
		open = false;
		store.commit(this);
	}

	/**
	 * Ends this transaction; without a commit its changes are dropped.
	 */
	public void close() {
		if (open) {
			open = false;
			store.endStorage(this);
		}
	}

	/**
	 * Returns the changed pages, the header page last.
	 */
	Page[] getDirtyPages() {
		Page[] pages = new Page[dirty.size()];
		dirty.copyValues(pages);
		// The header is swapped with the last element. The loop stops before the last index, so a
		// header that is already last is left in place.
		for (int i = 0; i < pages.length - 1; i++) {
			if (pages[i] == header) {
				pages[i] = pages[pages.length - 1];
				pages[pages.length - 1] = header;
			}
		}
		return pages;
	}
}
