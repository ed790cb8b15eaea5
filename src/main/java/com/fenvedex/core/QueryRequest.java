/*
 * Carries one query execution: the definition, a uniqueness flag, the session, transaction and
 * sequence numbers, a start and end time, and arguments either as in-memory values or as
 * serialized bytes. Its equals and hashCode make it the result cache key, covering the definition,
 * transaction id, argument bytes, times and unique flag, but not the session, sequence number or
 * in-memory arguments. writeTo and readFrom transport it in a fixed field order.
 */
package com.fenvedex.core;

public final class QueryRequest {
    final QueryDefinition query;
    final Boolean unique;
    final SessionId session;
    long transactionId;
    long sequenceNumber;
    final long startTime;
    final long endTime;
    /**
     * Holds either the arguments given to setArgs or the decoded arguments stored through
     * setResult, since both setters write this field.
     */
    Object args;
    byte[] argBytes;
    final Object[] argValues;
    /**
     * -1 until hashCode first runs.
     */
    int cachedHash = -1;

    public QueryRequest(final QueryDefinition query, final Boolean unique, final SessionId session,
        final long startTime, final long endTime, final Object[] argValues) {
        this.query = query;
        // Ensures the definition has options, which writeTo requires.
        this.query.useDefaultOptions();
        this.unique = unique;
        this.session = session;
        this.startTime = startTime;
        this.endTime = endTime;
        this.argValues = argValues;
    }

    public void setArgs(final Object args, final byte[] argBytes) {
        this.args = args;
        this.argBytes = argBytes;
    }

    public QueryDefinition getQuery() {
        return query;
    }

    public Boolean getUnique() {
        return unique;
    }

    public SessionId getSession() {
        return session;
    }

    public void setTransactionId(final long transactionId) {
        this.transactionId = transactionId;
    }

    public long getTransactionId() {
        return transactionId;
    }

    public void setSequenceNumber(final long sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    public long getSequenceNumber() {
        return sequenceNumber;
    }

    public final long getStartTime() {
        return startTime;
    }

    public final long getEndTime() {
        return endTime;
    }

    public void setResult(final Object result) {
        this.args = result;
    }

    public Object getResult() {
        return args;
    }

    public byte[] getArgBytes() {
        return argBytes;
    }

    public Object[] getArgValues() {
        return argValues;
    }

    /**
     * A fixed 50 plus three per argument byte, for example 80 for 10 bytes.
     */
    public int estimateSize() {
        return 50 + (argBytes == null ? 0 : argBytes.length*3);
    }

    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        final QueryRequest that = (QueryRequest)obj;
        if (!ObjectHelper.equal(query, that.query) ||
            transactionId != that.transactionId ||
            !ObjectHelper.equal(argBytes, that.argBytes) ||
            startTime != that.startTime ||
            endTime != that.endTime ||
            unique != that.unique) {
            return false;
        }
        return true;
    }

    /**
     * Starts from the definition's hash and folds in each argument byte with multiplier 31.
     * Example: a definition hash of 7 and bytes {1, 2} give 7*31+1 = 218, then 218*31+2 = 6760.
     * The result is masked non-negative and cached.
     */
    public int hashCode() {
        final int hash = cachedHash;
        if (hash >= 0) {
            return hash;
        }
        int h = query.hashCode();

        if (argBytes != null) {
            for (final byte d : argBytes) {
                h = 31*h + d;
            }
        }
        cachedHash = h & 0x7fffffff;
        return cachedHash;
    }

    public void writeTo(final ByteWriter out) {
        query.writeTo(out);
        // The nullable unique flag is written as a presence flag followed by the value, and
        // readFrom reads it back the same way.
        out.writeBoolean(unique != null);
        if (unique != null) {
            out.writeBoolean(unique);
        }
        out.writeLong(transactionId);
        // A request without arguments has no argument bytes (null), as the flag tells.
        out.writeBoolean(argBytes != null);
        if (argBytes != null) {
            out.writeBytes(argBytes);
        }
        out.writeLong(startTime);
        out.writeLong(endTime);
    }

    /**
     * Rebuilds the request with the caller's session and without in-memory args or argValues; the
     * sequence number stays zero until it is set.
     */
    public static QueryRequest readFrom(final ByteReader in, final SessionId session) {
        QueryDefinition query = QueryDefinition.readFrom(in);
        Boolean unique = in.readBoolean() ? Boolean.valueOf(in.readBoolean()) : null;
        long id = in.readLong();
        byte[] argBytes = in.readBoolean() ? in.readBytes() : null;
        long startTime = in.readLong();
        long endTime = in.readLong();
        QueryRequest queryRequest = new QueryRequest(query, unique, session, startTime, endTime, null);
        queryRequest.setArgs(null, argBytes);
        queryRequest.setTransactionId(id);
        return queryRequest;
    }

    public LogNode toLogRecord() {
        final LogNode node = new LogNode("queryRequest");
        node.addAttribute("query", query);
        node.addAttribute("args", String.valueOf(args));
        node.addAttribute("transactionId", String.valueOf(transactionId));
        return node;
    }

    public String toString() {
        final StringBuilder text = new StringBuilder(128);
        text.append("query: ").append(query);
        // A null unique flag is printed the same way as false.
        if (unique != null && unique) {
            text.append(", unique");
        }
        text.append(", transactionId: ").append(transactionId);
        if (args != null) {
            text.append(", args: ").append(args);
        }
        if (argBytes != null) {
            text.append(", arg: byte[").append(argBytes.length).append(']');
        } else {
            text.append(", no args");
        }
        return text.toString();
    }
}
