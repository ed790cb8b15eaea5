package com.fenvedex.core;

/**
 * Applies a sorted range of changes to one page of a B-tree. A worker merges the entries of the
 * page with the changes into a new sequence of entries in key order, then writes it back: into the
 * page itself as far as it fits, and the rest into new pages to its right, each of which is
 * reported to the parent task as an update of code 2 (the first key of the new page and its id).
 * A page left with no entries is reported as a removal (code 4) of its id and freed, except the
 * root, which stays as an empty leaf.
 * <p>
 * The page keeps the lowest keys, so its own key in the parent stays valid. On the rightmost page
 * of an ascending tree, where new keys are appended, the pages are filled up; elsewhere the
 * entries are spread evenly over the pages.
 */
public abstract class PageWorker {

	final Storage storage;
	final RootUpdateTask root;
	final UpdateTask task;
	final Page page;

	/** The new entries of the page, in key order. */
	Entry[] entries = new Entry[16];
	int count;

	/** Pages added and freed, for the page count of the tree. */
	int pagesAdded;
	int pagesFreed;

	PageWorker(Storage storage, RootUpdateTask root, UpdateTask task, Page page) {
		this.storage = storage;
		this.root = root;
		this.task = task;
		this.page = page;
	}

	/**
	 * Applies the changes from..to of the sorted buffer to the page.
	 */
	public abstract void apply(ValueList buffer, int from, int to);

	/**
	 * One entry: its bytes, the key it sorts by and whether it is new in the tree.
	 */
	static final class Entry {
		final byte[] data;
		final int offset;
		final int length;
		final Value key;
		boolean added;

		Entry(byte[] data, int offset, int length, Value key) {
			this.data = data;
			this.offset = offset;
			this.length = length;
			this.key = key;
		}
	}

	/**
	 * Returns the entries now in the page, reading from a copy of its bytes; the key of each
	 * entry is its first value.
	 */
	Entry[] readEntries() {
		int n = page.getEntryCount();
		byte[] data = page.getBytes().clone();
		Entry[] old = new Entry[n];
		ByteReader reader = new ByteReader();
		for (int i = 0; i < n; i++) {
			int start = page.getEntryOffset(i);
			int end = page.getEntryOffset(i + 1);
			reader.setBytes(data, start, end);
			old[i] = new Entry(data, start, end - start, ValueUtil.readValue(reader));
		}
		return old;
	}

	/**
	 * Returns an entry that holds the bytes of the value followed by the extra bytes, if any.
	 */
	static Entry newEntry(ExtByteWriter writer, Value key, Value value, byte[] extra) {
		writer.setPosition(0);
		value.writeTo(writer);
		if (extra != null) {
			writer.write(extra, 0, extra.length);
		}
		byte[] bytes = writer.toByteArray();
		return new Entry(bytes, 0, bytes.length, key);
	}

	void add(Entry entry) {
		if (count == entries.length) {
			Entry[] a = new Entry[count * 2];
			System.arraycopy(entries, 0, a, 0, count);
			entries = a;
		}
		entries[count++] = entry;
	}

	Entry last() {
		return (count > 0) ? entries[count - 1] : null;
	}

	/**
	 * Returns the key by which a parent page refers to a page whose first entry has the key.
	 */
	Value splitKey(Value key) {
		return key;
	}

	/**
	 * Writes the entries into the page and, when they do not fit, into new pages after it.
	 */
	void write() {
		int size = page.getBytes().length;
		if (count == 0) {
			page.setEntryCount(0);
			page.markModified();
			if (task == root) {
				// An empty root is an empty leaf:
				page.setLevel(0);
			} else {
				task.addUpdate(new UpdateRecord(4, NullValue.INSTANCE, page.getPageId()));
				storage.freePage(page.getPageId());
				pagesFreed++;
				countPages();
			}
			return;
		}

		// Bytes of the entries and their offsets:
		int total = 0;
		int largest = 0;
		for (int i = 0; i < count; i++) {
			total += entries[i].length + 2;
			largest = Math.max(largest, entries[i].length);
		}
		int capacity = size - Page.DATA_START - 2;
		if (largest + 2 > capacity) {
			throw Messages.INVALID_TREE_UPDATE.create(root.getHeader().getName(),
					"an entry of " + largest + " bytes does not fit in a page of " + size + " bytes");
		}

		// The target fill of each page:
		int target = capacity;
		int firstCapacity = size - page.getEntryOffset(0) - 2;
		if (total > firstCapacity && task.isNotRightmost()) {
			int pages = (total + capacity - 1) / capacity;
			target = total / Math.max(pages, 2);
		}

		boolean last = page.isLastInLevel();
		Page current = page;
		int i = 0;
		while (true) {
			int free = size - current.getEntryOffset(0) - 2;
			int used = 0;
			int j = i;
			while (j < count && used + entries[j].length + 2 <= free && (j == i || used < target)) {
				used += entries[j].length + 2;
				j++;
			}
			if (j == i) {
				throw Messages.INVALID_TREE_UPDATE.create(root.getHeader().getName(),
						"an entry of " + entries[i].length + " bytes does not fit in page " + current.getPageId());
			}
			fill(current, i, j);
			if (j == count) {
				current.setFlag(Page.LAST_IN_LEVEL, last);
				break;
			}
			current.setFlag(Page.LAST_IN_LEVEL, false);

			// The rest goes to a new page to the right:
			Page next = storage.newPage();
			next.clear();
			next.setTreeId(page.getIndexId());
			next.setFlags(page.getFlags());
			next.setLevel(page.getLevel());
			pagesAdded++;
			task.addUpdate(new UpdateRecord(2, splitKey(entries[j].key), next.getPageId()));
			current = next;
			i = j;
		}
		countPages();
	}

	/**
	 * Writes the entries from..to into a page, from where its entries start.
	 */
	void fill(Page target, int from, int to) {
		byte[] data = target.getBytes();
		int pos = target.getEntryOffset(0);
		for (int i = from; i < to; i++) {
			Entry e = entries[i];
			System.arraycopy(e.data, e.offset, data, pos, e.length);
			target.setEntryOffset(i - from, pos);
			pos += e.length;
		}
		target.setEntryOffset(to - from, pos);
		target.setEntryCount(to - from);
		target.markModified();
	}

	/**
	 * Adds the pages counted to the page count of the tree.
	 */
	void countPages() {
		synchronized (root) {
			for (; pagesAdded > 0; pagesAdded--) {
				root.increment();
			}
			for (; pagesFreed > 0; pagesFreed--) {
				root.decrement();
			}
		}
	}
}
