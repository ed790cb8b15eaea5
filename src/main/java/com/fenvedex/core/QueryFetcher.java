package com.fenvedex.core;

public final class QueryFetcher extends WriteContext {

    final QueryProgram owner;
    final long timestamp;
    /**
     * Shared by addRow and addFetchKey, so a key is stored once across both stores. A null return
     * from add means the key was new.
     */
    final ObjectHashSet rowCache; // keys already added, so that each one is stored only once
    final RefTable rowStore;
    final EntityVectorContext fetchStore;
    ChangeSet fetching; // the keys being fetched, while fetchRows runs

    QueryFetcher(QueryProgram owner) {
        this.rowCache = new ObjectHashSet(101, 0.5f);
        this.owner = owner;
        timestamp = owner.getContext().getTransactionId();
        final Config cfg = owner.getTempStore();
        rowStore = new RefTable(cfg, false, "QueryFetcher_");
        fetchStore = new EntityVectorContext(cfg, true, "QueryFetcher_");
    }

    //
    // ADDING RESULT ROWS
    //

    public void addRow(KeyDataValue keyData) {
        // Add the row only if its key is new
        if (rowCache.add(keyData.getKey()) == null)
            rowStore.add(keyData);
    }

    public void addFetchKey(Value key) {
        if (rowCache.add(key) == null)
            fetchStore.add((RefValue) key);
    }

    //
    // EXECUTING
    //

    @Override
    public long getTransactionId() {
        return timestamp;
    }

    // Rows are read without locks, on behalf of no session
    @Override
    public int getTypeCode() {
        return -1;
    }

    @Override
    public SessionId getSessionId() {
        return null;
    }

    @Override
    public int getContextId() {
        return 0;
    }

    @Override
    public ByteReader createReader() {
        return new ByteReader();
    }

    @Override
    public void acceptValue(int seqno, Value keyData, ByteReader data) {
        // The type of a fetched row is that of the list that holds its key in the change set
        int id = -1;
        for (ValueList list : fetching.getLists()) {
            if (seqno < list.size()) {
                id = list.getTypeId();
                break;
            }
            seqno -= (int) list.size();
        }
        // Rows written here do not pass through rowCache and are stored even if the key was seen.
        RefValue x = new RefValue(id, keyData);
        KeyDataValue y;
        y = new KeyDataValue(x, data.toByteArray());
        // Add the row
        rowStore.add(y);
    }

    //
    // FETCHING
    //

    public ValueList fetchRows() {
        // Retrieve all entities from list and write into the row store
        ChangeSet changes = fetchStore.getChanges();
        fetching = changes;
        try {
            // Storage is called only when there are keys to fetch. It receives this fetcher as the
            // target for the rows.
            if (changes.getLists().length > 0)
                owner.getStorage().removeValues(changes, this);
        }
        finally {
            fetching = null;
            changes.close();
        }

        // Returns every stored row, both added ones and fetched ones.
        return rowStore.toValueList();
    }

    //
    // CLOSING
    //

    public void close() {
        rowStore.close();
        fetchStore.close();
    }
}
