package com.fenvedex.core;

/**
 * Applies keyed changes (ChangeRecord: 1 insert, 2 update, 3 store, 4 remove) to a leaf page, and
 * splits the page when the entries no longer fit. An entry of a leaf is one value: the key of the
 * change, or, for a change with record bytes, the key with its bytes (KeyDataValue).
 * <p>
 * An insert of a key that is there already, and an update of a key that is not, are recorded as
 * failures of the tree update and leave the page as it was for that key; a removal of a missing
 * key does nothing. In a unique tree of pairs (index entries: key and object id), a new entry
 * whose key is held by another entry of the page is a failure too.
 */
public class SplitPageWorker extends PageWorker {

	/** Entries added to and removed from the tree, for its entry count. */
	int added;
	int removed;

	public SplitPageWorker(Storage storage, RootUpdateTask root, UpdateTask task, Page page) {
		super(storage, root, task, page);
	}

	@Override
	public void apply(ValueList buffer, int from, int to) {
		Entry[] old = readEntries();
		int n = old.length;
		int p = 0;
		ExtByteWriter writer = new ExtByteWriter(256);
		for (int i = from; i < to; i++) {
			ChangeOperation change = (ChangeOperation) buffer.valueAt(i);
			Value key = change.getOperand();
			while (p < n && old[p].key.compareTo(key) < 0) {
				add(old[p++]);
			}

			// The entry now held for the key: a new one of this run, or one of the page.
			Entry current = null;
			Entry last = last();
			if (last != null && last.key.compareTo(key) == 0) {
				current = last;
				count--;
			} else if (p < n && old[p].key.compareTo(key) == 0) {
				current = old[p++];
			}

			switch (change.getCode()) {
			case 1: // insert
				if (current != null) {
					add(current);
					fail(key, -1L);
				} else {
					add(newEntry(writer, change));
				}
				break;
			case 2: // update
				if (current == null) {
					fail(key, -1L);
				} else {
					add(newEntry(writer, change, current));
				}
				break;
			case 3: // store
				if (current == null) {
					add(newEntry(writer, change));
				} else {
					add(newEntry(writer, change, current));
				}
				break;
			case 4: // remove
				if (current != null) {
					removed(current);
				}
				break;
			default:
				throw new InternalException("Invalid change code " + change.getCode());
			}
		}
		while (p < n) {
			add(old[p++]);
		}
		if (root.getHeader().isUnique()) {
			checkUnique();
		}

		write();

		synchronized (root) {
			for (; added > 0; added--) {
				root.incrementBytes();
			}
			for (; removed > 0; removed--) {
				root.decrementBytes();
			}
		}
	}

	/**
	 * Returns the entry of a change for a key that the tree does not hold yet.
	 */
	Entry newEntry(ExtByteWriter writer, ChangeOperation change) {
		Entry entry = newEntry(writer, change, null);
		entry.added = true;
		added++;
		return entry;
	}

	/**
	 * Returns the entry of a change that replaces the entry held for its key.
	 */
	Entry newEntry(ExtByteWriter writer, ChangeOperation change, Entry replaced) {
		Value key = change.getOperand();
		Value value = key;
		if (change instanceof ChangeRecord) {
			byte[] data = ((ChangeRecord) change).getData();
			if (data != null) {
				value = new KeyDataValue(key, data);
			}
		}
		Entry entry = newEntry(writer, key, value, null);
		if (replaced != null) {
			entry.added = replaced.added;
		}
		written(entry, value);
		return entry;
	}

	/**
	 * Counts an entry that leaves the tree.
	 */
	void removed(Entry entry) {
		if (entry.added) {
			added--;
		} else {
			removed++;
		}
	}

	/**
	 * Called for each entry a change writes; the value is what the entry holds.
	 */
	void written(Entry entry, Value value) {
	}

	/**
	 * Drops each new pair entry whose key another entry of the page holds already.
	 */
	void checkUnique() {
		Entry[] all = entries;
		int n = count;
		count = 0;
		for (int i = 0; i < n; i++) {
			Entry e = all[i];
			if (e.added && e.key instanceof PairValue2) {
				Value key = PairValue2.keyOf(e.key);
				Entry other = null;
				Entry last = last();
				if (last != null && PairValue2.keyOf(last.key).compareTo(key) == 0) {
					other = last;
				} else if (i + 1 < n && !all[i + 1].added && PairValue2.keyOf(all[i + 1].key).compareTo(key) == 0) {
					other = all[i + 1];
				}
				if (other != null) {
					Value peer = PairValue2.valueOf(other.key);
					Value failed = PairValue2.valueOf(e.key);
					if (failed instanceof RefValue && peer instanceof RefValue) {
						// an index entry: the failure names the object (its type and key) and the
						// key of the object that holds the value
						Value peerKey = ((RefValue) peer).getKey();
						synchronized (root.getUnitTree()) {
							root.getUnitTree().recordFailure(((RefValue) failed).getType(), ((RefValue) failed).getKey(),
									(peerKey instanceof IntegralValue) ? peerKey.longValue() : 0L, page.getPageId());
						}
					} else
					fail(e.key, (peer instanceof IntegralValue) ? peer.longValue() : -1L);
					added--;
					continue;
				}
			}
			add(e);
		}
	}

	/**
	 * Records a failed change of the key, with the value of a conflicting entry (or -1).
	 */
	void fail(Value key, long peer) {
		synchronized (root.getUnitTree()) {
			root.writeUnit(key, peer, page.getPageId());
		}
	}

	/**
	 * A leaf entry with record bytes is referred to by its key alone.
	 */
	@Override
	Value splitKey(Value key) {
		return (key instanceof KeyDataValue) ? ((KeyDataValue) key).keyOrNull() : key;
	}
}
