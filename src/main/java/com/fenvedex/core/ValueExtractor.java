package com.fenvedex.core;

public final class ValueExtractor implements ClockRef, FilterRef {
	
	private final RegisterField source;
	private final RegisterField sink;
	private final int index;
	private final int length;
	
	private KeyChain state;

	public ValueExtractor(RegisterField source,  RegisterField sink, int index, int length) {
		this.source = source;
		this.sink = sink;
		this.index = index;
		this.length = length;
	}

	public void reset() {}

	public boolean matches(int i, Value key) {
		// Needs a prior onEvent call to set state; key is ignored.
		return state.getValue() == i;
	}

	public KeyChain getBounds() {
		return state;
	}

	public double getSelectivity() {
		// Passes the entries of one tree only.
		return 1;
	}

	public double getFactor() {
		// One id compare per entry.
		return 0;
	}

	public void onEvent(Object row) {
		// The source value may be a wrapper, unwrap it first.
		Value val;
		for (val = source.current(); val instanceof RefValue; val = ((RefValue)val).getKey());
		state = new KeyChain(source.getTypeId(), false, null);
		if (val instanceof ValueArray) {
			// Only ValueArray values are cut by index and length; others pass unchanged.
			val = val.subArray(index, length);
		} else if (val == null) {
			// Null becomes NullValue.INSTANCE, so sink never receives null.
			val = NullValue.INSTANCE;
		}
		sink.assign(val);
	}

	@Override
	public String toString() {
		return "key";
	}

}
