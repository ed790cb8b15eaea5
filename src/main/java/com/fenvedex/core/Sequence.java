package com.fenvedex.core;

/**
 * A sequence of long values for generated ids: the manager's auto sequence ("$auto"), the
 * identity sequence of an entity type ("&lt;entity&gt;$identity") and the named sequence and table
 * generators of the metadata. Its slot is the index of the header slot under which the storage
 * keeps the last value reserved (0 or -1: none yet; a sequence kept in the schema of a type gets
 * one at its first reservation, any other counts in memory only); the allocation size is the
 * number of values the storage reserves at a time.
 * Sequences are ordered by name.
 */
public final class Sequence implements Comparable, Describable {

	/**
	 * The manager is left null by some callers; allocate then keeps the values in memory only.
	 */
	final TypeManager manager;
	final String name;
	int slotIndex;
	final long initialValue;
	final int allocationSize;

	/** The last value handed out, or initialValue - 1 before the first. */
	long currentValue;

	/** The last value reserved in the storage for this sequence (see nextValue). */
	long reservedValue;

	/**
	 * The type whose schema record keeps the slot (its identity sequence, or a generator of its
	 * definition), and the generator definition that holds it in the record (null: the identity
	 * sequence); see keepSlotIn.
	 */
	EntityType owner;
	FetchGroup2 definition;

	public Sequence(TypeManager manager, String name, int slotIndex, long initialValue, int allocationSize) {
		this.manager = manager;
		this.name = name;
		this.slotIndex = slotIndex;
		// a sequence starts at 1 unless it asks for a later start
		this.initialValue = Math.max(initialValue, 1L);
		this.allocationSize = allocationSize;
		// With the default start this is 0, so the first nextValue gives 1. A start of 100 gives
		// 99 here and 100 first.
		this.currentValue = this.initialValue - 1;
	}

	public String getName() {
		return name;
	}

	public synchronized int getSlotIndex() {
		return slotIndex;
	}

	/**
	 * Keeps the slot of this sequence in the schema record of a type (definition: the generator
	 * definition of the record that holds it, or null for the type's identity sequence), so that
	 * a slot given at the first reservation is found again when the file is opened again.
	 */
	synchronized void keepSlotIn(EntityType owner, FetchGroup2 definition) {
		this.owner = owner;
		this.definition = definition;
	}

	public long getInitialValue() {
		return initialValue;
	}

	public int getAllocationSize() {
		return allocationSize;
	}

	public synchronized long getCurrentValue() {
		return currentValue;
	}

	/**
	 * Restores the last value handed out (as the storage kept it in the sequence's slot); a value
	 * below the current one is ignored, so values are never handed out twice.
	 */
	public synchronized void setCurrentValue(long value) {
		if (value > currentValue) {
			currentValue = value;
		}
	}

	/**
	 * Hands out the next value. A sequence with a slot takes its values from blocks of
	 * allocationSize that the storage of its manager reserves in the slot (StorageExtension.
	 * readLongs), so that values stay unique across reopenings and across the factories of one
	 * file; a sequence without a slot counts in memory.
	 */
	public synchronized long nextValue() {
		// reservedValue starts at 0, so the first call always reserves. Later calls reserve only
		// when the block is used up.
		if (currentValue >= reservedValue) {
			allocate(allocationSize);
		}
		return ++currentValue;
	}

	/**
	 * Makes sure that count more values are handed out without asking the storage again (a batch
	 * of new objects): a block of count values (at least allocationSize) is reserved if needed.
	 */
	public synchronized void reserve(long count) {
		// This is the number of values still left in the block. For example, current 10, reserved
		// 12 and count 5: only 2 are left, so max(5, allocationSize) more are reserved.
		if (reservedValue - currentValue < count) {
			allocate(Math.max(count, allocationSize));
		}
	}

	/**
	 * Reserves the next size values in the slot; values not handed out of an earlier block are
	 * given up.
	 */
	void allocate(long size) {
		// The storage is consulted only for a sequence with a slot or one kept in a schema record.
		// Any other sequence counts in memory.
		MetadataSource source = ((slotIndex > 0 || owner != null) && manager != null) ? manager.getMetadata() : null;
		if (source instanceof StorageExtension && slotIndex <= 0) {
			// a new counter, holding the values handed out so far and the block:
			slotIndex = (int) ((StorageExtension) source).readLongs(new int[] { 0 }, new long[] { currentValue + size })[0];
			// The new block ends size values after the last value handed out.
			reservedValue = currentValue + size;
			if (definition != null) {
				definition.setSlotIx(slotIndex);
			}
			// the record of the type with the slot is stored with the next schema commit:
			TypeData data = source.loadData(0);
			// Without the type data the slot is not written to any record, so it stays known only
			// in memory.
			if (data != null) {
				data.put(owner);
			}
		} else if (source instanceof StorageExtension) {
			StorageExtension storage = (StorageExtension) source;
			int[] slots = { slotIndex };
			// Asking for 0 values returns the stored value and reserves none.
			long stored = storage.readLongs(slots, new long[] { 0L })[0];
			// values up to the initial value are skipped, as are those this sequence handed out:
			long skipped = Math.max(stored, currentValue) - stored;
			long before = storage.readLongs(slots, new long[] { skipped + size })[0];
			currentValue = before + skipped;
			reservedValue = currentValue + size;
		} else {
			// With no storage the block never ends, so allocate is not called again.
			reservedValue = Long.MAX_VALUE;
		}
	}

	public LogNode toLogNode() {
		LogNode node = new LogNode("sequence");
		node.addAttribute("name", name);
		node.addAttribute("slotIx", slotIndex);
		node.addAttribute("initialValue", initialValue);
		node.addAttribute("allocationSize", allocationSize);
		node.addAttribute("current", getCurrentValue());
		return node;
	}

	@Override
	public DescNode describe() {
		return new DescNode("Sequence", name,
				new DescNode("Name", name),
				new DescNode("Slot", Integer.valueOf(slotIndex)),
				new DescNode("Initial-Value", Long.valueOf(initialValue)),
				new DescNode("Allocation-Size", Integer.valueOf(allocationSize)),
				new DescNode("Current", Long.valueOf(getCurrentValue())));
	}

	@Override
	public int compareTo(Object other) {
		// Throws ClassCastException for an object that is not a Sequence.
		return name.compareTo(((Sequence) other).name);
	}

	@Override
	public String toString() {
		return name;
	}
}
