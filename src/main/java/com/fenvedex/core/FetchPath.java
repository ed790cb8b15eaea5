package com.fenvedex.core;

/**
 * One member of a fetch group: the field or property name and its recursion depth (how many
 * levels of the same reference are fetched; 1 unless the metadata says otherwise).
 */
public final class FetchPath extends SchemaDef {

	/**
	 * This shared empty array is returned for every zero-length read.
	 */
	public static final FetchPath[] EMPTY = new FetchPath[0];

	final String name;
	final int recursionDepth;

	public FetchPath(String name, int recursionDepth) {
		this.name = name;
		this.recursionDepth = recursionDepth;
	}

	@Override
	public String getName() {
		return name;
	}

	public int getRecursionDepth() {
		return recursionDepth;
	}

	@Override
	public void write(ByteWriter writer, boolean full) {
		// A leading 0 byte is written; read skips it without checking its value.
		writer.writeByte(0);
		writer.writeString(name);
		// The depth is written as a full int, the same width that read expects.
		writer.writeInt(recursionDepth);
	}

	static FetchPath read(ByteReader reader) {
		reader.skip(1);
		String name = reader.readString();
		int recursionDepth = reader.readInt();
		return new FetchPath(name, recursionDepth);
	}

	static FetchPath[] readArray(ByteReader reader) {
		// The count comes first as an int, followed by that many paths.
		int length = reader.readInt();
		if (length == 0) {
			// Zero paths gives the shared EMPTY array, not a new one.
			return EMPTY;
		}
		FetchPath[] paths = new FetchPath[length];
		for (int i = 0; i < length; i++) {
			paths[i] = read(reader);
		}
		return paths;
	}

	@Override
	public DescNode describe() {
		DescNode node = new DescNode("Fetch-Path", name);
		node.add("Name", name);
		node.add("Recursion-Depth", Integer.valueOf(recursionDepth));
		return node;
	}

	@Override
	public LogNode toLogNode() {
		LogNode node = new LogNode("fetchPath");
		node.addAttribute("name", name);
		node.addAttribute("recursionDepth", recursionDepth);
		return node;
	}
}
