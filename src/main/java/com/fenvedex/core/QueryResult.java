package com.fenvedex.core;

/***
 * <p>Title: QueryResult</p>
 * 
 * <p>Description: Encapsulates the outcome from an execution of a data query.</p>
 */
public final class QueryResult implements Disposable {

    // Components
    final ValueList results;
    /**
     * The single result is null only in the result-set constructor; results is non-null only
     * there.
     */
    final Value singleResult;
    final ValueList fetchBuffer;
    final long timestamp;
    /**
     * Only the already-done constructor sets this flag to true.
     */
    boolean done; // true if the single result is final
    final ResultNode plan;
    final ClassResolver sessionInfo;
    final String text;
    
    /**
     * Creates a new result-set with the specified components.
     */
    public QueryResult(ValueList resultRows, ValueList fetchBuffer, ResultNode plan,
                        ClassResolver sessionInfo, long timestamp, String text) {
        this.results = resultRows;
        this.fetchBuffer = fetchBuffer;
        // A null single result with non-null rows makes isSingle return false.
        this.singleResult = null;
        this.plan = plan;
        this.sessionInfo = sessionInfo;
        this.timestamp = timestamp;
        this.text = text;
    }
    
    /**
     * Creates a new single row result with the specified components.
     */
    public QueryResult(Value singleResult, ValueList fetchBuffer, ResultNode plan,
                    ClassResolver sessionInfo, long timestamp, String text) {
        this.singleResult = singleResult;
        this.fetchBuffer = fetchBuffer;
        this.results = null;
        this.plan = plan;
        this.sessionInfo = sessionInfo;
        this.timestamp = timestamp;
        this.text = text;
    }

    /**
     * Creates a new single row INTEGER result with the specified values.
     */
    public QueryResult(int result, long timestamp, String text) {
        this.results = null;
        this.fetchBuffer = null;
        // Integer results have no plan, so they must not reach the plan path in the executor.
        this.singleResult = new IntegerValue(result);
        this.plan = null;
        this.sessionInfo = null;
        this.timestamp = timestamp;
        this.text = text;
    }

    /**
     * Creates a new result-set that represents a single row that is
     * already done.
     */
    public QueryResult(Value singleResult) {
        this.singleResult = singleResult;
        this.fetchBuffer = null;
        this.results = null;
        this.plan = null;
        this.sessionInfo = null;
        // A timestamp of -1 is skipped by syncSessionSize, which needs a positive value.
        this.timestamp = -1;
        this.text = null;
        this.done = true;
    }

    public boolean isDone() {
        return done;
    }
    
    /**
     * Tests if this result-set is a single instance rather than a collection.
     * 
     * @return true if the results are consisted of a single row.
     */
    public boolean isSingle() {
        // A single result is recognised only by the absence of a row list.
        return results == null;
    }
    
    /**
     * Returns the sequence of result rows as packed fixed-length values.
     *  
     * @return A list of result rows.
     */
    public ValueList getResults() {
        return results;
    }

    /**
     * Returns the single result if there is one.
     * 
     * @return A single result value.
     */
    public Value getSingleResult() {
        return singleResult;
    }
    
    /**
     * Returns a buffer of values that are needed for the processing of the complete result-set. 
     * 
     * @return An additional columns buffer, or null if none.
     */
    public ValueList getFetchBuffer() {
        return fetchBuffer;
    }
    
    /**
     * Returns a temporal data version connected to this result-set.
     * 
     * @return A temporal version id.
     */
    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Returns the execution plan.
     * 
     * @return The execution plan's tree.
     */
    public ResultNode getPlan() {
        return plan;
    }

    /**
     * Tests that neither the result rows nor the fetch buffer are paged.
     * 
     * @return true if no paged value list is involved.
     */
    public boolean isSerializable() {
        // Paged value lists make the result non-serializable.
        return !(results instanceof PagedValueList) && !(fetchBuffer instanceof PagedValueList);
    }
    
    /**
     * Returns an estimated in-memory size for this result-set.
     * 
     * @return A memory size estimation.
     */
    public int estimateSize() {
        // A fixed overhead of 100 is added to the memory of each present buffer.
        int size = 100;
        if (results != null) {
            size += results.getMemorySize();
        }
        if (singleResult != null) {
            size += singleResult.byteSize();
        }
        if (fetchBuffer != null) {
            size += fetchBuffer.getMemorySize();
        }
        return size;
    }
    
    public String getText() {
        return text;
    }

    public long getResultSize() {
        // Single results count as 1 row.
        return isSingle() ? 1 : results.size();
    }
    
