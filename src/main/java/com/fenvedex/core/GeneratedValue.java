package com.fenvedex.core;

/**
 * How the value of a field is generated: the strategy kind and the name of a named generator (or
 * null). The kinds: 1 auto, 2 identity, 3 table, 4 sequence, 5 UUID string, 6 UUID hex.
 * <p>
 * Table and sequence values and values of a named generator are assigned when the object is
 * persisted; the other kinds are assigned at commit, so their values are deferred.
 */
public final class GeneratedValue {

	final int kind;
	final String generatorName;

	public GeneratedValue(int kind, String generatorName) {
		this.kind = kind;
		this.generatorName = generatorName;
	}

	public int getKind() {
		return kind;
	}

	public String getGeneratorName() {
		return generatorName;
	}

	/**
	 * Table and sequence strategies take their values from a named generator.
	 */
	public boolean requiresGenerator() {
		// Kinds 3 (table) and 4 (sequence).
		return kind == 3 || kind == 4;
	}

	/**
	 * True when the value is only known at commit (no named generator, not table or sequence).
	 */
	public boolean isDeferred() {
		// For example, kind 1 with no generator is deferred, kind 1 with a generator name is not,
		// and kinds 3 and 4 never are.
		return generatorName == null && !requiresGenerator();
	}

	void write(ByteWriter writer) {
		// The kind is one byte, followed by the name. read takes them back in the same order.
		writer.writeByte(kind);
		writer.writeString(generatorName);
	}

	static GeneratedValue read(ByteReader reader) {
		int kind = reader.readByte();
		String generatorName = reader.readString();
		return new GeneratedValue(kind, generatorName);
	}

	public DescNode describe() {
		DescNode node = new DescNode("Generated-Value", null);
		node.add("Kind", Integer.valueOf(kind));
		if (generatorName != null) {
			node.add("Generator", generatorName);
		}
		return node;
	}

	public LogNode toLogNode() {
		LogNode node = new LogNode("generatedValue");
		node.addAttribute("kind", kind);
		if (generatorName != null) {
			node.addAttribute("generator", generatorName);
		}
		return node;
	}
}
