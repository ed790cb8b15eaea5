package com.fenvedex.core;

/**
 * The party on whose behalf the storage looks up or scans stored entries: it tells which
 * transaction state to read, gives the reader that decodes the entries, and receives each entry
 * that is found.
 */
public abstract class WriteContext {

	/**
	 * The transaction whose state is read; 0 or less reads the current state, and the segment of
	 * a session's flushed changes reads them over the current state (MetamodelStore.snapshotOf).
	 */
	public abstract long getTransactionId();

	/**
	 * The kind of the session, as the journal records it.
	 */
	public abstract int getTypeCode();

	/**
	 * The session on whose behalf the lookup or scan is made.
	 */
	public abstract SessionId getSessionId();

	/**
	 * The id of the session's context, as the journal records it.
	 */
	public abstract int getContextId();

	/**
	 * Returns a new reader for the entries that are passed to acceptValue.
	 */
	public abstract ByteReader createReader();

	/**
	 * Receives one entry that was found: its number in this lookup (from 0), its key, and a
	 * reader set to the stored data that follows the key, up to the end of the entry.
	 */
	public abstract void acceptValue(int seqno, Value key, ByteReader reader);
}
