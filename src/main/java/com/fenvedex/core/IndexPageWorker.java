package com.fenvedex.core;

/**
 * Applies the updates that child pages report (UpdateRecord) to an inner page, and splits the
 * page when its entries no longer fit. An entry of an inner page is a key followed by the
 * four-byte id of its child page. An update of code 2 sets the child of its key, adding an entry
 * when the key has none (a new page after a split); an update of code 4 removes the entry of its
 * key.
 */
public class IndexPageWorker extends PageWorker {

	public IndexPageWorker(Storage storage, RootUpdateTask root, UpdateTask task, Page page) {
		super(storage, root, task, page);
	}

	@Override
	public void apply(ValueList buffer, int from, int to) {
		// The old entries are merged with the updates in key order, so the updates from..to must
		// be sorted by key.
		Entry[] old = readEntries();
		int n = old.length;
		int p = 0;
		ExtByteWriter writer = new ExtByteWriter(64);
		byte[] child = new byte[4];
		for (int i = from; i < to; i++) {
			UpdateRecord update = (UpdateRecord) buffer.valueAt(i);
			Value key = update.getOperand();
			// Old entries with smaller keys are kept as they are.
			while (p < n && old[p].key.compareTo(key) < 0) {
				add(old[p++]);
			}

			// Drop the entry now held for the key:
			Entry last = last();
			// A second update of the same key replaces the entry that the first one just added.
			if (last != null && last.key.compareTo(key) == 0) {
				count--;
			} else if (p < n && old[p].key.compareTo(key) == 0) {
				// The old entry of this key is left out; the update decides what replaces it.
				p++;
			}

			switch (update.getCode()) {
			case 2:
				// The child page id goes into the four bytes that follow the key.
				ByteWriter.putInt(child, 0, update.getPosition());
				add(newEntry(writer, key, key, child));
				break;
			case 4:
				// Nothing is added, so the entry of the key is gone.
				break;
			default:
				throw new InternalException("Invalid page update code " + update.getCode());
			}
		}
		while (p < n) {
			add(old[p++]);
		}

		// A new last child of the last page of a level ends its level, as do the last pages
		// below it:
		if (page.isLastInLevel() && count > 0 && n > 0 && childOf(entries[count - 1]) != childOf(old[n - 1])) {
			markLast(childOf(entries[count - 1]));
		}

		write();
	}

	static int childOf(Entry entry) {
		// The child page id is the last four bytes of the entry.
		return ByteReader.getInt(entry.data, entry.offset + entry.length - 4);
	}

	/**
	 * Flags a page, and the last page below it on each level, as the last of its level.
	 */
	void markLast(int pageId) {
		while (true) {
			Page child = storage.findPage(pageId);
			child.setFlag(Page.LAST_IN_LEVEL, true);
			child.markModified();
			int n = child.getEntryCount();
			// The walk stops at a leaf level or an empty page.
			if (child.getLevel() == 0 || n == 0) {
				return;
			}
			// This is the child of the last entry: the four bytes that end where entry n would
			// start.
			pageId = ByteReader.getInt(child.getBytes(), child.getEntryOffset(n) - 4);
		}
	}
}
