/*
 * Wraps a server-side statement that a StatementPool can hand out, take back and reuse.
 * Construction opens the statement on the server with a start request and caches the row count, a
 * long value and an end-of-data flag from the reply. Each server operation follows the same order:
 * write into this.request, sendRequest, readResponse, then read any result from this.response,
 * with all calls sharing that one buffer and reader. Row-reading calls pass each row to a
 * RowConsumer through streamRows, and runAsync runs a named command on a separate thread.
 */
package com.fenvedex.conn;

/**
 * A statement that can be kept in a StatementPool and reused.
 */
public final class PooledStatement extends StatementBase implements Poolable {

    /**
     * Row count reported by the server when the statement was started or restarted; visible within
     * the package and returned by getCount.
     */
    int rowCount;

    /**
     * Long value from the start reply, refreshed whenever init runs.
     */
    private long lastValue;

    /**
     * End-of-data flag from the start reply, returned by isEndOfData.
     */
    private boolean lastFlag;

    /* Guards against a reentrant restart */
    private boolean restarting;

    // --- constructor --------------------------------------------------- 

    public PooledStatement(final StatementPool pool, final CacheUrl[] urls,
            final boolean readonly) {
        // Mode 1 is set before init, so the start request goes out in that mode. The strict flag
        // of the currently selected URL decides whether the statement is opened as sensitive.
        super(pool.getConfig(), urls);
        setMode(1);
        final boolean sensitive = this.urls[this.urlIndex].isStrict();
        init(readonly, sensitive);
    }

    private void init(final boolean readonly, final boolean sensitive) {
        final String name = getName();
        // The statement is named by its current URL string, and the reply is read in a fixed
        // order: row count, long value, flag.
        this.request.writeStart(name, readonly, sensitive);
        sendRequest();
        readResponse();
        this.rowCount = this.response.readInt();
        this.lastValue = this.response.readLongValue();
        this.lastFlag = this.response.readBoolean();
    }

    // --- restart() ----------------------------------------------------- 

    @Override
    protected synchronized boolean restart() {
        final RequestBuffer old = this.request;
        try {
            // A restart while one is already running fails with ILLEGAL_STATE instead of
            // recursing.
            if (this.restarting)
                throw Errors.ILLEGAL_STATE.create();
            this.restarting = true;
            // A fresh buffer receives the first four bytes of the old one, then init writes the
            // start request into it. The finally block puts the original buffer back, so later
            // calls keep using it.
            this.request = new RequestBuffer();
            final byte[] bytes = old.getBytes();
            System.arraycopy(bytes, 0, this.request.getBytes(), 0, 4);
            setMode(1);
            // A restart always reopens the statement as not read-only and not sensitive, whatever
            // the constructor was given.
            init(false, false);
            return true;
        }
        catch (final UserException x) {
            // A UserException during restart is reported as ILLEGAL_STATE with the cause attached.
            throw Errors.ILLEGAL_STATE.create(x);
        }
        finally {
            this.restarting = false;
            this.request = old;
        }
    }

    public void setParams(final String label, final String data) {
        final CacheUrl oldParams = this.urls[0];
        // Only a change in label or data, compared null-aware by Nullables.same, replaces the
        // first URL and resets the statement. Reuse from the pool with the same values skips the
        // reset.
        if (!Nullables.same(label, oldParams.getLabel())
                || !Nullables.same(data, oldParams.getData())) {
            this.urls[0] = new CacheUrl(oldParams, label, data);
            reset();
        }
    }

    // --- recycle functions --------------------------------------------- 

    public void recycle() {
        super.dispose();
    }

    public boolean isCancelled() {
        return super.isClosed();
    }

    // --- pooled-specific ------------------------------------------------ 

    public String getName() {
        return this.urls[this.urlIndex].getUrl();
    }

    public boolean isLocal() {
        return false;
    }

    public boolean isEndOfData() {
        return this.lastFlag;
    }

    public int getCount() {
        return this.rowCount;
    }

    public final CacheConfig getStatementConfig() {
        return super.getConfig();
    }

    public boolean isReusable() {
        // A statement is reusable only while it has an owner, is not closed and is not busy;
        // StatementPool.release checks this before keeping the instance.
        return this.owner != null && !isCancelled() && !isBusy();
    }

    // --- local-statement-specific -------------------------------------- 

    public Cursor getCursor() {
        return null;
    }

    // --- server-statement functions ------------------------------------ 

    public ResultRow fetch(final int hint) {
        this.request.writeFetch(hint);
        sendRequest();
        readResponse();
        return ResultRow.fromReader(this.response);
    }

    public void setPosition(final long pos, final boolean optional) {
        this.request.writeSetPosition(pos, optional);
        sendRequest();
        readResponse();
    }

    public void setValues(final ValueTable vt, final boolean optional,
            final BinaryRef[] bref, final int[] updFieldRefs,
            final int[] updFieldTypes, final long fieldSelection,
            final boolean trustIndex) {
        this.request.writeSetPosition(vt, optional, bref, updFieldRefs,
                updFieldTypes, fieldSelection);
        sendRequest();
        readResponse();
    }

    public long getLongAt(final int index, final long defVal) {
        this.request.writeGetLong(index, defVal);
        sendRequest();
        readResponse();
        return this.response.readLong();
    }

    public long[] getLongsAt(final int[] indexes, final long[] defVals) {
        this.request.writeGetLong(indexes, defVals);
        sendRequest();
        readResponse();
        return this.response.readLongs();
    }

