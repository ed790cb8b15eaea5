package com.fenvedex.core;

/**
 * A lifecycle callback method: the event it handles and the method name. The event codes are the
 * ones the entity managers notify: 1 pre-persist, 2 post-persist, 3 pre-remove, 4 post-remove,
 * 5 pre-update, 6 post-update, 7 post-load.
 */
public final class CallbackDef extends SchemaDef {

	public static final CallbackDef[] EMPTY = new CallbackDef[0];

	final int event;
	final String methodName;

	public CallbackDef(int event, String methodName) {
		this.event = event;
		this.methodName = methodName;
	}

	/**
	 * The name of a callback is its method name.
	 */
	@Override
	public String getName() {
		return methodName;
	}

	public int getEvent() {
		return event;
	}

	@Override
	public void write(ByteWriter writer, boolean full) {
		// A leading zero byte, which read skips without checking, so the two must stay in step.
		writer.writeByte(0);
		writer.writeByte(event);
		writer.writeString(methodName);
	}

	static CallbackDef read(ByteReader reader) {
		reader.skip(1);
		int event = reader.readByte();
		String methodName = reader.readString();
		return new CallbackDef(event, methodName);
	}

	static CallbackDef[] readArray(ByteReader reader) {
		// An int count, as written for arrays. Zero returns the shared EMPTY array, which callers
		// must not write into.
		int length = reader.readInt();
		if (length == 0) {
			return EMPTY;
		}
		CallbackDef[] callbacks = new CallbackDef[length];
		for (int i = 0; i < length; i++) {
			callbacks[i] = read(reader);
		}
		return callbacks;
	}

	@Override
	public DescNode describe() {
		DescNode node = new DescNode("Callback", methodName);
		node.add("Event", Integer.valueOf(event));
		node.add("Method", methodName);
		return node;
	}

	@Override
	public LogNode toLogNode() {
		LogNode node = new LogNode("callback");
		node.addAttribute("event", event);
		node.addAttribute("method", methodName);
		return node;
	}
}
