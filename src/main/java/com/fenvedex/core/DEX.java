package com.fenvedex.core;

/**
 * Describes raw bytes as a hex dump, for content that cannot be described value by value.
 */
public final class DEX {

	static final int BYTES_PER_LINE = 16;

	static final char[] DIGITS = "0123456789abcdef".toCharArray();

	private DEX() {
	}

	/**
	 * A node with a child per 16 bytes: the line's offset (relative to offset) and its bytes in
	 * hex, e.g. "0010" and "0a ff 3c". Without a value the node shows the number of bytes.
	 */
	public static DescNode dump(final Object name, final Object value, final byte[] bytes, final int offset, final int length) {
		final DescNode node = new DescNode(name, value != null ? value : length + " bytes");
		final StringBuilder line = new StringBuilder(BYTES_PER_LINE * 3);
		// With length 0 the node has no children.
		for (int start = 0; start < length; start += BYTES_PER_LINE) {
			line.setLength(0);
			// The last line may be shorter. For example, 20 bytes give "0000" with 16 bytes and
			// "0010" with 4.
			final int end = Math.min(start + BYTES_PER_LINE, length);
			for (int i = start; i < end; i++) {
				if (i > start) line.append(' ');
				final int b = bytes[offset + i] & 0xFF;
				// High nibble first.
				line.append(DIGITS[b >> 4]).append(DIGITS[b & 0xF]);
			}
			node.add(new DescNode(String.format("%04x", start), line.toString()));
		}
		return node;
	}
}
