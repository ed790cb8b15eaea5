/*
 * Wraps a StorageEngine in StorageBase and makes most of its operations mutually exclusive by
 * overriding them as synchronized methods that pass their arguments unchanged to the base
 * implementation. The wrapper keeps no fields, so all state lives in the base class, and it is
 * guarded only while one of the synchronized overrides is running. Callers share one wrapper
 * instance, and its monitor is the single lock that orders their calls.
 */
package com.fenvedex.core;

/**
 * A storage wrapper that synchronizes most of the operations of its base
 * class.
 */

public final class SynchronizedStorage extends StorageBase {
	 
	/**
	 * Synchronized overrides lock this wrapper instance, so calls that reach other overridden
	 * methods re-enter the same monitor. getSnapshot, releaseSnapshot, the two writeRange and
	 * lockObject are not synchronized here and run without this lock. Any method added to the base
	 * class runs unlocked unless it is overridden here too.
	 */
	public SynchronizedStorage(StorageEngine supply) {
		// The engine goes straight to the base class; nothing here checks or keeps it, so the
		// wrapper adds locking and no behaviour of its own.
		super(supply);
	}

	@Override
	public synchronized void reset() {
		super.reset();
	}
	
	@Override
	public synchronized boolean isOpen() {
		return super.isOpen();
	}
	
	@Override
	public synchronized String getStorageName() {
		return super.getStorageName();
	}
	
	@Override
	public synchronized boolean isClosed() {
		return super.isClosed();
	}
	
	@Override
	public synchronized boolean isReadOnly() {
		return super.isReadOnly();
	}
	
	@Override
	public synchronized int getVersion() {
		return super.getVersion();
	}
	
	@Override
	public final synchronized Config getConfig() {
		return super.getConfig();
	}
	
	@Override
	public synchronized boolean isDirty() {
		return super.isDirty();
	}
	
	@Override
	public synchronized PageInfo getPage(int n) {
		return super.getPage(n);
	}
	
	@Override
	public synchronized void setFlag(long flg, boolean on) {
		super.setFlag(flg, on);
	}
	
	@Override
	public synchronized void commitCatalog(
		ValueList vals,
		boolean oids,
		BTreeDefinition[] defs,
		int[] alloc,
		int[] undo,
		long time,
		boolean oids1)
	{
		// All seven arguments are passed in their original order, and the whole catalog commit
		// runs under one hold of the lock, so no other synchronized call on this wrapper can run
		// in the middle of it.
		super.commitCatalog(vals, oids, defs, alloc, undo, time, oids1);
	}
	
	@Override
	public synchronized long readLong(int i1, long l2) {
		return super.readLong(i1, l2);
	}
	
	@Override
	public synchronized long[] readLongs(int[] i, long[] l) {
		// The whole batch of reads runs under a single hold of the lock, so no synchronized write
		// on this wrapper can run between two of its reads.
		return super.readLongs(i, l);
	}
	
	@Override
	public synchronized void putValue(KeyChain prn, Value val, WriteContext change) {
		super.putValue(prn, val, change);
	}
	
	@Override
	public synchronized void removeValues(ChangeSet vlp, WriteContext change) {
		super.removeValues(vlp, change);
	}
	
	@Override
	public synchronized void putValueAt(KeyChain prn, Value val, boolean mul, int side, WriteContext change) {
		super.putValueAt(prn, val, mul, side, change);
	}
	
	@Override
	public synchronized Object executeQuery(QueryRequest qrq, TypeManager mgr) {
		// The lock is held for the entire query, so every other synchronized method waits until
		// the query returns.
		return super.executeQuery(qrq, mgr);
	}
	
	@Override
	public synchronized long lengthOf(long off) {
		return super.lengthOf(off);
	}
	
	@Override
	public Snapshot getSnapshot(long snp) {
		// Because this method does not take the lock, a snapshot can be obtained even while
		// another thread is inside a long synchronized call such as executeQuery.
		return super.getSnapshot(snp);
	}
	
	@Override
	public synchronized void freePage(long lim) {
		super.freePage(lim);
	}
	
	@Override
	public void releaseSnapshot(Snapshot snp) {
		super.releaseSnapshot(snp);
	}
	
	@Override
	public synchronized long allocate(SessionId sid, ChangeSet vls, long con) {
		// Each call takes and releases the lock on its own, so allocate followed by updateSegment
		// is not atomic. A caller that needs no other call between them must hold this wrapper's
		// monitor around both, which works because Java monitors are reentrant.
		return super.allocate(sid, vls, con);
	}
	
	@Override
	public synchronized void updateSegment(SessionId sid, ChangeSet vls, long flg) {
		super.updateSegment(sid, vls, flg);
	}
	
	/**
	 * Runs without this wrapper's lock, unlike allocate and updateSegment.
	 */
	@Override
	public void writeRange(SessionId sid, long flg, int off, Value val, int size, int mask) {
		super.writeRange(sid, flg, off, val, size, mask);
	}
	
	@Override
	public void writeRange(SessionId sid, long con, ChangeSet vlp, int dat, int off) {
		super.writeRange(sid, con, vlp, dat, off);
	}
	
	@Override
	public boolean lockObject(SessionId sid, String key, long slt, boolean global) {
		return super.lockObject(sid, key, slt, global);
	}
	
	@Override
	public synchronized void dropIndex(String tag) {
		super.dropIndex(tag);
	}
	
	@Override
	public synchronized void removeNames(String... names) {
		super.removeNames(names);
	}

	@Override
	public synchronized void setHandler(ObjectHashMap map) {
		super.setHandler(map);
	}

	@Override
	public synchronized void registerHandler(String req, ObjectHashMap map, ObjectList owner) {
		super.registerHandler(req, map, owner);
	}
	
	@Override
	public synchronized DescNode describe() {
		return super.describe();
	}
	
	@Override
	public synchronized ThreadInfo getTable(String name, ObjectHashMap map) {
		return super.getTable(name, map);
	}
	
}
