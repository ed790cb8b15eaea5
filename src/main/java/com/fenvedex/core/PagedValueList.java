package com.fenvedex.core;

/**
 * 
 * A list of values stored in a file, with an index of block offsets for random reads and
 * fast sequential reads.
 * 
 */
public final class PagedValueList extends ValueList {
	//
	// The file holding the values.
	//
	/* package */final FilePath storage;
	//
	// The reader of the file.
	//
	/* package */FileReader reader;
	//
	// The file offsets of the blocks, built on first positioned read.
	//
	/* package */long[] blockOffsets;
	//
	// The number of records per block, 0 until the block offsets are built.
	//
	/* package */int blockSize;
	//
	// The position following the last read record, allowing sequential reads without seeking.
	//
	/* package */long lastPosition;

	/**
	 * 
	 * @param path
	 * @param capacity
	 * @param typeCode
	 */
	public PagedValueList(final FilePath path, final long capacity, final int typeCode) {
		//
		super(capacity);
		//
		this.storage = path.prepare(3);
		//
		this.reader = new FileReader(this.storage, 65536);
		//
		this.typeCode = typeCode;
	}

	/**
	 * Returns the record value at the specified position
	 * 
	 * @param position The record position
	 */
	@Override
	public Value valueAt(final long position) {
		//
		// Synchronized since the reader position is shared
		//
		synchronized (this) {
			// Uses a local copy, because compress swaps the reader.
			final FileReader reader = this.reader;
			//
			if (position != this.lastPosition) {
				//
				// Determine the offset of the record within its block
				//
				final int offset = (int) (position % ensureBlockIndex());
				//
				// Determine the position of the first record in the block
				//
				final int reset = (int) (position - offset);
				//
				// Determine the number of records to skip
				//
				final long diff;
				//
				// Seek to the block start unless the last position is within the block before
				// the target
				//
				if ((this.lastPosition < reset)
						|| (this.lastPosition > position)) {
					//
					reader.seek(this.blockOffsets[(int) (reset / this.blockSize)]);
					//
					// Determine the number of records before the target
					//
					diff = offset;
					//
				}
				else {
					//
					diff = position - this.lastPosition;
					//
				}
				//
				// Skip diff records to find the target record
				//
				if (diff > 0) {
					//
					ValueUtil.skipRepeated(reader, (int) diff);
				}
			}
			//
			// Keep the following position for a next sequential read
			//
			this.lastPosition = position + 1;
			//
			return (ValueUtil.readValue(reader));
		}
	}

	/**
	 * Returns an estimation of the list memory footprint
	 * 
	 * @return The memory-footprint measured in bytes.
	 */
	@Override
	public int getMemorySize() {
		//
		int size = 128 + 8 * (int) Math.min(32768,
				(size() / 8));
		//
		return (size);
	}

	/**
	 * Closes and releases the file of this list.
	 */
	@Override
	public void close() {
		//
		this.storage.close();
		//
		this.storage.delete();
	}

	/**
	 * Removes records with repeating keys. A key whose records are all equal in their second
	 * ordinal is kept once, a key whose records differ in it is removed entirely. The result is
	 * written to a new file that replaces the original one.
	 */
	@Override
	public synchronized void compress() {
		//
		// Zero-length lists have nothing to filter out
		//
		if (this.length == 0L) {
			//
			return;
		}
		//
		// Create the target file
		//
		final FilePath target = this.storage.getParent().childPath(this.storage.getName() + "_filter");
		//
		target.prepare(2);
		//
		final FileWriter writer = new FileWriter(target, 65536);
		//
		long newLength = 0;
		//
		final FileReader list = this.reader;
		//
		list.seek(0);
		//
		SortedCursorUnit last = (SortedCursorUnit) ValueUtil.readValue(list), current;
		//
		boolean swap = false;
		//
		while (list.remaining() > 0) {
			//
			current = (SortedCursorUnit) ValueUtil.readValue(list);
			//
			// Case the current record has the same key as the last one
			//
			if (current.compareTo(last) == 0) {
				//
				// A different second ordinal excludes the key
				//
				if (current.getSecondOrdinal() != last.getSecondOrdinal()) {
					//
					swap = true;
				}
				//
				continue;
			}
			else if (swap == false) {
				//
				// Write out the last record
				//
				last.writeTo(writer);
				//
				++newLength;
			}
			else {
				//
				swap = false;
			}
			//
			last = current;
		}
		//
		if (swap == false) {
			//
			last.writeTo(writer);
			// The final run is written out unless it was excluded.
			++newLength;
		}
		//
		writer.flush();
		//
		target.close();
		//
		// Close and delete the current file
		//
		this.storage.close();
		//
		this.storage.delete();
		//
		// Rename the target file to replace the file of this list
		//
		target.moveTo(this.storage, true);
		//
		this.storage.prepare(3);
		//
		this.reader = new FileReader(this.storage, 65536);
		//
		// Reset the list state to the new content
		//
		this.length = newLength;
		//
		this.blockOffsets = null;
		//
		this.blockSize = 0;
		//
		this.lastPosition = 0;
	}

	/**
	 * Returns the number of records per block, building the block offsets on first use.
	 */
	/* package */int ensureBlockIndex() {
		//
		FileReader reader;
		//
		if (this.blockSize == 0) {
			//
			// Store current position of the reader
			//
			reader = this.reader;
			//
			final long stroke = reader.getPosition();
			//
			// Compute number of records per block (at least 8)
			//
			final int recordSize = Math.max(1 + (int) ((this.length - 1) / 32768L), 8);
			//
			this.blockSize = recordSize;
			//
			final int blockCount = (int) (this.length - 1) / recordSize + 1;
			//
			this.blockOffsets = new long[blockCount];
			//
			// Go to beginning of the file and record the offset of each block
			//
			reader.seek(0);
			//
			for (int i = 0; i < blockCount; i++) {
				//
				this.blockOffsets[i] = reader.getPosition();
				//
				// No skip is needed after the last block
				//
				if (i + 1 < blockCount) {
					// Skips the record size of values to reach the next block start.
					ValueUtil.skipRepeated(reader, recordSize);
				}
			}
			//
			// Restore the reader position
			//
			reader.seek(stroke);
		}
		//
		return (this.blockSize);
	}

}
