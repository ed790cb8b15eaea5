package com.fenvedex.core;

/**
 * A bound of a key range given by a register: its value is the one the register holds when the
 * scan starts (null as NullValue).
 */
public final class SmallPredicate implements PredicateOp {

	/**
	 * The lower bound of a scan of the non-null values: above null, which sorts first.
	 */
	public static final SmallPredicate UNBOUNDED = new SmallPredicate(new RegisterNode(NullValue.INSTANCE), false);

	final RegisterNode register;
	final boolean inclusive;
	final Object label;

	public SmallPredicate(RegisterNode register, boolean inclusive) {
		this(register, inclusive, null);
	}

	public SmallPredicate(RegisterNode register, boolean inclusive, Object label) {
		this.register = register;
		this.inclusive = inclusive;
		this.label = label;
	}

	@Override
	public Value getValue() {
		Value v = register.current();
		// A register without a value counts as null, which sorts first.
		return (v != null) ? v : NullValue.INSTANCE;
	}

	@Override
	public boolean isInclusive() {
		return inclusive;
	}

	@Override
	public String toString() {
		if (label != null) {
			return label.toString();
		}
		// UNBOUNDED prints as nothing, since it is no real bound.
		return (this == UNBOUNDED) ? "" : String.valueOf(register);
	}
}
