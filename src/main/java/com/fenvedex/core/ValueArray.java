/*
 * Holds an ordered array of Value elements as a single composite value. It can be built from
 * values, from plain objects converted one by one, or by reading a count of values from a byte
 * reader. Comparison is element by element and then by length, the hash is cached after its first
 * computation, and output uses a compact length header. subArray, append2 and remainder build new
 * arrays from this one.
 */
package com.fenvedex.core;

/**
 * Represents values extracted from composite field.
 */
public final class ValueArray extends Value {

		final Value [] elements;

		/**
		 * -1 means not yet computed; the stored hash is masked non-negative, so it never looks
		 * uncomputed again.
		 */
		int cachedHash = -1;

		public ValueArray(final Value... elements) {
			// The given array is kept, not copied, so later writes to it show through; Java picks
			// this constructor for a Value[] argument.
			this.elements = elements;
		}

		public ValueArray(final Object... data) {
			this.elements = new Value[data.length];
			for (int i = elements.length; i-- > 0;) {
				elements[i] = ValueUtil.toValue(data[i]);
			}
		}

		/**
		 * Reads exactly length values in order; the reader must be positioned at the first
		 * element.
		 */
		public ValueArray(final int length, final ByteReader reader) {
			elements = new Value[length];
			for (int i = 0; i < elements.length; i++) {
				elements[i] = ValueUtil.readValue(reader);
			}
		}

		@Override
		public int getTypeCode() {
			return -47;
		}

		@Override
		public Object toObjectArray() {
			Object[] objects = new Object[elements.length];
			for (int i = objects.length; i-- > 0;) {
				// Nested arrays convert recursively through each element's own toObjectArray.
				objects[i] = elements[i].toObjectArray();
			}
			return objects;
		}

		public Value[] getElements() {
			// The internal array itself is returned, not a copy.
			return elements;
		}

		@Override
		public int byteSize() {
			// A fixed 20 is counted for the array itself, plus every element's own size.
			int size = 20;
			for (int i = elements.length; i-- > 0;) {
				size += elements[i].byteSize();
			}
			return size;
		}

		@Override
		public Value subArray(final int start, final int length) {

			if (length == 1) {
				// A length of 1 returns the bare element, not a one-element array; a start past
				// the end gives NullValue.
				return start < elements.length ? elements[start] : NullValue.INSTANCE;
			}
			else if (length == elements.length) {
				// A full-length request returns this array whatever the start.
				return this;
			}

			Value[] sub = new Value[length];
			System.arraycopy(elements, start, sub, 0, length);
			return new ValueArray(sub);
		}

		@Override
		public Value append2(final Value elementOrArray) {

			int originalLength = elements.length;

			// An array argument is concatenated, e.g. (a,b) with (c,d) gives (a,b,c,d); any other
			// value is added as one element, giving (a,b,x).
			if (elementOrArray instanceof ValueArray) {
				final Value[] elements2 = ((ValueArray) elementOrArray).getElements();
				final int length2 = elements2.length;
				final Value[] array = new Value[originalLength + length2];
				System.arraycopy(elements, 0, array, 0, originalLength);
				System.arraycopy(elements2, 0, array, originalLength, length2);
				return new ValueArray(array);
			}

			final Value[] array = new Value[originalLength + 1];
			System.arraycopy(elements, 0, array, 0, originalLength);
			array[originalLength] = elementOrArray;
			return new ValueArray(array);
		}

		@Override
		public boolean isComposite() {
			return true;
		}

		@Override
		public Value remainder(final Value left) {
			if (!(left instanceof ValueArray)) return this;

			final Value[] leftElements = this.elements;
			final Value[] rightElements = ((ValueArray) left).elements;
			// Finds the first index where this array differs from the argument within their common
			// length. For example, (1,2,3) against (1,5) stops at index 1; since 2 < 3 the result
			// is (1,2).
			final int commonLength = Math.min(rightElements.length, leftElements.length);
			int i;
			for (i = 0; i < commonLength; i++) {
				if (leftElements[i].compareTo(rightElements[i]) != 0) break;
			}
			final int j = i + 1;
			// If the differing index is the last element of this array, or past its end, this
			// array is returned unchanged.
			if (j >= leftElements.length) return this;

			Value carry = leftElements[i];
			// A differing composite element is reduced recursively; at index 0 that reduced
			// element is returned alone.
			if (i < commonLength && leftElements[i].isComposite()) {
				carry = carry.remainder(rightElements[i]);
				if (i == 0) return carry;
			}

			final Value[] remainder = new Value[j];
			System.arraycopy(leftElements, 0, remainder, 0, i);
			remainder[i] = carry;
			return new ValueArray(remainder);
		}

		@Override
		public void writeTo(final ByteWriter writer) {
			writeElements(elements, writer);
		}

		public static void writeElements(final Value[] elements, final ByteWriter writer) {
			final int length = elements.length;
			// Lengths 2 to 6 fit in one header byte, e.g. length 4 writes 114; any other length
			// writes 117 followed by the length as a varint.
			if (length >= 2 && length <= 6) {
				writer.writeByte(112 + length - 2);
			}
			else {
				writer.writeByte(117);
				writer.writeVarInt(length);
			}

			for (final Value value : elements) {
				value.writeTo(writer);
			}
		}

		@Override
		public int compareTo(final Object other) {

			if (other instanceof ValueArray) {
				final Value[] v1 = elements;
				final int s1 = v1.length;
				final Value[] v2 = ((ValueArray) other).elements;
				final int s2 = v2.length;
				// Lexicographic order with a shorter prefix first, e.g. (1,2) against (1,2,3)
				// returns 2 - 3 = -1.
				final int n = s1 < s2 ? s1 : s2;
				int c;
				for (int i = 0; i < n; i++) {
					if ((c = v1[i].compareTo(v2[i])) != 0) return c;
				}
				return s1 - s2;
			}

			final Value val = (Value) other;

			// Values with a higher type code are compared with the first element.
			if (val.getTypeCode() > -47) {
				// This branch never returns 0: a tie with the first element puts the array after
				// the scalar, so (5,1) against 5 gives +1.
				final int n = elements[0].compareTo(other);
				return n < 0 ? -1 : +1; // don't return "n" as is!
			}

			// Lower type codes decide the order themselves, and their result is negated for this
			// side.
			return -val.compareTo(this);
		}

		@Override
		public int hashCode() {
			int h = cachedHash;
			// The -1 sentinel also seeds the 31-multiplier fold over element hashes before the
			// sign bit is cleared.
			if (h < 0) {
				Value[] v = elements;
				for (int i = 0, n = v.length; i < n; i++) {
					h = 31*h + v[i].hashCode();
				}
				this.cachedHash = (h & Integer.MAX_VALUE);
				return cachedHash;
			}
			return h;
		}

		@Override
		public DescNode toDebugNode() {

			final DescNode parent = super.toDebugNode();
			for (int i = 0; i < elements.length; i++) {
				// Each element's debug node is tagged with its position under this array's node.
				final DescNode child = elements[i].toDebugNode().withIndex(i);
				parent.add(child);
			}
			return parent;
		}

		@Override
		public String toString() {
			final StringBuilder sb = new StringBuilder(64);
			// Elements are printed as (a,b,c), with no spaces.
			sb.append('(').append(elements[0]);
			for (int i = 1; i < elements.length; i++) {
				sb.append(',').append(elements[i]);
			}
			sb.append(')');
			return sb.toString();
		}
}
