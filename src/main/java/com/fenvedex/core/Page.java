package com.fenvedex.core;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One page of the database file: page n lies at n * size. Numbers are little-endian, as in
 * ByteReader and ByteWriter.
 * <pre>
 *  0  int    page id
 *  4  long   transaction id
 * 12  int    tree (index) id
 * 16  int    link: the next page of a chain of linked pages (the free page list)
 * 20  short  level (0 = leaf)
 * 22  short  flags (INDEX, LINKED, LAST_IN_LEVEL, PARENT, ENTRY_VALUES, SIMPLE_KEYS, FIXED_SLOTS)
 * 24  int    entry count
 * 28  int    reserved
 * 32         entries, one after the other, from entry offset 0 up
 *            (on the header page: int slots, slot i at 32 + 4 * i; a long takes slots i, i + 1;
 *            a page with both moves entry offset 0 past its slots)
 * end        entry offset table, growing down: offset i is an unsigned short at size - 2 * (i + 1).
 *            Entry i spans offset i to offset i + 1, so a page of n entries has n + 1 offsets.
 * </pre>
 * On an inner page an entry is a key followed by the four-byte id of its child page.
 */
public final class Page {

	public static final Page[] EMPTY_ARRAY = new Page[0];

	// Flags:
	public static final int INDEX = 1;
	public static final int LINKED = 2;
	public static final int LAST_IN_LEVEL = 4;
	public static final int PARENT = 8;
	public static final int ENTRY_VALUES = 16;
	public static final int SIMPLE_KEYS = 32;
	public static final int FIXED_SLOTS = 64;

	// Header positions:
	static final int PAGE_ID = 0;
	static final int TRANSACTION_ID = 4;
	static final int TREE_ID = 12;
	static final int LINK = 16;
	static final int LEVEL = 20;
	static final int FLAGS = 22;
	static final int ENTRY_COUNT = 24;
	static final int DATA_START = 32;

	byte[] data;
	/** The storage's page format; the layout above does not depend on it. */
	final int format;
	int pageId;

	/** True while the content of this page is the one in the file. */
	boolean stored;

	Page next;
	final AtomicInteger users = new AtomicInteger(1);
	boolean locked;

	/**
	 * A page of the given size (at most 64K, the reach of the offset table) and page format.
	 */
	public Page(int size, int format) {
		// The smallest page holds the header and offset 0: 32 + 2 = 34 bytes. The offsets are
		// unsigned shorts, so the size is at most 64K.
		if (size < DATA_START + 2 || size > 0x10000)
			throw new IllegalArgumentException("Invalid page size " + size);
		this.data = new byte[size];
		this.format = format;
		// Offset 0 at DATA_START makes the page empty, since entry 0 would start where the data
		// starts.
		setEntryOffset(0, DATA_START);
	}

	//
	// File
	//

	public int getPageId() {
		return pageId;
	}

	public void setPageId(int pageId) {
		this.pageId = pageId;
		ByteWriter.putInt(data, PAGE_ID, pageId);
	}

	/**
	 * Reads the page at its number from the file.
	 */
	public void read(FilePath file) {
		// The cast to long keeps the position from overflowing an int: page 600000 of 4096 bytes
		// lies past 2^31.
		file.read(data, (long) pageId * data.length, data.length);
		stored = true;
	}

	/**
	 * Writes the page at its number to the file.
	 */
	public void write(FilePath file) {
		file.write(data, (long) pageId * data.length, data.length);
		// stored is set only after the write returns.
		stored = true;
	}

	public byte[] getBytes() {
		return data;
	}

	/**
	 * Empties the page, keeping its id: no entries, level 0, and as the only page of its level.
	 */
	public void clear() {
		Arrays.fill(data, (byte) 0);
		// The fill zeroed the id and the offset table, so both are set again.
		ByteWriter.putInt(data, PAGE_ID, pageId);
		setFlags(LAST_IN_LEVEL);
		setEntryOffset(0, DATA_START);
	}

