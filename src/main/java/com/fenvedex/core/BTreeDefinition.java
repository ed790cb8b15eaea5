/*
 * Describes one B-tree: its id, name, key length, the unique, ascending and distinct flags, and
 * the root page and slot numbers used when it is scanned. Instances come from the constructor or
 * from read, which restores exactly the field order that write produces, including the reserved
 * int and the three reserved bytes. copy and copyFrom carry slot assignments between instances,
 * while describe and toString render the definition for diagnostics. compareTo orders definitions
 * by numeric id alone.
 */
package com.fenvedex.core;

public final class BTreeDefinition implements Describable, Cloneable, Comparable<BTreeDefinition> {
	
	public static final BTreeDefinition[] EMPTY_ARRAY = new BTreeDefinition[0];

	/**
	 * Shared definition of the main B-tree, built by the no-argument constructor with id 0 and
	 * fixed root page and slot numbers.
	 */
	public static final BTreeDefinition MAIN = new BTreeDefinition();

	final int id;
	final String name;
	int keyLength;
	boolean unique;
	boolean ascending;
	boolean distinct;

	/**
	 * Root page and slot fields start at -1 until they are set; keySlots stays null until
	 * setKeySlots or read supplies a non-empty array.
	 */
	int rootPage = -1;
	int pageSlot = -1;
	int objectSlot = -1;
	int object2Slot = -1;
	int[] keySlots;

	BTreeDefinition() {		// the main B-tree
		
		this(0, "@main", 1, true, true, true);
		rootPage = 0;
		pageSlot = 26;
		objectSlot = 28;
	}

	public BTreeDefinition(final int id, final String name, final int keyLength, final boolean unique, final boolean ascending, final boolean distinct) {
		this.id = id;
		this.name = name;
		this.keyLength = keyLength;
		this.unique = unique;
		this.ascending = ascending;
		this.distinct = distinct;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void clearKeyLength() {
		keyLength = 0;
	}

	public int getKeyLength() {
		return keyLength;
	}

	public boolean isUnique() {
		return unique;
	}

	public static boolean isPositive(final int value) {
		return value > 0;
	}

	/**
	 * Both thresholds are inclusive, and a code such as -120 passes isCriticalCode and also
	 * isRecoverableCode, while -60 passes only the latter.
	 */
	public static boolean isCriticalCode(final int code) {
		return code <= -100;
	}

	public static boolean isRecoverableCode(final int code) {
		return code <= -50;
	}

	public boolean isAscending() {
		return ascending;
	}

	public void setDistinct(final boolean distinct) {
		this.distinct = distinct;
	}

	public boolean isDistinct() {
		return distinct;
	}

	public void setRootPage(final int rootPage) {
		this.rootPage = rootPage;
	}

	public int getRootPage() {
		return rootPage;
	}

	public void setPageSlot(final int slot) {
		pageSlot = slot;
	}

	public int getPageSlot() {
		return pageSlot;
	}

	public void setObjectSlot(final int slot) {
		objectSlot = slot;
	}

	public void setObject2Slot(final int slot) {
		object2Slot = slot;
	}

	public int getObjectSlot() {
		return objectSlot;
	}

	public int getObject2Slot() {
		return object2Slot;
	}

	public void setKeySlots(final int[] slots) {
		keySlots = slots;
	}

	public int[] getKeySlots() {
		return keySlots;
	}

	public BTreeDefinition copy() {
		final BTreeDefinition def = new BTreeDefinition(id, name, keyLength, unique, ascending, distinct);
		def.copyFrom(this);
		return def;
	}

	/**
	 * Copies the root page and the page, object and second-object slots, but not keySlots or the
	 * flags. When the source key length differs from this one, this key length is reset to 0
	 * rather than copied.
	 */
	public void copyFrom(final BTreeDefinition src) {
		if(getKeyLength() != src.getKeyLength())
			clearKeyLength();
		setRootPage(src.getRootPage());
		setObjectSlot(src.getObjectSlot());
		setObject2Slot(src.getObject2Slot());
		setPageSlot(src.getPageSlot());
	}

	public void write(final ByteWriter out) {
		out.writeInt(id);
		out.writeString(name);
		out.writeInt(keyLength);
		out.writeBoolean(unique);
		out.writeBoolean(ascending);
		out.writeBoolean(distinct);
		// read skips these four bytes with skip(4), so any change here must be matched there.
		out.writeInt(0);		// reserved
		out.writeInt(rootPage);
		out.writeInt(pageSlot);
		out.writeInt(objectSlot);
		out.writeInt(object2Slot);
		out.writeInts(keySlots);
		out.writeUInt24(0);		// reserved
	}

	public static BTreeDefinition read(final ByteReader in) {
		final int id = in.readInt();
		final String name = in.readString();
		final int keyLength = in.readInt();
		final boolean unique = in.readBoolean();
		final boolean ascending = in.readBoolean();
		final boolean distinct = in.readBoolean();
		in.skip(4);		// reserved
		final BTreeDefinition def = new BTreeDefinition(id, name, keyLength, unique, ascending, distinct);
		def.setRootPage(in.readInt());
		def.setPageSlot(in.readInt());
		def.setObjectSlot(in.readInt());
		def.setObject2Slot(in.readInt());
		final int[] slots = in.readInts();
		// An empty slot array is not stored, and keySlots then stays null.
		if(slots.length > 0)
			def.keySlots = slots;
		in.skip(3);		// reserved
		return def;
	}

	@Override
	public int compareTo(final BTreeDefinition other) {
		return id - other.id;
	}

	@Override
	public DescNode describe() {
		final DescNode slotsNode = new DescNode("Slots", null, ExplainNodeFactory.slotNode("Page-Slot", pageSlot), ExplainNodeFactory.slotNode("Object-Slot", objectSlot), ExplainNodeFactory.slotNode("Object2-Slot", object2Slot));
		// Adds one Key-Slot entry per key component, indexing keySlots up to keyLength, so the
		// array must have at least keyLength entries.
		if(keySlots != null) for(int i=0; i<keyLength; ++i)
			slotsNode.add(ExplainNodeFactory.slotNode("Key-Slot-"+i, keySlots[i]));
		return new DescNode("BTree", "'"+name+"' ("+id+")", new DescNode("Properties", null, new DescNode("Name", name), new DescNode("BTree-Id", id), new DescNode("Key-Length", keyLength), new DescNode("Unique", unique), new DescNode("Ascending", ascending), new DescNode("Distinct", distinct) ), slotsNode, ExplainNodeFactory.pageNode("Root-Page", rootPage));
	}

	@Override
	public String toString() {
		return "BTree#"+id+"(\""+name+"\")";
	}
}
