package com.fenvedex.core;

/**
 * Applies keyed changes (ChangeRecord: 1 insert, 2 update, 3 store, 4 remove) to a leaf page, and
 * splits the page when the entries no longer fit. An entry of a leaf is one value: the key of the
 * change, or, for a change with record bytes, the key with its bytes (KeyDataValue).
 * <p>
 * An insert of a key that is there already, an update of a key that is not, and an update or a
 * removal of a stale version (see isStale) are recorded as failures of the tree update and leave
 * the page as it was for that key; a removal of a missing key does nothing. In a unique tree of
 * pairs (index entries: key and object id), a new entry whose key is held by another entry of
 * the page is a failure too.
 */
public class SplitPageWorker extends PageWorker {

	/** Entries added to and removed from the tree, for its entry count. */
	int added;
	int removed;
	/** Whether the tree holds object records, once known (see holdsObjects). */
	Boolean objects;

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
			// The changes from 'from' to 'to' must be in ascending key order, because p only moves
			// forward through the old entries.
			while (p < n && old[p].key.compareTo(key) < 0) {
				add(old[p++]);
			}

			// The entry now held for the key: a new one of this run, or one of the page.
			Entry current = null;
			// If an earlier change of this run already put an entry for this key, that entry is
			// taken back out (count--). The next change then acts on it, so changes of one key
			// apply in turn.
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
				} else if (isStale(change, current)) {
					add(current);
					fail(key, -2L);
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
				if (current != null && isStale(change, current)) {
					add(current);
					fail(key, -2L);
				} else if (current != null) {
					// Nothing is added back, so the entry leaves the page.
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
		// This runs after the merge, so every new entry sits next to its neighbours in key order.
		if (root.getHeader().isUnique()) {
			checkUnique();
		}

		write();

		// Each loop counts its field down to 0, so the next apply starts from zero.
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
	 * Returns true for an update or a removal that carries the version it writes (optimistic
	 * locking; 0: none) of a record whose stored version is not older: another transaction wrote
	 * the record since the version that it changes was read. Such a change fails (peer -2).
	 */
	static boolean isStale(ChangeOperation change, Entry current) {
		long version = (change instanceof ChangeRecord) ? ((ChangeRecord) change).version : 0L;
		// A version of 0 or less means no check, and so does an entry without record bytes.
		if (version <= 0 || !(current.key instanceof KeyDataValue)) {
			return false;
		}
		// the version of the stored record (its header, as EntityType.writeVersioned writes it):
		ValueReader in = new ValueReader((TypeManager) null);
		in.setBytes(((KeyDataValue) current.key).getData());
		// An equal stored version fails too: e.g. writing version 7 over a stored 7.
		return in.readVersion(in.readByte()) >= version;
	}

	/**
	 * Returns the entry of a change for a key that the tree does not hold yet.
	 */
	Entry newEntry(ExtByteWriter writer, ChangeOperation change) {
		Entry entry = newEntry(writer, change, null);
		// The added mark makes a later removal in this run cancel the count of this entry, rather
		// than count as a removal.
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
		Value kept = key;
		if (change instanceof ChangeRecord) {
			byte[] data = ((ChangeRecord) change).getData();
			if (data != null) {
				value = new KeyDataValue(key, data);
				kept = new KeyDataValue(key, keptBytes(data));
			}
		}
		// The page keeps the reduced bytes, while written() sees the full record.
		Entry entry = newEntry(writer, key, kept, null);
		if (replaced != null) {
			// A replacement inherits the mark, so an entry inserted and then updated is still
			// counted once as new.
			entry.added = replaced.added;
			dropped(replaced);
		}
		written(entry, value);
		return entry;
	}

	/**
	 * The bytes that an entry keeps of record bytes. A large value (tree -5) is kept in a chain of
	 * pages; in an object record (version marker, version id and tagged values), a value larger
	 * than the size limit of the store becomes a reference (tag 108, 9 bytes) to a new large
	 * value, and so do the largest of the other values while the record is longer than three size
	 * limits (a page, less room for its key).
	 */
	byte[] keptBytes(byte[] data) {
		int treeId = root.getHeader().getId();
		if (treeId == -5) {
			return chain(data);
		}
		int limit = storage.getStore().getSizeLimit();
		if (treeId <= 0 || limit <= 0 || data.length <= limit || !holdsObjects()) {
			return data;
		}
		ByteReader in = new ByteReader(data);
		in.readHeader(); // version marker, version id, type id
		IntArrayList ends = new IntArrayList(8);
		// ends[0] is the end of the header; value i spans ends[i-1] to ends[i].
		ends.add(in.getPosition());
		while (in.remaining() > 0) {
			ValueUtil.skipTagged(in.readUByte(), in);
			ends.add(in.getPosition());
		}
		// The values to move (value i ends at ends[i]), largest first:
		boolean[] large = new boolean[ends.size()];
		int length = data.length;
		while (true) {
			int largest = 0;
			// Only values longer than their 9-byte reference move, so a move never lengthens the
			// record. Index 0 (the header) stands for "none found".
			int most = 9; // no longer than its reference
			for (int i = 1; i < ends.size(); i++) {
				int size = ends.get(i) - ends.get(i - 1);
				if (!large[i] && size > most && (size > limit || length > 3 * limit)) {
					largest = i;
					most = size;
				}
			}
			if (largest == 0) {
				break;
			}
			large[largest] = true;
			// Example: limit 1000, a 3500-byte record holding one 1200-byte value. That value
			// moves (3500 - 1191 = 2309), and then only values above 1000 would move.
			length -= most - 9;
		}
		ExtByteWriter out = new ExtByteWriter(length);
		out.write(data, 0, ends.get(0));
		for (int i = 1; i < ends.size(); i++) {
			if (!large[i]) {
				out.write(data, ends.get(i - 1), ends.get(i) - ends.get(i - 1));
			} else {
				in.setPosition(ends.get(i - 1));
				// The value is read again from its start in the original bytes.
				new LargeRefValue(root.getUnitTree().addLargeValue(ValueUtil.readValue(in))).writeTo(out);
			}
		}
		return out.toByteArray();
	}

	/**
	 * Writes the bytes of a large value into new pages, each filled from its data start and
	 * linked to the next by its link field (0 ends). Returns what the entry keeps: the first page
	 * and the length.
	 */
	byte[] chain(byte[] data) {
		// Bytes 0 to 3 hold the first page id and bytes 4 to 7 the length. Empty data makes no
		// pages and leaves the first id 0.
		byte[] head = new byte[8];
		ByteWriter.putInt(head, 4, data.length);
		Page last = null;
		for (int pos = 0; pos < data.length;) {
			Page next = storage.newPage();
			next.setFlags(0); // no tree page, nor a free one
			int n = Math.min(data.length - pos, next.data.length - Page.DATA_START);
			System.arraycopy(data, pos, next.data, Page.DATA_START, n);
			pos += n;
			// The first page goes into the head; each later page goes into the link field of the
			// page before it.
			ByteWriter.putInt((last != null) ? last.data : head, (last != null) ? Page.LINK : 0, next.getPageId());
			last = next;
		}
		return head;
	}

	/**
	 * Releases what an entry that leaves the tree refers to: the pages of a large value, or the
	 * large values of an object record.
	 */
	void dropped(Entry entry) {
		int treeId = root.getHeader().getId();
		// Only a tree -5 or a tree of object records has anything to release.
		if (treeId != -5 && (treeId <= 0 || !holdsObjects())) {
			return;
		}
		ByteReader in = new ByteReader();
		in.setBytes(entry.data, entry.offset, entry.offset + entry.length);
		Value value = ValueUtil.readValue(in);
		if (!(value instanceof KeyDataValue)) {
			return;
		}
		byte[] data = ((KeyDataValue) value).getData();
		if (treeId == -5) {
			for (int p = ByteReader.getInt(data, 0); p != 0;) {
				// The link is read before the page is freed.
				int next = storage.findPage(p).getLink();
				storage.freePage(p);
				p = next;
			}
			return;
		}
		in = new ByteReader(data);
		in.readHeader(); // version marker, version id, type id
		while (in.remaining() > 0) {
			int tag = in.readUByte();
			if (tag == 108) {
				// A reference is tag 108 and an 8-byte id (9 bytes).
				root.getUnitTree().requireLargeValue(in.readLong());
			} else {
				ValueUtil.skipTagged(tag, in);
			}
		}
	}

	/**
	 * Whether the tree holds object records: the schema record of its type (tree -1) is that of
	 * an entity type.
	 */
	boolean holdsObjects() {
		if (objects == null) {
			// Looked up once per worker and cached in objects.
			Value type = storage.getStore().find(storage.base, -1, IntegerValue.of(root.getHeader().getId()));
			objects = (type instanceof KeyDataValue)
					&& new TypeData.Entry(0, ((KeyDataValue) type).getData()).getCategory() == TypeCategory.ENTITY;
		}
		return objects;
	}

	/**
	 * Counts an entry that leaves the tree.
	 */
	void removed(Entry entry) {
		dropped(entry);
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
		// The entries are rebuilt in place through add(), starting from empty.
		count = 0;
		for (int i = 0; i < n; i++) {
			Entry e = all[i];
			if (e.added && e.key instanceof PairValue2) {
				Value key = PairValue2.keyOf(e.key);
				Entry other = null;
				Entry last = last();
				// In key order, a conflicting entry is either the last one kept or the next old
				// one.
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
					// The dropped entry had been counted as new.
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
