package com.fenvedex.core;

/**
 * A query register: a slot holding one value. Built with a value, it is a constant register (an
 * index bound, a literal). Subclasses keep other forms of the value beside it (an object, encoded
 * bytes), in which case the slot may stay empty (null) until they are resolved.
 */
public class RegisterNode {

	private Value value;
	/** Fills the empty register when it is first read (NAV.load of an inverse member), or null. */
	Runnable loader;

	public RegisterNode() {
	}

	/**
	 * A register holding the given value.
	 */
	public RegisterNode(Value value) {
		this.value = value;
	}

	/**
	 * Replaces the value held.
	 */
	public void assign(Value value) {
		this.value = value;
		// Assigning a value cancels a pending load, which would otherwise overwrite it on the next
		// read.
		loader = null;
	}

	/**
	 * The value held, or null if the register is empty.
	 */
	public final Value current() {
		if (loader != null) {
			// The loader is cleared before it runs, so it runs once even if it reads this register
			// itself.
			final Runnable load = loader;
			loader = null;
			load.run();
		}
		return value;
	}

	public boolean isBoolean() {
		return value instanceof BoolValue;
	}

	/**
	 * The value in the form that carries all of its content in one value; here the value held.
	 */
	public Value toCompactValue() {
		return value;
	}

	/**
	 * The value in the form whose content is framed by a length header; here the value held.
	 */
	public Value toFramedValue() {
		return value;
	}

	/**
	 * Empties the register.
	 */
	public void reset() {
		// Emptying also drops a pending load, so nothing is loaded for a past execution.
		value = null;
		loader = null;
	}

}
