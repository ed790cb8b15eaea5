/*
 * Holds an entity listener's class name and its callbacks, and writes them as a 0 byte, the class
 * name and the callback array. read consumes the same fields in that order, and readArray reads an
 * int count and then that many listeners. describe and toLogNode render the same two fields for
 * explain and log output.
 */
package com.fenvedex.core;

/**
 * An entity listener: the listener class name and its callback methods.
 */
public final class ListenerDefinition extends SchemaDef {

	/**
	 * Returned by readArray for a count of zero, so empty reads share one array.
	 */
	public static final ListenerDefinition[] EMPTY = new ListenerDefinition[0];

	final String className;
	final CallbackDef[] callbacks;

	public ListenerDefinition(String className, CallbackDef[] callbacks) {
		this.className = className;
		this.callbacks = callbacks;
	}

	/**
	 * The name of a listener is its class name.
	 */
	@Override
	public String getName() {
		return className;
	}

	public CallbackDef[] getCallbacks() {
		return callbacks;
	}

	@Override
	public void write(ByteWriter writer, boolean full) {
		// read skips this byte without checking it, so the order byte, class name, callbacks must
		// stay the same on both sides.
		writer.writeByte(0);
		writer.writeString(className);
		writeArray(callbacks, writer, full);
	}

	static ListenerDefinition read(ByteReader reader) {
		reader.skip(1);
		String className = reader.readString();
		CallbackDef[] callbacks = CallbackDef.readArray(reader);
		return new ListenerDefinition(className, callbacks);
	}

	static ListenerDefinition[] readArray(ByteReader reader) {
		int length = reader.readInt();
		if (length == 0) {
			return EMPTY;
		}
		ListenerDefinition[] listeners = new ListenerDefinition[length];
		for (int i = 0; i < length; i++) {
			listeners[i] = read(reader);
		}
		return listeners;
	}

	@Override
	public DescNode describe() {
		DescNode node = new DescNode("Listener", className);
		node.add("Class", className);
		node.add(ExplainNodeFactory.explainableArrayNode("Callbacks", callbacks));
		return node;
	}

	@Override
	public LogNode toLogNode() {
		LogNode node = new LogNode("listener");
		node.addAttribute("class", className);
		addArray(node, callbacks);
		return node;
	}
}