    public void readRows(final RowSpec hints, final Value value,
            final RowConsumer consumer) {
        this.request.writeReadRows(hints, value, consumer);
        sendRequest();
        readResponse();
        streamRows(consumer);
    }

    public void readRowsBy(final ValueSet keys, final RowConsumer consumer) {
        this.request.writeReadRowsBy(keys, consumer);
        sendRequest();
        readResponse();
        streamRows(consumer);
    }

    public void readRowsFiltered(final RowSpec hints, final Value bitset,
            final boolean filterPos, final int columnIdx,
            final RowConsumer consumer) {
        this.request.writeReadRowsFiltered(hints, bitset, filterPos, columnIdx,
                consumer);
        sendRequest();
        readResponse();
        streamRows(consumer);
    }

    private void streamRows(final RowConsumer consumer) {
        // The response reader is detached from the statement while rows are delivered and is
        // restored in the finally block, even if the consumer throws.
        final PacketReader reader = this.response;
        this.response = null;
        try {
            // Reply layout: a row count, then for each row an int position, a value, an int size
            // and that many bytes of row data.
            final long expectedRows = reader.readLong();
            final PacketReader buffer = consumer.getBuffer();
            // The consumer's buffer is pointed at the response's backing buffer, so row bytes are
            // read in place rather than copied.
            buffer.setBuffer(reader.getBuffer(), reader.getOffset());
            for (int i = 0; i < expectedRows; i++) {
                final int position = reader.readInt();
                // Integer.MIN_VALUE ends the stream early; the consumer then gets a final call
                // with position 0 and a null value and buffer.
                if (position == Integer.MIN_VALUE) {
                    // End of data mark
                    consumer.onRow(0, null, null);
                    break;
                }
                final Value ovValue = ValueTypes.readValue(reader);
                final int size = reader.readInt();
                final int offset = reader.getOffset();
                final int limit = offset + size;
                // The consumer sees only this row's window. With offset 100 and size 20 it reads
                // bytes 100 to 119, and the reader then moves to 120 whether or not the consumer
                // read them all.
                buffer.setOffset(offset);
                buffer.setLimit(limit);
                consumer.onRow(position, ovValue, buffer);
                reader.setOffset(limit);
            }
        }
        finally {
            this.response = reader;
        }
    }

    public Object evaluate(final Expression expr, final TypeRegistry registry) {
        this.request.writeEvaluate(expr);
        sendRequest();
        readResponse();
        // The result is decoded from the reply using the given registry and this statement's
        // alias.
        return ExpressionEvaluator.evaluate(this.response, registry,
                this.alias);
    }

    public long skipRows(final long count) {
        this.request.writeSkip(count);
        sendRequest();
        readResponse();
        return this.response.readLong();
    }

    public Snapshot getNextBlock(final long maxObj) {
        // This statement provides no block snapshots; null is always returned.
        return null;
    }

    public void setBatchSize(final long maxRows) {
        this.request.writeBatchSize(maxRows);
        sendRequest();
        readResponse();
    }

    public void throwUnsupported(final Snapshot ss) {
        // Always throws InternalException.
        throw new InternalException();
    }

    public long countMatching(final ObjectId objId, final ValueSet postFilter,
            final long max) {
        this.request.writeCount(objId, postFilter, max);
        sendRequest();
        readResponse();
        return this.response.readLong();
    }

    public void deleteMatching(final ObjectId objId,
            final ValueSet postFilter, final long max) {
        this.request.writeDelete(objId, postFilter, max);
        sendRequest();
        readResponse();
    }

    public void updateFields(final ObjectId objId, final long max,
            final ValueSet postFilter, final int numAssign, final int mode) {
        this.request.writeUpdate(objId, max, postFilter, numAssign, mode);
        sendRequest();
        readResponse();
    }

    public void updateField(final ObjectId objId, final long max,
            final int fieldIdx, final Value fieldValue, final int refIdx,
            final int mode) {
        this.request.writeUpdate(objId, max, fieldIdx, fieldValue, refIdx, mode);
        sendRequest();
        readResponse();
    }

    public boolean exists(final ObjectId objref, final String expr,
            final long offset, final boolean filter) {
        this.request.writeExists(objref, expr, offset, filter);
        sendRequest();
        readResponse();
        return this.response.readBoolean();
    }

    public void setLabel(final String label) {
        this.request.writeLabel(label);
        sendRequest();
        readResponse();
    }

    public void setLabels(final String... labels) {
        this.request.writeLabels(labels);
        sendRequest();
        readResponse();
    }

    /**
     * Not used in this implementation
     */
    public void setHints(final OptionMap hints) {
    }

    /**
     * Not used in this implementation
     */
    public void setOptions(final String cmd, final OptionMap params,
            final OptionSet opts) {
    }

    public ExecutionResult getResultObject() {
        this.request.writeResult();
        sendRequest();
        readResponse();
        return (ExecutionResult) this.response.readObject();
    }

    public AsyncTask runAsync(final String key, final OptionMap params) {
        // The command runs on its own thread, and the returned task has already been started.
        final RemoteCommandThread r = new RemoteCommandThread(this, key, params);
        r.start();
        return r;
    }

    public StreamHandle openStream(final String key, final OptionMap params) {
        // Streams and output sinks are not provided by a pooled statement; this method and
        // attachOutput always throw InternalException.
        throw new InternalException();
    }

    public long attachOutput(final OutputSink sink) {
        throw new InternalException();
    }

}
