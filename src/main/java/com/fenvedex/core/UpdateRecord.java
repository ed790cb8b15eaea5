package com.fenvedex.core;

/**
 * A change routed down a B-tree update: the code (2 update, 4 insert, as UpdateTask uses them),
 * the entry and its position in the page. Written as tag 124, the code, the position (var int)
 * and the entry.
 */
public final class UpdateRecord extends ChangeOperation {

	final int position;

	public UpdateRecord(final int code, final Value entry, final int position) {
		super(code, entry);
		this.position = position;
	}

	public static UpdateRecord read(final ByteReader in) {
		final int code = in.readByte();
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
		if (other instanceof ChangeOperation) {
			return operand.compareTo(((ChangeOperation) other).operand);
		}
		return operand.compareTo(other);
	}
}
