package com.fenvedex.spi;

import com.fenvedex.core.BoolValue;
import com.fenvedex.core.ByteValue;
import com.fenvedex.core.CharValue;
import com.fenvedex.core.DoubleValue;
import com.fenvedex.core.ExtByteWriter;
import com.fenvedex.core.FloatValue;
import com.fenvedex.core.IntegerValue;
import com.fenvedex.core.LongValue;
import com.fenvedex.core.ShortValue;

/**
 * Writes objects as stored values: the elements of object records. Primitive values are written
 * in the tagged value form that ValueUtil reads.
 */
public abstract class OWriter extends ExtByteWriter {

	protected OWriter() {
	}

	/**
	 * The length is the initial capacity of the buffer, which grows as needed.
	 */
	protected OWriter(int length) {
		super(length);
	}

	/**
	 * Writes a value as an element of a declared type.
	 */
	public abstract void writeElement(OType type, Object value);

	/**
	 * Sets the flags of the member whose value is written.
	 * @return the previous flags, for the caller to restore.
	 */
	public abstract int setMemberFlags(int flags);

	/**
	 * Returns true if objects are validated before they are written.
	 */
	public abstract boolean shouldValidate();

	/**
	 * Marks the write as one that included an object that cannot be tracked.
	 */
	public abstract void setUntrackable();

	/**
	 * Writes bytes as they are: content already in stored form.
	 */
	public void writeRaw(byte[] bytes) {
		// No length or tag is written, so the reader must know where these bytes end.
		write(bytes, 0, bytes.length);
	}

	public void writeBooleanValue(boolean value) {
		BoolValue.of(value).writeTo(this);
	}

	public void writeSByteValue(byte value) {
		ByteValue.of(value).writeTo(this);
	}

	public void writeCharValue(char value) {
		CharValue.of(value).writeTo(this);
	}

	public void writeSInt16Value(short value) {
		ShortValue.of(value).writeTo(this);
	}

	public void writeSInt32Value(int value) {
		// Int, long and double are written by static writers, without a value object; the bytes
		// must still be what the matching OReader read expects.
		IntegerValue.writeBody(value, this);
	}

	public void writeSInt64Value(long value) {
		LongValue.writeBody(value, this);
	}

	public void writeFloatValue(float value) {
		FloatValue.of(value).writeTo(this);
	}

	public void writeDoubleValue(double value) {
		DoubleValue.writeDouble(value, this);
	}
}
