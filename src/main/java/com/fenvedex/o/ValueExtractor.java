package com.fenvedex.o;

public final class ValueExtractor implements CLK, FLR {
	
	private final REG source;
	private final REG sink;
	private final int index;
	private final int length;
	
	private BTS state;

	public ValueExtractor(REG source,  REG sink, int index, int length) {
		this.source = source;
		this.sink = sink;
		this.index = index;
		this.length = length;
	}

	public void UI() {}

	public boolean UJ(int i, VAL key) {
		// Needs a prior UC call to set state; key is ignored.
		return state.j() == i;
	}

	public BTS UK() {
		return state;
	}

	public void UC(Object row) {
		// The source value may be a wrapper, unwrap it first.
		VAL val;
		for (val = source.d(); val instanceof RFV; val = ((RFV)val).S());
		state = new BTS(source.Q(), false, null);
		if (val instanceof CMV) {
			// Only CMV values are cut by index and length; others pass unchanged.
			val = val.s(index, length);
		} else if (val == null) {
			// Null becomes NLV.O, so sink never receives null.
			val = NLV.O;
		}
		sink.c(val);
	}

	@Override
	public String toString() {
		return "key";
	}

}
