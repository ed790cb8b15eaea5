package com.fenvedex.core;

import java.nio.charset.StandardCharsets;

/**
 * Writes UTF-8 text to an open FilePath at a file position, through a byte buffer.
 * The position includes the bytes still in the buffer.
 */
public final class BufferedFileWriter {

	final FilePath file;
	final byte[] buffer;
	int count; // bytes in the buffer
	long filePos; // file position of the buffer start

	public BufferedFileWriter(FilePath file, int bufferSize) {
		this.file = file;
		this.buffer = new byte[bufferSize];
	}

	public long getPosition() {
		return filePos + count;
	}

	/**
	 * Flushes the buffer and continues writing at the given file position.
	 */
	public void setPosition(long pos) {
		flush();
		// Flushing first writes pending bytes at their old position.
		filePos = pos;
	}

	public void print(String s) {
		byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
		// Flushed first so bytes stay in order; a string larger than the whole buffer then goes
		// straight to the file.
		if (count + bytes.length > buffer.length) {
			flush();
			if (bytes.length > buffer.length) {
				file.write(bytes, filePos, bytes.length);
				filePos += bytes.length;
				return;
			}
		}
		System.arraycopy(bytes, 0, buffer, count, bytes.length);
		count += bytes.length;
	}

	public void println(String s) {
		print(s);
		println();
	}

	public void println() {
		print(StringUtil.NEWLINE);
	}

	/**
	 * Writes the buffered bytes to the file.
	 */
	public void flush() {
		if (count > 0) {
			file.write(buffer, filePos, count);
			// filePos follows the written bytes, so getPosition stays filePos + count.
			filePos += count;
			count = 0;
		}
	}
}
