package com.fenvedex.core;

/**
 * 
 * A ByteWriter with a growing buffer, which also supports inserting space and length headers.
 * 
 */
public class ExtByteWriter extends ByteWriter {

	/**
	 * 
	 * The default constructor which initializes an empty working space having a default
	 * capacity of 256-bytes.
	 */
	public ExtByteWriter() {
		// The buffer starts empty, with position 0.
		super(new byte[256], 0);
	}

	/**
	 * Initializes the writer capacity to the specified initial length. The allocated array
	 * will grow if needed.
	 * 
	 * @param length The allocated byte-array initial capacity.
	 */
	public ExtByteWriter(final int length) {

		//
		super(new byte[ExtByteWriter.roundCapacity(length)], 0);
	}

	//
	// Validates the requested capacity, a zero length defaults to 256-bytes
	//
	/* package */static int roundCapacity(final int length) {
		//
		if (length < 0) {
			// A zero length maps to 256 bytes, the same as the default constructor.
			throw new IllegalArgumentException("size must be non-negative");
		}
		else if (length == 0) {
			return (256);
		}
		//
		if (length > 2147483639) {
			// 2147483639 is the largest array length accepted, and every size check in this class
			// is against it.
			throw new IllegalArgumentException(
				"size exceeds ByteWriter._MAX_BYTE_ARRAY_LENGTH_");
		}
		return (length);
	}
	
	/**
	 * Increases the internal byte-array size, preserving its already stored content.
	 * 
	 * The capacity is doubled, up to the maximal array length.
	 * 
	 * @return True if the operation was successful.
	 */
	@Override
	protected boolean growBuffer() {

		//
		// Check whether the internal byte-array had reached the maximal allocation size
		//
		if (super.capacity >= 2147483639) {
			//
			throw new IllegalStateException("Object is too big");
		}
		//
		// Compute the new size of the internal byte-array by increasing 100%
		//
		long targetSize = ((long) super.capacity) * 2;
		//
		// Limit the new size to the maximal array length
		//
		if (targetSize > 2147483639L) {
			// Doubling is done in long, so a capacity near the limit cannot overflow int; for
			// example, 1500000000 would double to 3000000000 and is capped here.
			targetSize = 2147483639L;
		}
		//
		// If the new size is not larger than the current size, then take the
		// current size plus 1
		//
		if (targetSize <= super.capacity) {
			// Guarantees growth when the capacity is 0, because 0 doubled is still 0.
			targetSize = super.capacity + 1;
		}
		//
		// Re-allocates the internal byte-array
		//
		super.buffer = ExtByteWriter.resizeArray(super.buffer, (int) targetSize);
		//
		super.capacity = (int) targetSize;
		//
		return (true);
	}

	/**
	 * Grows the buffer, by doubling its capacity, until it can hold at least minCapacity bytes.
	 */
	void ensureCapacity(final int minCapacity) {
		//
		if (minCapacity < 0) {
			//
			throw new ArrayIndexOutOfBoundsException("minCapacity");
		}
		else if (minCapacity <= super.capacity) {
			//
			return;
		}
		else if (minCapacity > 2147483639) {
			//
			throw new IllegalStateException("Object is too big");
		}
		//
		// Double the capacity until it is large enough
		//
		int newLength = super.capacity;
		//
		while (newLength < minCapacity) {
			//
			final long doubled = ((long) newLength) << 1;
			//
			if (doubled > 2147483639L) {
				// Once doubling would pass the limit, the limit is taken; the check after the loop
				// rejects requests still beyond it.
				newLength = 2147483639;
				break;
			}
			//
			newLength = (int) doubled;
			//
			if (newLength <= super.capacity) {
				// Keeps the loop moving from a zero capacity.
				newLength = super.capacity + 1;
			}
		}
		//
		if (newLength < minCapacity) {
			//
			throw new IllegalStateException("Object is too big");
		}
		//
		// Re-allocates the internal byte-array if its length changes
		//
		if (newLength != super.buffer.length) {
			// The array is reallocated only when its length changes, but capacity is always set to
			// newLength.
			super.buffer = ExtByteWriter.resizeArray(super.buffer, newLength);
		}
		//
		super.capacity = newLength;
	}
	
