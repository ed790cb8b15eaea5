package com.fenvedex.core;

/**
 * A reference to a large value, which the large values tree (-5) keeps under its logical id. It
 * is written and compared as a LongRefValue of that id, and holds the value once it is loaded.
 */
public final class LargeRefValue extends LongRefValue {

	/** The large value, or null while not loaded. */
	Value value;

	public LargeRefValue(final long logicalId) {
		super(logicalId);
	}

	public long getLogicalId() {
		// The logical id is the inherited reference id, so writing and comparing use it.
		return id;
	}

	public void setValue(final Value value) {
		// A null value marks the value as not loaded again.
		this.value = value;
	}
}
