package com.fenvedex.core;

/**
 * A sequence of long values for generated ids: the manager's auto sequence ("$auto"), the
 * identity sequence of an entity type ("&lt;entity&gt;$identity") and the named sequence and table
 * generators of the metadata. Its slot is the index under which the storage keeps the last value
 * handed out; the allocation size is the number of values the storage reserves at a time.
 * Sequences are ordered by name.
 */
public final class Sequence implements Comparable, Describable {

	final TypeManager manager;
	final String name;
	final int slotIndex;
	final long initialValue;
	final int allocationSize;

	/** The last value handed out, or initialValue - 1 before the first. */
	long currentValue;

	public Sequence(TypeManager manager, String name, int slotIndex, long initialValue, int allocationSize) {
		this.manager = manager;
		this.name = name;
		this.slotIndex = slotIndex;
		// a sequence starts at 1 unless it asks for a later start
		this.initialValue = Math.max(initialValue, 1L);
		this.allocationSize = allocationSize;
		this.currentValue = this.initialValue - 1;
	}

	public String getName() {
		return name;
	}

	public int getSlotIndex() {
		return slotIndex;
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
	 * Hands out the next value.
	 */
	public synchronized long nextValue() {
		return ++currentValue;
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
		return name.compareTo(((Sequence) other).name);
	}

	@Override
	public String toString() {
		return name;
	}
}
