/*
 * An index scan positioned on one reported key. The insert methods wrap the key in a RefValue of
 * the entity type and pass raw bytes through load into the reader.
 */
package com.fenvedex.core;

public final class IndexEntry extends IndexScan {

	final Value upperBound;
	
	IndexEntry(Indexer indexer, EntityType entType, Value upperBound) {
		super(indexer, entType);
		this.upperBound = upperBound;
		this.reader = new ByteReader();
	}

	public void insertKey(Value key, byte[] reportedKey, int pos, int oid) {
		this.current = new RefValue(this.type, key);
		load(reportedKey, pos, oid);
	}

	public void insertWithTail(Value key, byte[] reportedKey, int pos, byte[] reportedOid, int oidPos) {
		// Resets the indexer before loading, then reads the oid bytes before the key bytes.
		indexer.reset();
		this.current = new RefValue(this.type, key);
		load(reportedOid, oidPos, 4);
		load(reportedKey, pos, 1);
	}
	
	void load(byte[] reportedKey, int pos, int keyLen) {
		this.keyLength = keyLen;

		reader.setBytes(reportedKey, pos);
		readKey();
	}

	@Override
	IndexReader getChild(int i) {
		return indexer.openReader(this.type, i);
	}
	
	@Override
	boolean isWithinBound(IndexDescriptor2 index) {
		// A required index is always within bound. Otherwise the key must not exceed upperBound,
		// and a null upperBound is never within.
		return index.isRequired() || (upperBound != null && current.getKey().compareTo(upperBound) <= 0);
	}
}
