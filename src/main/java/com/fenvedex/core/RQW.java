/*
 * Builds protocol messages in one reusable buffer. Each write method calls beginMessage with a
 * code, appends its fields in a fixed order and calls endMessage, which fills in the length; since
 * each message starts over the previous one at the same offset, a message must be used before the
 * next begins. With a checksum, which the store-based constructor turns on, every message also
 * carries a pending error text, a local timestamp, the store's transaction id and a CRC32 trailer.
 */
package com.fenvedex.core;

import java.util.zip.CRC32;

public final class RQW extends ExtByteWriter {

	/**
	 * When true, endMessage reads the store's transaction id, so the store must then be non-null.
	 */
	boolean withChecksum;
	final MetamodelStore store;
	RuntimeException error;
	final CRC32 crc = new CRC32();
	
	/**
	 * No store and no checksum: messages get only the header and body, so the null store is never
	 * read.
	 */
	public RQW() { this(null, false); }

	public RQW(final MetamodelStore store) { this(store, true); }

	RQW(final MetamodelStore store, final boolean withChecksum) {
		
		// The magic prefix written below fills bytes 0 to 3 once; beginMessage only overwrites
		// from byte 4 on, so it stays at the head of every message.
		super(4096);
		
		this.store = store;
		this.withChecksum = withChecksum;
		
		// Write the message header prefix
		this.write(ProtocolConstants.MAGIC, 0, 4);
	}
	
	/**
	 * Sets an error to be sent in the next message.
	 */
	public void setError(final RuntimeException error) {
		
		// Held until the next message begins; only a checksummed writer writes it there and clears
		// it, so a plain writer never sends it.
		this.error = error;
	}
	
	public RuntimeException getError() { return error; }
		
	/**
	 * Writes an open-file message.
	 * @param file the file path
	 * @param readOnly
	 * @param shared
	 */
	public void writeOpenFile(final String file, 
			final boolean readOnly, final boolean shared) { 
		
		beginMessage(4);
		writeString(file);
		writeBoolean(readOnly);
		writeBoolean(shared);
		endMessage();
	}
	

	public void writeSetting(final int setting) {
		
		beginMessage(10);
		writeInt(setting);
		endMessage();
	}
	
	public void writeBegin(final long tid, final boolean intentional) {
		
		beginMessage(11);
		writeLong(tid);
		writeBoolean(intentional);
		endMessage();
	}
	
	public void writeCommit(final ValueList inserts, 
			final boolean purge, final BTreeDefinition[] indexes,
			final int[] indexIds, final int[] recordIds, final long tid) {
		
		beginMessage(12);
		// No type records (null) and no trees (null) are written as empty ones.
		(inserts != null ? inserts : new ValueList(new Value[0], 0)).writeTo(this);
		writeBoolean(purge);
		writeInt(indexes != null ? indexes.length : 0);
		for (final BTreeDefinition index : indexes != null ? indexes : new BTreeDefinition[0])
			index.write(this);
		writeInts(indexIds);
		writeInts(recordIds);
		writeLong(tid);
		endMessage();
	}

	public void writeAck(final int count, final long sn) {
		
		beginMessage(14);
		writeInt(count);
		writePackedLong(sn);
		endMessage();
	}
	
	public void writeAckList(final int[] objectIds, final long[] snList) {
		
		beginMessage(15);
		writeInts(objectIds);
		writeLongs(snList);
		endMessage();
	}
	
	public void writeInsert(final KeyChain recordId, final Value data, final WriteContext context) {
		
		beginMessage(17);
		writePackedLong(context.getTransactionId());
		recordId.write(this);
		data.writeTo(this);
		writeVarInt(context.getTypeCode());
		writeInt(context.getContextId());
		endMessage();
	}
	
	public void writeIndexInsert(final ChangeSet index, final WriteContext context) {
		
		beginMessage(18);
		writePackedLong(context.getTransactionId());
		index.writeTo(this);
		writeVarInt(context.getTypeCode());
		writeInt(context.getContextId());
		endMessage();
	}	
	
	public void writeUpdate(final KeyChain recordId,
			final Value data, final boolean remove, final int type, final WriteContext context) {
		
		beginMessage(20);
		writePackedLong(context.getTransactionId());
		recordId.write(this);
		// A false flag alone stands for no data; true is followed by the data itself.
		if (data == null)
			writeBoolean(false);
		else {
			writeBoolean(true);
			data.writeTo(this);
		}
		writeBoolean(remove);
		writeInt(type);
		writeVarInt(context.getTypeCode());
		writeInt(context.getContextId());
		endMessage();
	}
	
