/*
 * Describes a query by its text or clause options, plus flags for kind, mode, limit, locking and
 * caching, and acts as the plan cache key through equals and hashCode. The kind drives isModifying
 * and requiresLock, while writeTo and readFrom carry most fields in one fixed order.
 */
package com.fenvedex.core;

import java.util.List;

public final class QueryDefinition implements Cloneable {

    public int mode = 3;
    public boolean transactional;
    public String queryText;
    public String typeHint;
    public QueryClauses options = null;
    public int kind = 1;

    public boolean allowNonLocal;

    public boolean forUpdate;

    public boolean tupleResult;

    public Class resultClass;

    public boolean nativeQuery;
    public long version;
    /**
     * -1 means no limit; executeQuery caches results only for that value.
     */
    public int limit = -1;
    public int lockMode;
    public boolean skipPlanCache;
    public boolean skipResultCache;
    public List<String> paramNames;
    public int batchSize;
    public String hint;
    /**
     * -1 until hashCode runs; the computed value is masked non-negative, so it never equals this
     * unset marker.
     */
    int cachedHash = -1;

    public QueryDefinition() {
    }

    public QueryDefinition(String queryText) {
        this.queryText = queryText;
    }

    public QueryDefinition(String queryText, int mode) {
        this.mode = mode;
        this.queryText = queryText;
    }

    public QueryDefinition(QueryClauses clauses) {
        this.options = clauses;
    }

    /**
     * Shallow copy except for options, which are cloned so that changing one copy's options leaves
     * the other's untouched.
     */
    public Object clone() {
        try {
            QueryDefinition def = (QueryDefinition)super.clone();
            if (options != null) {
                def.options = (QueryClauses)options.clone();
            }
            return def;
        } catch (CloneNotSupportedException e) {
            throw new InternalException();
        }
    }

    public void useDefaultOptions() {
        if (this.options == null) {
            // Every definition without options shares the single DEFAULT instance.
            this.options = QueryClauses.DEFAULT;
        }
    }

    /**
     * Kind 0 is decided by the query text, kinds 3 to 5 always modify, and all other kinds never
     * do. Example: kind 0 with text " Delete from X" returns true.
     */
    public boolean isModifying() {
        switch (kind) {
            case 0:
                return isUpdate() || isDelete();  // Decided by the query text
            case 3:
            case 4:
            case 5:
                return true;
            default:
                return false;
        }
    }

    public boolean isUpdate() {
        // Leading whitespace and letter case are ignored before the prefix test.
        return queryText.trim().toLowerCase().startsWith("update");
    }

    public boolean isDelete() {
        return queryText.trim().toLowerCase().startsWith("delete");
    }

    /**
     * Only kinds 0 and 1 run without a lock, so the default kind 1 needs none.
     */
    public boolean requiresLock() {
        switch (kind) {
            case 0:
            case 1:
                return false;
            default:
                return true;
        }
    }

    /**
     * Compares mode, text, type hint, options, kind, forUpdate, nativeQuery, limit and lockMode;
     * the skip flags, tupleResult, version, batchSize and the other fields do not affect equality.
     */
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        QueryDefinition q = (QueryDefinition)obj;
        if (mode != q.mode ||
            !ObjectHelper.equal(queryText, q.queryText) ||
            !ObjectHelper.equal(typeHint, q.typeHint) ||
            !ObjectHelper.equal(this.options, q.options)) {
            return false;
        }
        return kind == q.kind && forUpdate == q.forUpdate && nativeQuery == q.nativeQuery &&
            limit == q.limit && lockMode == q.lockMode;
    }

    /**
     * Hashes only the text, type hint and options, which are a subset of what equals compares, so
     * equal definitions hash alike. With all three null, the starting -1 is masked to 2147483647.
     */
    public int hashCode() {
        if (cachedHash < 0) {
            if (queryText != null) {
                cachedHash = queryText.hashCode();
            }
            if (typeHint != null) {
                cachedHash = cachedHash * 37 + typeHint.hashCode();
            }
            if (this.options != null) {
                cachedHash = cachedHash * 31 + options.hashCode();
            }
            cachedHash &= 0x7fffffff;
        }
        return cachedHash;
    }

    /**
     * Needs non-null options, for example after useDefaultOptions. resultClass, paramNames and
     * transactional are not written, and readFrom must read the values in exactly this order.
     */
    public final void writeTo(final ByteWriter out) {
        out.writeInt(mode);
        out.writeString(queryText);
        out.writeString(typeHint);
        options.write(out);
        out.writeInt(kind);
        out.writeBoolean(allowNonLocal);
        out.writeBoolean(forUpdate);
        out.writeBoolean(tupleResult);
        out.writeVarInt(mode);
        out.writeBoolean(nativeQuery);
        out.writeLong(version);
        out.writeInt(limit);
        out.writeInt(lockMode);
        out.writeBoolean(skipPlanCache);
        out.writeBoolean(skipResultCache);
        out.writeInt(batchSize);
        out.writeString(hint);
    }

    public static QueryDefinition readFrom(final ByteReader in) {
        QueryDefinition query = new QueryDefinition();
        query.mode = in.readInt();
        query.queryText = in.readString();
        query.typeHint = in.readString();
        query.options = QueryClauses.read(in);
        query.kind = in.readInt();
        query.allowNonLocal = in.readBoolean();
        query.forUpdate = in.readBoolean();
        query.tupleResult = in.readBoolean();
        // Mirrors the varint that writeTo writes after the other fields, so this later value
        // replaces the mode read at the start.
        query.mode = in.readVarInt();
        query.nativeQuery = in.readBoolean();
        query.version = in.readLong();
        query.limit = in.readInt();
        query.lockMode = in.readInt();
        query.skipPlanCache = in.readBoolean();
        query.skipResultCache = in.readBoolean();
        query.batchSize = in.readInt();
        query.hint = in.readString();
        return query;
    }

    public String toString() {
        return queryText;
    }
}
