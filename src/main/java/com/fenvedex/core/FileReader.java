package com.fenvedex.core;

/**
 * Reads what a {@link FileWriter} wrote to a file, as a {@link ByteReader} over a window of the
 * file that moves forward as the reads need more bytes. The position is the file position.
 * <p>
 * The file must be open; it is not written while it is read (the length is taken at creation).
 */
public class FileReader extends ByteReader {

	/** The file read. */
	final FilePath file;
	/** The length of the file. */
	final long fileLength;
	/** The file position of the first byte of the buffer. */
	long bufferStart;

	public FileReader(final FilePath file, final int bufferSize) {
		this.file = file;
		// The length is taken once; growth after creation is not seen.
		this.fileLength = file.length();
		setBytes(new byte[bufferSize], 0, 0);
	}

	/** Continues reading at the given file position. */
	public void seek(final long filePos) {
		bufferStart = filePos;
		// The buffer is emptied; the next read fills from the new position.
		position = 0;
		limit = 0;
	}

	/** Returns the file position of the next read. */
	@Override
	public int getPosition() {
		// The file position must fit in an int here.
		return (int) (bufferStart + position);
	}

	@Override
	public void setPosition(final int filePos) {
		seek(filePos);
	}

	/** Returns the number of bytes left in the file. */
	@Override
	public int remaining() {
		return (int) Math.min(Integer.MAX_VALUE, fileLength - (bufferStart + position));
	}

	/**
	 * Makes the next n bytes (or the rest of the file, if shorter) available in the buffer.
	 */
	void fill(final int n) {
		if (limit - position >= n) {
			return;
		}
		final long filePos = bufferStart + position;
		// Grows the buffer for a larger request; it never shrinks.
		if (n > buffer.length) {
			buffer = new byte[n];
		}
		// Near the end fewer than n bytes are read; past the end the length is negative and the
		// window is empty.
		final int len = (int) Math.min(buffer.length, fileLength - filePos);
		if (len > 0) {
			file.read(buffer, filePos, len);
		}
		// The window restarts at the current position, so unread buffered bytes are read again.
		bufferStart = filePos;
		position = 0;
		limit = Math.max(len, 0);
	}

	@Override
	public byte peekByte() {
		fill(1);
		return super.peekByte();
	}

	@Override
	public boolean peekFlag() {
		fill(1);
		return super.peekFlag();
	}

	@Override
	public byte readByte() {
		fill(1);
		return super.readByte();
	}

	@Override
	public int readUByte() {
		fill(1);
		return super.readUByte();
	}

	@Override
	public boolean readBoolean() {
		fill(1);
		return super.readBoolean();
	}

	@Override
	public short readShort() {
		fill(2);
		return super.readShort();
	}

	@Override
	public int readUInt() {
		fill(3);
		return super.readUInt();
	}

	@Override
	public int readInt() {
		fill(4);
		return super.readInt();
	}

	@Override
	public long readLongShort() {
		fill(6);
		return super.readLongShort();
	}

	@Override
	public long readLong() {
		fill(8);
		return super.readLong();
	}

	@Override
	public int readVarInt() {
		fill(5);
		return super.readVarInt();
	}

	@Override
	public long readPackedLong() {
		fill(10);
		return super.readPackedLong();
	}

	@Override
	public void skip() {
		fill(10);
		super.skip();
	}

	@Override
	public void skip(final int n) {
		// Inside the window only the position moves; otherwise it seeks without reading.
		if (limit - position >= n) {
			position += n;
		} else {
			seek(bufferStart + position + n);
		}
	}

	@Override
	public void skipMarker() {
		skip(readVarInt());
	}

	@Override
	public byte[] readBytes(final int len) {
		fill(len);
		return super.readBytes(len);
	}

	@Override
	public String readString() {
		// Tag 0 is a null string; otherwise the tag gives the length.
		final int tag = readUByte();
		if (tag == 0) {
			return null;
		}
		final int len = readLength(tag);
		// The whole string must be in the buffer to decode it from one array.
		fill(len);
		final String s = decodeUtf(buffer, position, len);
		position += len;
		return s;
	}

	@Override
	public void copyTo(int len, final ByteWriter out) {
		while (len > 0) {
			// Pieces of at most the buffer size, so copying never grows the buffer.
			fill(Math.min(len, buffer.length));
			final int n = Math.min(len, limit - position);
			super.copyTo(n, out);
			len -= n;
		}
	}
}
