/*
 * Holds one query's result and its index ids as a cache entry keyed by the request. The request's
 * hash is computed once at construction and returned by hashCode, while matchKey compares requests
 * with equals.
 */
package com.fenvedex.core;

public final class CachedResult extends CacheNode {

    final QueryRequest queryKey;
    final QueryResult schema;
    final int[] indexIds;
    final int keyHash;

    CachedResult(QueryRequest queryKey, QueryResult schema, int[] indexIds){
        this.queryKey = queryKey;
        this.schema = schema;
        this.indexIds = indexIds;
        this.keyHash = this.queryKey.hashCode();
    }

    public QueryResult getResult(){
        return schema;
    }

    public long getTimestamp(){
        return queryKey.getSequenceNumber();
    }

    public int[] getIds(){
        return indexIds;
    }

    @Override
    public int hashCode() {
        return keyHash;
    }

    @Override
    public boolean matchKey(Object key) {
        return queryKey.equals(key);
    }

    @Override
    public int size(){
        // The estimate is a fixed 30 plus the request's and the result's own estimates.
        return 30 + queryKey.estimateSize()+schema.estimateSize();
    }
}
