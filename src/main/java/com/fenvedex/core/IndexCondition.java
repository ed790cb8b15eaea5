package com.fenvedex.core;

/**
 * The reader of an index or tree scan of the storage: it says for whom and in which transaction
 * the scan runs, and receives what the scan finds.
 */
public interface IndexCondition {

	/** The transaction whose snapshot is read. */
	long getTransactionId();

	/** True when the reader sees data of a new (not yet committed) transaction. */
	boolean isNew();

	/**
	 * True when the reader does not change the storage.
	 */
	boolean isReadOnly();

	/** True for a reader in the process of the storage (not a remote client). */
	boolean isLocal();

	/** The id of the index (tree) scanned. */
	int getIndexId();

	/**
	 * The session the scan runs for.
	 */
	SessionId getSessionId();

	/** The tree level of the scan. */
	int getLevel();

	/** Returns a reader for the page bytes of the scan. */
	ByteReader newReader();

	/**
	 * The channel for messages of the scan.
	 */
	LogChannel getLogger();

	/** Receives an entry of a tree with payloads: its id, its key and a reader at the payload. */
	void reportResult(int paxId, Value baseValue, ByteReader br);

	/** Receives an entry of a secondary (index) tree: its key and a reader after the key. */
	void reportSecondary(Value key, ByteReader br, Snapshot master);

	/** Receives an entry of a secondary (index) tree as a key and its decoded value. */
	void reportSecondaryValue(Value key, Value value);

	/** Sets the factor of the cost estimates of the scan. */
	void setMultiplier(float multiplier);
}