	/**
	 * Takes the first count entries of the source page, at the same positions, and its flags.
	 * The entry count, level and tree are the caller's to set.
	 */
	public void copyFrom(Page source, int count) {
		int start = source.getEntryOffset(0);
		// The entries keep their positions, so the copied offset table stays valid unchanged.
		System.arraycopy(source.data, start, data, start, source.getEntryOffset(count) - start);
		// count entries need count + 1 offsets, e.g. 3 entries copy the last 8 bytes of the page.
		int table = 2 * (count + 1);
		System.arraycopy(source.data, data.length - table, data, data.length - table, table);
		setFlags(source.getFlags());
	}

	public void markModified() {
		stored = false;
	}

	//
	// Header fields
	//

	public long getTransactionId() {
		return ByteReader.getLong(data, TRANSACTION_ID);
	}

	/**
	 * Stamps the page with the transaction that writes it.
	 */
	public void setTransactionId(long transactionId) {
		ByteWriter.putLong(data, TRANSACTION_ID, transactionId);
	}

	public int getIndexId() {
		return ByteReader.getInt(data, TREE_ID);
	}

	/**
	 * Makes the page an index page of the tree. Its entries are single values (SIMPLE_KEYS): an
	 * index entry is one PairValue2 (tag 122), not a key followed by a second value, which is how
	 * the doctor reads a leaf without this flag.
	 */
	public void setTreeId(int treeId) {
		ByteWriter.putInt(data, TREE_ID, treeId);
		// & binds before |, so LINKED is cleared, INDEX and SIMPLE_KEYS are added, and the other
		// flags are kept.
		setFlags(getFlags() & ~LINKED | INDEX | SIMPLE_KEYS);
	}

	public int getLink() {
		return ByteReader.getInt(data, LINK);
	}

	public int getLevel() {
		return ByteReader.getShort(data, LEVEL);
	}

	public void setLevel(int level) {
		putShort(LEVEL, level);
	}

	public boolean isLeaf() {
		return getLevel() == 0;
	}

	int getFlags() {
		// Masked to 16 bits so that the highest flag bit does not make the value negative.
		return ByteReader.getShort(data, FLAGS) & 0xFFFF;
	}

	void setFlags(int flags) {
		putShort(FLAGS, flags);
	}

	/**
	 * Turns one of the flags on or off.
	 */
	public void setFlag(int flag, boolean on) {
		setFlags(on ? getFlags() | flag : getFlags() & ~flag);
	}

	public boolean isIndexPage() {
		return (getFlags() & INDEX) != 0;
	}

	public boolean isLinked() {
		return (getFlags() & LINKED) != 0;
	}

	public boolean isLastInLevel() {
		return (getFlags() & LAST_IN_LEVEL) != 0;
	}

	public boolean isParent() {
		return (getFlags() & PARENT) != 0;
	}

	public boolean hasEntryValues() {
		return (getFlags() & ENTRY_VALUES) != 0;
	}

	public boolean hasSimpleKeys() {
		return (getFlags() & SIMPLE_KEYS) != 0;
	}

	public boolean hasFixedSlots() {
		return (getFlags() & FIXED_SLOTS) != 0;
	}

	//
	// Entries
	//

	public int getEntryCount() {
		return ByteReader.getInt(data, ENTRY_COUNT);
	}

	public void setEntryCount(int count) {
		ByteWriter.putInt(data, ENTRY_COUNT, count);
	}

	/**
	 * Returns where entry i starts, which is also where entry i - 1 ends.
	 */
	public int getEntryOffset(int i) {
		// Offset i lies 2 * (i + 1) bytes from the end: offset 0 is in the last two bytes, low
		// byte first.
		int p = data.length - 2 * (i + 1);
		return (data[p] & 0xFF) | ((data[p + 1] & 0xFF) << 8);
	}

	public void setEntryOffset(int i, int offset) {
		putShort(data.length - 2 * (i + 1), offset);
	}

	/**
	 * Sets the reader to entry i of this page, up to the end of that entry.
	 */
	public void seekEntry(ByteReader reader, int i) {
		// The entry ends at offset i + 1, which must be set for the last entry too.
		reader.setBytes(data, getEntryOffset(i), getEntryOffset(i + 1));
	}

