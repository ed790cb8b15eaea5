/*
 * Immutable linked chain of int values, each with a plus flag. Equality and hashing cover the
 * whole chain, and serialization is recursive, with a presence flag before each next link.
 */
package com.fenvedex.core;

public final class KeyChain {
	
	public static final KeyChain ZERO = new KeyChain(0, false, null);
	public static final KeyChain MINUS_ONE = new KeyChain(-1, false, null);
	public static final KeyChain MINUS_TWO = new KeyChain(-2, false, null);
	public static final KeyChain MINUS_FIFTY_ONE = new KeyChain(-51, false, null);
	public static final KeyChain MINUS_FIVE = new KeyChain(-5, false, null);

	final int value;
	final boolean plus;
	final KeyChain next;

	final int hash;

	public KeyChain(final int value, final boolean plus, final KeyChain next) {
		this.value = value;
		this.plus = plus;
		this.next = next;
		// The hash folds in the next link: for value 3 with plus and a next link of value 2, the
		// hash is 3 + 991 + 997*2 = 2988.
		int h = value;
		if(plus)
			h += 991;
		if(next != null) 
			h += 997*next.hashCode();
		hash = h;
	}

	public int getValue() {
		return value;
	}

	public boolean isPlus() {
		return plus;
	}

	public KeyChain getNext() {
		return next;
	}

	@Override
	public boolean equals(final Object obj) {
		if(this==obj)
			return true;
		if(!(obj instanceof KeyChain))
			return false;
		final KeyChain key2 = (KeyChain)obj;
		return value == key2.value && plus == key2.plus && ObjectHelper.equal(next, key2.next);
	}

	@Override
	public int hashCode() {
		return hash;
	}

	public void write(final ByteWriter out) {
		out.writeInt(value);
		out.writeBoolean(plus);
		if(next != null) {
			out.writeBoolean(true);
			next.write(out);
		} else
			out.writeBoolean(false);
	}

	public static KeyChain read(final ByteReader in) {
		final int value = in.readInt();
		final boolean plus = in.readBoolean();
		final KeyChain next = in.readBoolean() ? read(in) : null;
		return new KeyChain(value, plus, next);
	}

	@Override
	public String toString() {
		// Prints the next links first, so the chain in the hash example reads 2,3+.
		final StringBuffer buffer = new StringBuffer(64);
		if(next != null)
			buffer.append(next.toString()).append(',');
		buffer.append(value);
		if(plus)
			buffer.append('+');
		return buffer.toString();
	}
}
