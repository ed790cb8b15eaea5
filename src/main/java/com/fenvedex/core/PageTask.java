package com.fenvedex.core;

/**
 * A task on one page of a B-tree, read from a storage under update or from a snapshot. By
 * default it loads the page and visits it: an inner page through visitChildren, a leaf through
 * visitLeaf. Tasks that apply sorted changes pass them on to the children of an inner page with
 * routeToChildren, which calls descend for each child that gets some.
 * <p>
 * An entry of an inner page is a key followed by the four-byte id of its child page, and child i
 * takes the keys from the key of entry i up to the key of entry i + 1 (the first child also takes
 * the keys below its own).
 */
public abstract class PageTask extends Task {

	/** The storage under update, or null for a task on a snapshot. */
	final Storage storage;
	/** The snapshot read, or null for a task on a storage. */
	final Snapshot snapshot;
	/** The id of the page. */
	final int pageSlot;

	protected PageTask(Task parent, long waitMillis, Storage storage, int pageSlot) {
		super(parent, waitMillis);
		this.storage = storage;
		this.snapshot = null;
		this.pageSlot = pageSlot;
	}

	protected PageTask(Task parent, long waitMillis, Snapshot snapshot, int pageSlot) {
		super(parent, waitMillis);
		this.storage = null;
		this.snapshot = snapshot;
		this.pageSlot = pageSlot;
	}

	@Override
	public void execute() {
		load();
	}

	/**
	 * Loads the page and visits it. A page loaded from a snapshot is released after the visit.
	 */
	public void load() {
		Page page = (snapshot != null) ? snapshot.loadPage(pageSlot) : storage.findPage(pageSlot);
		try {
			if (page.getLevel() > 0) {
				visitChildren(page);
			} else {
				visitLeaf(page);
			}
		} finally {
			if (snapshot != null) {
				page.release();
			}
		}
	}

	/**
	 * Visits an inner page.
	 */
	protected void visitChildren(Page page) {
	}

	/**
	 * Visits a leaf page.
	 */
	protected void visitLeaf(Page page) {
	}

	/**
	 * Passes the changes from..to of the buffer to the child of entry index of the page.
	 */
	protected void descend(Page page, int index, int from, int to) {
		throw new InternalException("No routing of changes in " + getClass().getSimpleName());
	}

	/**
	 * Splits the sorted changes from..to of the buffer among the children of an inner page, by the
	 * keys of its entries, and descends into each child that gets changes. On the rightmost page
	 * of a level, changes past its last key all go to its last child at once.
	 */
	protected void routeToChildren(Page page, boolean rightmost, ValueList buffer, int from, int to) {
		Value[] keys = readKeys(page);
		int n = keys.length;
		InternalException.check(n > 0);
		int i = from;
		while (i < to) {
			Value key = keyOf(buffer, i);
			int child;
			if (rightmost && keys[n - 1].compareTo(key) <= 0) {
				child = n - 1;
			} else {
				child = findChild(keys, key);
			}
			int end = (child + 1 < n) ? findFirst(buffer, i + 1, to, keys[child + 1]) : to;
			descend(page, child, i, end);
			i = end;
		}
	}

	/**
	 * Returns the keys of the entries of an inner page.
	 */
	static Value[] readKeys(Page page) {
		int n = page.getEntryCount();
		Value[] keys = new Value[n];
		ByteReader reader = new ByteReader();
		for (int i = 0; i < n; i++) {
			page.seekEntry(reader, i);
			keys[i] = ValueUtil.readValue(reader);
		}
		return keys;
	}

	/**
	 * Returns the key of the change at index i of a buffer.
	 */
	static Value keyOf(ValueList buffer, int i) {
		return ((ChangeOperation) buffer.valueAt(i)).getOperand();
	}

	/**
	 * Returns the index of the last key that is not above the key, or 0 when all are above it.
	 */
	static int findChild(Value[] keys, Value key) {
		int low = 1;
		int high = keys.length - 1;
		while (low <= high) {
			int mid = (low + high) >>> 1;
			if (keys[mid].compareTo(key) <= 0) {
				low = mid + 1;
			} else {
				high = mid - 1;
			}
		}
		return low - 1;
	}

	/**
	 * Returns the index of the first change from..to of a sorted buffer whose key is not below
	 * the bound, or to when there is none.
	 */
	static int findFirst(ValueList buffer, int from, int to, Value bound) {
		int low = from;
		int high = to;
		while (low < high) {
			int mid = (low + high) >>> 1;
			if (keyOf(buffer, mid).compareTo(bound) < 0) {
				low = mid + 1;
			} else {
				high = mid;
			}
		}
		return low;
	}
}