	public void writeQuery(final Object request) {
		
		beginMessage(21);
		((QueryRequest)request).writeTo(this);
		endMessage();
	}
	
	public void writeRelease(final long tid) {
		
		beginMessage(23);
		writePackedLong(tid);
		endMessage();
	}
	
	public void writeRollback(final long tid) {
		
		beginMessage(24);
		writePackedLong(tid);
		endMessage();		
	}
	
	public void writeRemove(final SessionId oid, final ChangeSet idx, final long sn) {
		
		beginMessage(25);
		writePackedLong(oid.getId());
		writePackedLong(sn);
		idx.writeTo(this);
		endMessage();
	}
	
	public void writeDelete(final SessionId oid, final ChangeSet idx, final long sn) {
		
		beginMessage(26);
		writePackedLong(oid.getId());
		writePackedLong(sn);
		idx.writeTo(this);
		endMessage();
	}

	public void writeSet(final SessionId oid, final long sn, final int recordType, 
			final Value data, final int objectId, final int colIndex) {
		
		beginMessage(28);
		writePackedLong(oid.getId());
		writePackedLong(sn);
		writeInt(recordType);
		data.writeTo(this);
		writeVarInt(objectId);
		writeInt(colIndex);
		endMessage();
	}
	
	public void writeRange(final SessionId oid, final long sn, final ChangeSet idx,
			final int objectId, final int position) {
		
		beginMessage(29);
		writePackedLong(oid.getId());
		writePackedLong(sn);
		idx.writeTo(this);
		writeVarInt(objectId);
		writeInt(position);
		endMessage();		
	}
	
	public void writeLookup(final SessionId oid, final String name, final long tid,
			final boolean readonly) {
		
		beginMessage(30);
		writePackedLong(oid.getId());
		writeString(name);
		writePackedLong(tid);
		writeBoolean(readonly);
		endMessage();
	}
	
	public void writeName(final String name) {
		
		beginMessage(31);
		writeString(name);
		endMessage();
	}
	
	public void writeNames(final String... names) {
		
		beginMessage(32);
		writeStrings(names);
		endMessage();
	}
	
	public void writeEndOfStream() { 
		
		writeEmptyMessage(36); 
	}
	
	// ---------------------------------------------------------------------
	// Base Writer Implementation
	// ---------------------------------------------------------------------
	
	void beginMessage(final int code) {
	
		// Bytes 4 to 7 take the code and bytes 8 to 11 are left for the length endMessage writes;
		// resetting the position to 12 drops any earlier body.
		putInt(buffer, 4, code);
		
		// The message body starts after the 12-byte header
		position = 12;
		
		if (withChecksum) {
			if (error != null) {
				// The error text leads the body exactly once; otherwise an empty string keeps the
				// body layout the same.
				writeString(ERR.format(error));
				error = null; // Once only
			} else
				writeString(""); 
		}
	}
	
	void endMessage() {
		
		// Without a checksum the else branch stores the body length alone, for example 20 when a
		// 20-byte body ends at position 32.
		if (withChecksum) {
			
			// Write timestamp and transaction id
			writeLong(SystemInfo.localTicks());
			// The transaction id is the last eight bytes before the CRC and the stored length is
			// position minus 8, so the id begins at offset length, where RPM.readNext reads it:
			// with the position at 60 after this write, the length is 52 and the id occupies bytes
			// 52 to 59.
			writeLong(store.getTransactionId());
	
			// Insert the payload length at position 8
			putInt(buffer, 8, position - 8);
				
			// Append a checksum
			crc.reset();
			// The CRC is taken over the bytes from offset 0, header and length included, and
			// appended after the length was stored, so the length does not count its four bytes.
			crc.update(getBuffer(), 0, getLength());
			writeInt((int)crc.getValue());
		
		} else {
			// Payload length only, no SN/DTM
			putInt(buffer, 8, position - 12);
		}
	}
	
	/**
	 * For messages with no fields; with a checksum the message still carries the error string,
	 * timestamp, transaction id and CRC.
	 */
	void writeEmptyMessage(final int code) {
	
		beginMessage(code);
		endMessage();
	}
}
