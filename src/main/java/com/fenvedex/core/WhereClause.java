package com.fenvedex.core;

/**
 * A listener of the writes of a storage (the journal writer and the replication feed implement it
 * under the short name WSL): it receives each write record, or the error that failed the write.
 * StorageEngine.countRows registers one.
 */
public interface WhereClause {

	void onWrite(byte[] record, RuntimeException error);
}
