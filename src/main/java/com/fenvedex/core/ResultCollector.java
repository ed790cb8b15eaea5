/*
 * Gathers values passed to it in one list. acceptValue stores a key with its bytes as a
 * KeyDataValue, and addPair stores a PairValue2. getRecords and getPairs copy the whole list into
 * an array of their type. The context getters return the constructor arguments. The one-argument
 * form sets type -1, no session and flags 0.
 */
package com.fenvedex.core;

/** Collects the records and pairs that are passed to it. */
public final class ResultCollector extends WriteContext {

	final long key;
	final int type;
	final int flags;
	final SessionId schema;
	
	ObjectList entries = new ObjectList(10);

	public ResultCollector(long key) {
		this.key = key;
		this.type = -1;
		this.schema = null;
		this.flags = 0;
	}
	
	public ResultCollector(SessionId schema, long key, int type, int flags) {
		this.key = key;
		this.type = type;
		this.schema = schema;
		this.flags = flags;	
	}

	public KeyDataValue[] getRecords() {
		KeyDataValue[] values = new KeyDataValue[entries.size()];
		entries.toArray(values);
		return values;
	}
	
	public PairValue2[] getPairs() {
		PairValue2[] values = new PairValue2[entries.size()];
		entries.toArray(values);
		return values;
	}

	@Override
	public long getTransactionId() {
		return key;
	}

	@Override
	public int getTypeCode() {
		return type;
	}

	@Override
	public SessionId getSessionId() {
		return schema;
	}

	@Override
	public int getContextId() {
		return flags;
	}

	@Override
	public ByteReader createReader() {
		return new ByteReader();
	}

	@Override
	public void acceptValue(int recordIdx, Value key, ByteReader values) {
		// A call with a null reader stores nothing.
		if (values != null)
			entries.add(new KeyDataValue(key,values.toByteArray()));
	}

	public void addPair(Value key, Value value) {
		entries.add(new PairValue2(key,value));
	}

}
