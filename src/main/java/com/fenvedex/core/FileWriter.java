package com.fenvedex.core;

/**
 * A {@link ByteWriter} that writes to a file from its start, through a buffer that is written out
 * whenever it is full and on {@link #flush()}. The file must be open.
 */
public class FileWriter extends ByteWriter {

	/** The file written. */
	final FilePath file;
	/** The file position of the first byte of the buffer. */
	long filePos;

	/**
	 * The buffer starts at bufferSize bytes and its first byte is file position 0, since filePos
	 * starts at zero.
	 */
	public FileWriter(final FilePath file, final int bufferSize) {
		super(new byte[bufferSize], 0);
		this.file = file;
	}

	/**
	 * Makes room by writing the buffer out; a value larger than the whole buffer doubles it.
	 */
	@Override
	protected boolean growBuffer() {
		// At position 0 there is nothing to flush, so only doubling the buffer makes room.
		if (position > 0) {
			flush();
		} else {
			buffer = new byte[buffer.length * 2];
			capacity = buffer.length;
		}
		return true;
	}

	/** Writes the buffered bytes to the file. */
	public void flush() {
		if (position > 0) {
			file.write(buffer, filePos, position);
			// The next buffer starts where these bytes end in the file.
			filePos += position;
			position = 0;
		}
	}
}
