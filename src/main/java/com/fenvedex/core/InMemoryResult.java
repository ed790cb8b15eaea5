package com.fenvedex.core;

import com.fenvedex.spi.TrackableSysType;
import com.fenvedex.spi.Tracker;

import javax.jdo.FetchPlan;

/**
 * The object source of a query that runs in the store, without an object manager (the queries
 * of a server and the in-memory runs): entity objects are not built there, so an entity is given
 * by its reference (a RefValue), read from a transaction of the store.
 */
public final class InMemoryResult implements ObjectSource {

	final StorageEngine storage;
	final TypeManager types;

	/** The transaction whose state the query reads (0 or less: the current state). */
	final long transactionId;

	public InMemoryResult(StorageEngine storage, TypeManager types, long transactionId) {
		this.storage = storage;
		this.types = types;
		this.transactionId = transactionId;
	}

	public StorageEngine getStorage() {
		return storage;
	}

	public long getTransactionId() {
		return transactionId;
	}

	@Override
	public TypeManager getTypeManager() {
		return types;
	}

	/**
	 * Only references stand for entities here.
	 */
	@Override
	public RefValue getRecord(Object pojo) {
		// Any other object, such as a plain Java object, has no record here.
		return (pojo instanceof RefValue) ? (RefValue) pojo : null;
	}

	/**
	 * No object is tracked here.
	 */
	@Override
	public Tracker getTracker(Object pojo) {
		return null;
	}

	@Override
	public Object readRecord(RefValue record, boolean isProxy, boolean isBeforeImage, ValueReader loader,
			FetchPlan plan, int depth) {
		// No object is built: the reference itself is the result, whatever the fetch plan and
		// depth.
		return record;
	}

	@Override
	public Object readField(int index, Value value, boolean inner) {
		return new RefValue(index, value);
	}

	@Override
	public Object readValue(int typeID, Value value) {
		return new RefValue(typeID, value);
	}

	/**
	 * Nothing is attached: no object manager tracks changes of the values read here.
	 */
	@Override
	public void addTrackable(TrackableSysType trackable) {
	}

	/**
	 * Nothing is pending here.
	 */
	@Override
	public void flushLoads() {
	}

	/**
	 * Returns the stored record (the data after the key) of an entity, as the transaction of the
	 * context reads it, or null if the store has no such entity.
	 */
	public static byte[] loadRef(StorageEngine store, RefValue ref, WriteContext context) {
		// The collector reads as the session and transaction of the context, so it gets the record
		// as that transaction sees it.
		ResultCollector collector = new ResultCollector(context.getSessionId(), context.getTransactionId(),
				context.getTypeCode(), context.getContextId());
		// The key of the reference is looked up in the tree of its type, and what is found goes to
		// the collector.
		store.putValue(new KeyChain(ref.getType(), false, null), ref.getKey(), collector);
		KeyDataValue[] records = collector.getRecords();
		// Only the first record found is returned.
		return (records.length == 0) ? null : records[0].getData();
	}
}
