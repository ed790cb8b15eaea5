package com.fenvedex.core;

/**
 * A key with a long value, as the entries of a page with entry values hold them. It is the compact
 * form of a {@link PairValue2} whose value is a whole number: it orders, hashes and is written
 * (tag 122) as that pair.
 */
public final class EntryValue extends Value {

	final Value key;
	final long value;

	public EntryValue(final Value key, final long value) {
		this.key = key;
		this.value = value;
	}

	/** A pair with an integral value becomes an entry; any other value is returned as is. */
	public static Value wrap(final Value val) {
		if (val instanceof PairValue2) {
			final PairValue2 pair = (PairValue2) val;
			// Only integral values get the compact form; any other pair is returned unchanged.
			if (pair.getValue() instanceof IntegralValue) {
				return new EntryValue(pair.getKey(), pair.getValue().longValue());
			}
		}
		return val;
	}

	/** An entry becomes the equal pair; any other value is returned as is. */
	public static Value unwrap(final Value val) {
		if (val instanceof EntryValue) {
			final EntryValue entry = (EntryValue) val;
			return new PairValue2(entry.key, LongValue.of(entry.value));
		}
		return val;
	}

	public Value getKey() {
		return key;
	}

	public long getLongValue() {
		return value;
	}

	@Override
	public int getTypeCode() {
		// Kinds with a lower type code decide comparisons with an entry themselves (see
		// compareTo).
		return -52;
	}

	@Override
	public void writeTo(final ByteWriter out) {
		out.writeByte(122);
		key.writeTo(out);
		LongValue.writeBody(value, out);
	}

	@Override
	public int compareTo(final Object other) {
		if (other instanceof EntryValue) {
			final EntryValue that = (EntryValue) other;
			final int cmp = key.compareTo(that.key);
			// Entries are ordered by key, then by value.
			return (cmp != 0) ? cmp : Long.compare(value, that.value);
		}
		final Value val = (Value) other;
		// a pair compares itself with an entry; so do the kinds below pairs
		if (val instanceof PairValue2 || val.getTypeCode() < -52) return -val.compareTo(this);
		// Against any other kind the result is never 0: an entry whose key is greater than or
		// equal to the other value sorts after it, else before it.
		return (key.compareTo(val) >= 0) ? 1 : -1;
	}

	@Override
	public int hashCode() {
		// The hash depends on the key only, so entries that differ only in value share a hash.
		return key.hashCode();
	}

	@Override
	public String toString() {
		return key + "|" + value;
	}
}