	/**
	 * Shifts bytes forwards from the cursor position by the specified shift-size, making room
	 * for shift new bytes.
	 * 
	 * @param cursor The position of the inserted space.
	 * @param shift The positive number of bytes to shift forward.
	 */
	public final void insertSpace(final int cursor, final int shift) {
		//
		// Case the arguments are out of range then throw a runtime-exception
		//
		if ((cursor < 0) || (shift < 0) || (cursor > super.position)) {
			//
			throw new ArrayIndexOutOfBoundsException("moveForward");
		}
		//
		final long tentativeSize = (long) super.position + shift;
		//
		if (tentativeSize > 2147483639L) {
			//
			throw new IllegalStateException("Object is too big");
		}
		//
		// Make sure that the internal byte-array has the required capacity
		//
		this.ensureCapacity((int) tentativeSize);
		//
		final int damage = super.position - cursor;
		//
		// avoid moving of 0-data
		//
		if (damage > 0) {
			//
			final long read = (long)cursor;
			// Computed in long so that cursor plus shift cannot wrap around.
			final long write = read + shift;
			//
			if ((write < 0) || (write > super.capacity) || ((write + damage) > super.capacity)) {
				//
				throw new ArrayIndexOutOfBoundsException("moveForward");
			}
			//
			System.arraycopy(super.buffer, cursor, super.buffer, (int) write, damage);
			//
		}
		//
		super.position = (int) tentativeSize;
		//
	}	
	
	/**
	 * Reduces the length of a large internal byte-array.
	 */
	public final void trimToSize() {
		//
		if (super.buffer.length > 1024 * 1024) {
			//
			int newLength = Math.max(4096, super.position);
			//
			if (newLength > super.buffer.length) {
				// With a buffer over 1 MiB, the new length is at least 4096 and never more than
				// the current length; for example, position 200 trims it to 4096.
				newLength = super.buffer.length;
			}
			//
			if (newLength < super.buffer.length) {
				//
				super.buffer = ExtByteWriter.resizeArray(super.buffer, newLength);
				//
				super.capacity = super.buffer.length;
			}
		}
		//
	}	
	
	/**
	 * Converts the data written after the header position into an embedded sub-stream
	 * preceded by a valid length header.
	 * 
	 * @param headerPos The previously saved header write position.
	 * @throws IllegalStateException if the resulting length exceeds the maximal array length.
	 * @throws ArrayIndexOutOfBoundsException If the header position is invalid.
	 */
	public final void writeLengthHeader(final int headerPos) {
		//
		if ((headerPos < 0) || (headerPos >= super.capacity)) {
			// The header byte must have been reserved before the data was written after it.
			throw new ArrayIndexOutOfBoundsException("headerPos");
		}
		//
		// The data starts right after the header byte
		//
		final int headerDataStart = headerPos + 1;
		//
		if (headerDataStart < 0) {
			//
			throw new ArrayIndexOutOfBoundsException("headerPos overflow");
		}
		//
		// Case the data start is beyond the current position throw an exception
		//
		if (headerDataStart > super.position) {
			//
			throw new ArrayIndexOutOfBoundsException("invalid embedded header");
		}
		//
		// Compute the data-length between the current position and the embedded header
		//
		final int dataLength = super.position - headerDataStart;
		//
		// If the length is at most 60, then it is written right into the header byte
		//
		if (dataLength <= 0x3C) {
			//
			super.buffer[headerPos] = (byte) (0xC0 + dataLength);
		}
		else {
			//
			// otherwise, room is made for the encoded length after the header byte
			//
			final int shift = getLengthSize(dataLength);
			//
			final long tentativeNewLength = (long) super.position + shift;
			//
			if (tentativeNewLength > 2147483639L) {
				// Lengths up to 60 fit in the header byte as 0xC0+n, e.g. 10 gives 0xCA; longer
				// data gets a 0xFF header followed by the length, which needs extra bytes.
				throw new IllegalStateException("Object is too big");
			}
			//
			// Shift the data forward to make room for the length
			//
			insertSpace(headerDataStart, shift);
			//
			// Point to the header position
			//
			super.setPosition(headerPos);
			//
			// Write the 0xFF header byte
			//
			super.writeByte(0xFF);
			//
			// Write the data-length value it-self
			//
			super.writeVarInt(dataLength);
			//
			// Restore the position to the end of the data
			//
			super.setPosition((int) tentativeNewLength);
		}
	}

	//
	// Change the size of the specified array preserving already stored data.
	//
	/* package */final static byte[] resizeArray(final byte[] array, final int newSize) {

		// Case the new size is out of range.
		if ((newSize < 0) || (newSize > 2147483639)) {
			//
			throw new ArrayIndexOutOfBoundsException("newSize");
		}
		//
		final byte[] newArray = new byte[newSize];
		//
		if (array != null) {
			//
			final int length = Math.min(array.length, newSize);
			//
			if (length > 0) {
				System.arraycopy(array, 0, newArray, 0, length);
			}
		}
		//
		return (newArray);
	}

	
}