	/**
	 * On an inner page: the index of the child whose keys include the given key, the last entry
	 * whose key is not above it (0 when all are). The reader reads the keys (its resolver, the
	 * snapshot, resolves the values they refer to).
	 */
	public int findChildIndex(Value key, ByteReader reader, Snapshot snapshot) {
		int low = 0;
		int high = getEntryCount() - 1;
		while (low < high) {
			// Rounding up makes low = mid shrink the range, so the loop cannot stall on two
			// entries.
			int mid = (low + high + 1) >>> 1;
			seekEntry(reader, mid);
			if (ValueUtil.readValue(reader).compareTo(key) <= 0) {
				low = mid;
			} else {
				high = mid - 1;
			}
		}
		// An empty page (high = -1) returns 0.
		return Math.max(low, 0);
	}

	/**
	 * On a leaf page: the index of the entry whose key equals the given key, or, when there is
	 * none, ~i where i is the index of the first entry above the key (the entry count when none).
	 */
	public int findKeyIndex(Value key, ByteReader reader, Snapshot snapshot) {
		int low = 0;
		int high = getEntryCount() - 1;
		while (low <= high) {
			// The unsigned shift keeps the midpoint right even if low + high passes
			// Integer.MAX_VALUE.
			int mid = (low + high) >>> 1;
			seekEntry(reader, mid);
			int c = ValueUtil.readValue(reader).compareTo(key);
			if (c < 0) {
				low = mid + 1;
			} else if (c > 0) {
				high = mid - 1;
			} else {
				return mid;
			}
		}
		// ~low is negative for every low of 0 or more, so it never looks like a found index: an
		// insertion at 0 gives -1.
		return ~low;
	}

	//
	// Slots of the header page
	//

	public int getHeaderInt(int slot) {
		return ByteReader.getInt(data, DATA_START + 4 * slot);
	}

	public long getHeaderLong(int slot) {
		// A long takes the slots slot and slot + 1.
		return ByteReader.getLong(data, DATA_START + 4 * slot);
	}

	public void setInt(int slot, int value) {
		ByteWriter.putInt(data, DATA_START + 4 * slot, value);
	}

	public void setLong(int slot, long value) {
		ByteWriter.putLong(data, DATA_START + 4 * slot, value);
	}

	//
	// Use in memory
	//

	/**
	 * Returns the next page of the chain that starts at a snapshot's root page.
	 */
	public Page getNext() {
		return next;
	}

	public void setNext(Page next) {
		this.next = next;
	}

	/** Adds a user; the creator is the first. */
	public void retain() {
		users.incrementAndGet();
	}

	/** Removes a user. */
	public void release() {
		// Nothing here checks the count or frees the page when it reaches zero.
		users.decrementAndGet();
	}

	/** Waits until no task holds the page for update, then holds it. */
	public synchronized void lock() {
		boolean interrupted = false;
		// The wait is in a loop because notifyAll wakes every waiter and another may take the page
		// first. A spurious wakeup is also waited out.
		while (locked) {
			try {
				wait();
			} catch (InterruptedException e) {
				// An interrupt does not end the wait for the page. It is restored once the page is
				// held.
				interrupted = true;
			}
		}
		locked = true;
		if (interrupted)
			Thread.currentThread().interrupt();
	}

	/** Lets the next task hold the page; any thread may unlock. */
	public synchronized void unlock() {
		locked = false;
		// notifyAll wakes every task waiting for the page.
		notifyAll();
	}

	/**
	 * Drops the content of a page that will not be used again.
	 */
	public void deallocate() {
		// Any later use of the content throws NullPointerException.
		data = null;
		next = null;
	}

	void putShort(int offset, int value) {
		// Low byte first, as in the little-endian layout. Only the low 16 bits of the value are
		// kept.
		data[offset] = (byte) value;
		data[offset + 1] = (byte) (value >> 8);
	}
}
