package com.fenvedex.core;

/**
 * A storage wrapper that synchronizes most of the operations of its base
 * class.
 */

public final class SynchronizedStorage extends StorageBase {
	 
	/**
	 * Synchronized overrides lock this wrapper instance, so calls that reach other overridden
	 * methods re-enter the same monitor. getSnapshot, setSnapshot, writeValue, writeSpec and
	 * matchKey are not synchronized here and run without this lock. Any method added to the base
	 * class runs unlocked unless it is overridden here too.
	 */
	public SynchronizedStorage(StorageEngine supply) {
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
	public synchronized String getName() {
		return super.getName();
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
	public synchronized void writeBatch(
		ValueList vals,
		boolean oids,
		BTreeDefinition[] defs,
		int[] alloc,
		int[] undo,
		long time,
		boolean oids1)
	{
		super.writeBatch(vals, oids, defs, alloc, undo, time, oids1);
	}
	
	@Override
	public synchronized long readLong(int i1, long l2) {
		return super.readLong(i1, l2);
	}
	
	@Override
	public synchronized long[] readLongs(int[] i, long[] l) {
		return super.readLongs(i, l);
	}
	
	@Override
	public synchronized void applyChange(KeyChain prn, Value val, ChangeContext change) {
		super.applyChange(prn, val, change);
	}
	
	@Override
	public synchronized void applySpec(ChangeSet vlp, ChangeContext change) {
		super.applySpec(vlp, change);
	}
	
	@Override
	public synchronized void applyValue(KeyChain prn, Value val, boolean mul, int side, ChangeContext change) {
		super.applyValue(prn, val, mul, side, change);
	}
	
	@Override
	public synchronized Object execute(QueryRequest qrq, TypeManager mgr) {
		return super.execute(qrq, mgr);
	}
	
	@Override
	public synchronized long getOffset(long off) {
		return super.getOffset(off);
	}
	
	/**
	 * Runs without this wrapper's lock.
	 */
	@Override
	public Snapshot getSnapshot(long snp) {
		return super.getSnapshot(snp);
	}
	
	@Override
	public synchronized void setLimit(long lim) {
		super.setLimit(lim);
	}
	
	/**
	 * Runs without this wrapper's lock.
	 */
	@Override
	public void setSnapshot(Snapshot snp) {
		super.setSnapshot(snp);
	}
	
	@Override
	public synchronized long insertRow(SessionId sid, ChangeSet vls, long con) {
		return super.insertRow(sid, vls, con);
	}
	
	@Override
	public synchronized void updateRow(SessionId sid, ChangeSet vls, long flg) {
		super.updateRow(sid, vls, flg);
	}
	
	/**
	 * Runs without this wrapper's lock, unlike insertRow and updateRow.
	 */
	@Override
	public void writeValue(SessionId sid, long flg, int off, Value val, int size, int mask) {
		super.writeValue(sid, flg, off, val, size, mask);
	}
	
	@Override
	public void writeSpec(SessionId sid, long con, ChangeSet vlp, int dat, int off) {
		super.writeSpec(sid, con, vlp, dat, off);
	}
	
	/**
	 * Runs without this wrapper's lock.
	 */
	@Override
	public boolean matchKey(SessionId sid, String key, long slt, boolean global) {
		return super.matchKey(sid, key, slt, global);
	}
	
	@Override
	public synchronized void setTag(String tag) {
		super.setTag(tag);
	}
	
	@Override
	public synchronized void addNames(String... names) {
		super.addNames(names);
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
	public synchronized DescNode getStatus() {
		return super.getStatus();
	}
	
	@Override
	public synchronized ThreadInfo findEntry(String name, ObjectHashMap map) {
		return super.findEntry(name, map);
	}
	
}