    /**
     * Writes this result-set to an output stream.
     * 
     * @param writer A written output stream.
     */
    public void writeTo(ExtByteWriter writer) {
        
        // Write a timestamp long.
        writer.writeLong(timestamp);
        
        // Pack the done flag
        writer.writeBoolean(done);
        
        // Write optional session info.
        if (sessionInfo != null) {
            writer.writeBoolean(true);
            sessionInfo.writeTo(writer);
        }
        else {
            writer.writeBoolean(false);
        }
              
        // Write optional execution plan
        if (plan != null) {
            writer.writeBoolean(true);
            plan.writeTo(writer);
        }
        else {
            writer.writeBoolean(false);
        }
        
        // Write optional fetch buffer
        if (fetchBuffer != null) {
            writer.writeBoolean(true);
            fetchBuffer.writeTo(writer);
        }
        else {
            writer.writeBoolean(false);
        }
        
        // Write optional result text
        if (text != null) {
            writer.writeBoolean(true);
            writer.writeString(text);
        }
        else {
            writer.writeBoolean(false);
        }

        // Pack a single flag
        if (results != null) {
            writer.writeBoolean(false);
            results.writeTo(writer);
        }
        else {
            writer.writeBoolean(true);
            // Here results is null, so a single value is written after the true flag.
            singleResult.writeTo(writer);            
        }
    }

    /**
     * Reads a result-set from an input reader.
     * 
     * @return The read result-set.
     */
    public static QueryResult read(ByteReader reader, TypeManager types, Config cfg) {

        // Read a timestamp long.
        long timestamp = reader.readLong();
                
        // Unpack the done flag
        boolean isSingle = reader.readBoolean();

        // Read optional session info
        ClassResolver sessionInfo;
        if (reader.readBoolean()) {
            sessionInfo = ClassResolver.read(reader, types);
        }
        else {
            // With no serialized session info, a fresh resolver over the local types is used.
            sessionInfo = new ClassResolver(types);
        }
     
        // Read optional execution plan
        ResultNode plan = null;
        if (reader.readBoolean()) {
            plan = ResultNode.read(reader, sessionInfo);
        }

        // Read optional value buffer.
        ValueList fetchBuffer = null;
        if (reader.readBoolean()) {
            fetchBuffer = ValueList.read(reader, cfg);
        }
        
        // Read optional result text        
        String text = null;
        if (reader.readBoolean()) {
            text = reader.readString();
        }

        // Unpack single flag
        boolean hasFetchBuffer = reader.readBoolean();

        // A done result keeps only its value; the timestamp, plan and buffer read above are
        // dropped.
        if (isSingle) {
            return new QueryResult(ValueUtil.readValue(reader));
        }
        else if (hasFetchBuffer) {
            return new QueryResult(ValueUtil.readValue(reader), fetchBuffer, plan,
                    sessionInfo, timestamp, text);
        }
        else {
            return new QueryResult(ValueList.read(reader, cfg), fetchBuffer, plan,
                    sessionInfo, timestamp, text);
        }
    }
    
    /**
     * Returns a result with the same content whose lists are closed apart from this one's: the
     * result cache keeps one and hands out others, which their users close. Only results that
     * hold their lists in memory (isSerializable) are copied.
     */
    public QueryResult copy() {
        QueryResult r = (results != null)
            ? new QueryResult(share(results), share(fetchBuffer), plan, sessionInfo, timestamp, text)
            : new QueryResult(singleResult, share(fetchBuffer), plan, sessionInfo, timestamp, text);
        r.done = done;
        return r;
    }

    static ValueList share(ValueList list) {
        if (list == null) {
            return null;
        }
        ValueList copy = new ValueList(list.values, (int) list.size());
        copy.setTypeId(list.getTypeId());
        return copy;
    }

    /**
     * Clears the data buffers of this result-set. 
     */
    @Override
    public void close() {
        // A single result holds no list to release; only lists are released.
        if (results != null) {
            results.close();
        }
        if (fetchBuffer != null) {
            fetchBuffer.close();
        }
    }

    /**
     * Describes this result-set for debugging purposes. 
     * 
     * @param title A title string for this report's root node.
     * @return A root node of a log tree that represents this instance.
     */
    public LogNode describe(String title) {
        LogNode out = new LogNode(title);
        out.addAttribute("isUnique", String.valueOf(isSingle()));
        if (!isSingle()) {
            // Row count is only reported when there is a row list.
            out.addAttribute("resultSize", String.valueOf(results.size()));
        }
        if (fetchBuffer != null) {
            out.addAttribute("fetchSize", String.valueOf(fetchBuffer.size()));
        }
        if (plan != null) {
            out.appendChild(plan.describe());
        }
        return out;
    }
}
