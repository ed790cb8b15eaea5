package com.fenvedex.core;

/**
 * A change that a page reports to its parent page in a B-tree update: the code (2 sets the child
 * page of a key, adding the key if it is new; 4 removes the entry of a key, or, as a child reports
 * it, the entry of an emptied child page), the key and the child page id (its position). Written
 * as tag 124, the code, the position (var int) and the entry.
 */
public final class UpdateRecord extends ChangeOperation {

	final int position;

	public UpdateRecord(final int code, final Value entry, final int position) {
		super(code, entry);
		this.position = position;
	}

	public static UpdateRecord read(final ByteReader in) {
		final int code = in.readByte();
		// Reads in the order writeTo writes: code, position, then the entry. Reading starts after
		// the tag byte 124.
		final int position = in.readVarInt();
		return new UpdateRecord(code, ValueUtil.readValue(in), position);
	}

	public int getPosition() {
		return position;
	}

	@Override
	public int getTypeCode() {
		return -62;
	}

	@Override
	public void writeTo(final ByteWriter out) {
		out.writeByte(124);
		out.writeByte(code);
		out.writeVarInt(position);
		operand.writeTo(out);
	}

	@Override
	public int compareTo(final Object other) {
		// Orders by the entry alone, so two records with equal keys compare as 0 whatever their
		// codes or positions.
		if (other instanceof ChangeOperation) {
			return operand.compareTo(((ChangeOperation) other).operand);
		}
		return operand.compareTo(other);
	}
}
