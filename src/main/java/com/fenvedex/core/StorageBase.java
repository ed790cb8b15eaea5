/*
 * Forwards each declared storage call unchanged to one wrapped engine and returns its result as
 * is, so a subclass overrides only the calls it alters and inherits the rest. The wrapper keeps no
 * state of its own beyond the engine reference, so isClosed, isOpen, isDirty and isReadOnly report
 * the wrapped engine's state.
 */
package com.fenvedex.core;

/**
 * A storage engine that passes every operation to the engine it wraps. Subclasses override the
 * operations they change (SynchronizedStorage).
 */
public abstract class StorageBase implements StorageEngine {

	/**
	 * Set once in the constructor and read by every method, so all calls on one wrapper reach the
	 * same engine.
	 */
	protected final StorageEngine engine;

	/**
	 * There is no null check here: a null engine fails with NullPointerException only at the first
	 * forwarded call.
	 */
	protected StorageBase(StorageEngine engine) {
		this.engine = engine;
	}

	public Config getConfig() {
		return engine.getConfig();
	}

	public TypeData loadData(int knownCount) {
		return engine.loadData(knownCount);
	}

	public DescNode describe() {
		return engine.describe();
	}

	public void reset() {
		engine.reset();
	}

	public boolean isClosed() {
		return engine.isClosed();
	}

	public int getVersion() {
		return engine.getVersion();
	}

	public PageInfo getPage(int n) {
		return engine.getPage(n);
	}

	public void setFlag(long flg, boolean on) {
		engine.setFlag(flg, on);
	}

	/**
	 * All seven arguments go on in the same order, and the arrays are handed over as the same
	 * references without a copy.
	 */
	public void commitCatalog(ValueList vals, boolean calculated, BTreeDefinition[] defs,
			int[] targetTrees, int[] slots, long revision, boolean reload) {
		engine.commitCatalog(vals, calculated, defs, targetTrees, slots, revision, reload);
	}

	public long readLong(int index, long transactionId) {
		return engine.readLong(index, transactionId);
	}

	public long[] readLongs(int[] i, long[] l) {
		return engine.readLongs(i, l);
	}

	public void setHandler(ObjectHashMap map) {
		engine.setHandler(map);
	}

	public void registerHandler(String req, ObjectHashMap map, ObjectList owner) {
		engine.registerHandler(req, map, owner);
	}

	public String getStorageName() {
		return engine.getStorageName();
	}

	public boolean isOpen() {
		return engine.isOpen();
	}

	public boolean isReadOnly() {
		return engine.isReadOnly();
	}

	public boolean isDirty() {
		return engine.isDirty();
	}

	public MetamodelStore getMetadata() {
		return engine.getMetadata();
	}

	public int getSizeLimit() {
		return engine.getSizeLimit();
	}

	public Object getObject(long oid, long transactionId) {
		return engine.getObject(oid, transactionId);
	}

	public void putValue(KeyChain kc, Value val, WriteContext cns) {
		engine.putValue(kc, val, cns);
	}

	public void removeValues(ChangeSet cs, WriteContext cns) {
		engine.removeValues(cs, cns);
	}

	public void putValueAt(KeyChain kc, Value elValue, boolean update, int elIndex, WriteContext cns) {
		engine.putValueAt(kc, elValue, update, elIndex, cns);
	}

	public Object executeQuery(QueryRequest queryReq, TypeManager tm) {
		return engine.executeQuery(queryReq, tm);
	}

	public long lengthOf(long page) {
		return engine.lengthOf(page);
	}

	/**
	 * The snapshot comes straight from the wrapped engine, and releaseSnapshot forwards
	 * separately. A subclass that changes how snapshots are obtained gets no say over their
	 * release unless it overrides both.
	 */
	public Snapshot getSnapshot(long page) {
		return engine.getSnapshot(page);
	}

	public void freePage(long page) {
		engine.freePage(page);
	}

	public void releaseSnapshot(Snapshot s) {
		engine.releaseSnapshot(s);
	}

	public long allocate(SessionId sid, ChangeSet cs, long size) {
		return engine.allocate(sid, cs, size);
	}

	public void updateSegment(SessionId sid, ChangeSet cs, long segment) {
		engine.updateSegment(sid, cs, segment);
	}

	/**
	 * Both writeRange overloads forward independently, so overriding one leaves the other passing
	 * straight through.
	 */
	public void writeRange(SessionId sid, long ptr, int offset, Value buffer, int start, int len) {
		engine.writeRange(sid, ptr, offset, buffer, start, len);
	}

	public void writeRange(SessionId sid, long ptr, ChangeSet cs, int start, int len) {
		engine.writeRange(sid, ptr, cs, start, len);
	}

	public boolean lockObject(SessionId sid, String className, long oid, boolean forWrite) {
		return engine.lockObject(sid, className, oid, forWrite);
	}

	public void dropIndex(String indexName) {
		engine.dropIndex(indexName);
	}

	/**
	 * The varargs array is passed as is; a call with no names passes an empty array.
	 */
	public void removeNames(String... names) {
		engine.removeNames(names);
	}

	public ThreadInfo getTable(String table, ObjectHashMap tm) {
		return engine.getTable(table, tm);
	}

	public TableCursor getTableCursor(String table, ObjectHashMap tm) {
		return engine.getTableCursor(table, tm);
	}

	/**
	 * As everywhere here, exceptions from the wrapped engine reach the caller unchanged, since
	 * nothing is caught or translated.
	 */
	public long countRows(WhereClause where) {
		return engine.countRows(where);
	}
}
