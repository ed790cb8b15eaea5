package com.fenvedex.core;

/**
 * A listener of the writes of a storage (the journal writer RQC and the replication feed RPT
 * implement it; they name it WSL): it tells which kinds of requests it wants recorded, receives
 * each write record (or the error that failed the write), and hears of the closing of the storage.
 * StorageEngine.countRows registers one.
 */
public interface WhereClause {

	/** Whether the records of insert requests are wanted. */
	boolean wantsInserts();

	/** Whether the records of update requests are wanted. */
	boolean wantsUpdates();

	/** Whether the records of removal requests are wanted. */
	boolean wantsRemovals();

	/**
	 * Receives the record of one write, or the RuntimeException that made the write fail.
	 */
	void onWrite(byte[] record, RuntimeException error);

	/** The storage is closing: the listener ends its output. */
	void onClose();

	/** The storage is closed. */
	void onClosed();
}
