package com.fenvedex.core;

/**
 * This is the storage operations that query execution and transactions use: value writes, page
 * I/O, space allocation, object locking and table access.
 */
public interface StorageEngine extends MetadataSource, Describable, StorageExtension {

    String getStorageName();

    boolean isOpen();
    boolean isReadOnly();
    boolean isDirty();

    MetamodelStore getMetadata();

    /**
     * The largest number of bytes that one stored record may take (0: no limit).
     */
    int getSizeLimit();

    /**
     * The large value of an id (tag 108 in the data of an entry) as the state of the transaction
     * (-1: the current one) has it, or null.
     */
    Object getObject(long oid, long transactionId);

    void putValue(final KeyChain kc, final Value val, final WriteContext cns);
    void removeValues(ChangeSet cs, WriteContext cns);

    void putValueAt(final KeyChain kc, final Value elValue, final boolean update, final int elIndex, final WriteContext cns);

    Object executeQuery(QueryRequest queryReq, TypeManager tm);

    long lengthOf(long page);
    Snapshot getSnapshot(long page);
    void freePage(long page);
    void releaseSnapshot(Snapshot s);
    /**
     * Space reserved here is associated with the given session and change set.
     */
    long allocate(SessionId sid, ChangeSet cs, long size);
    void updateSegment(SessionId sid, ChangeSet cs, long segment);
    void writeRange(SessionId sid, long ptr, int offset, Value buffer, int start, int len);
    void writeRange(SessionId sid, long ptr, ChangeSet cs, int start, int len);
    boolean lockObject(SessionId sid, String className, long oid, boolean forWrite);

    void dropIndex(final String indexName);

    void removeNames(final String...names);

    ThreadInfo getTable(final String table, final ObjectHashMap tm);
    TableCursor getTableCursor(final String table, final ObjectHashMap tm);

    long countRows(final WhereClause where);
}
