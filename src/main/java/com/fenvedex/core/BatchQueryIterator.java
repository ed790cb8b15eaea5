package com.fenvedex.core;

/**
 * A cursor whose rows a BatchRunner finds at once, in one batch request to the store: on reset
 * the batch runs and the matched rows (as the sink takes them) go to a temporary table, which
 * advance then reads back. With a callback (start), the rows are signalled as they come instead.
 */
public final class BatchQueryIterator extends ResultIterator implements QueryIterator {

    final BatchRunner batchRunner;
    final ResultMapping mapping;
    ResultMapping sink;
    RefTable tempSet;
    ClockRef callback;
    final Object state;

    ValueList results;
    long cursor;
    long size;

    public BatchQueryIterator(QueryProgram session, VAR var, boolean wrap, BatchRunner runner, ResultMapping mapping, ResultMapping sink, Object state) {
        super(session, var, wrap);
        this.batchRunner = runner;
        // A mapping is narrowed to the variable's slot; null stays null.
        this.mapping = mapping != null ? mapping.forSlot(var.getSlot()) : null;
        this.sink = sink;
        this.state = state;
    }

    public BatchQueryIterator(QueryProgram session, VAR var, RegisterField[] subs, BatchRunner runner, ResultMapping mapping, ResultMapping sink, Object state) {
        super(session, var, subs);
        this.batchRunner = runner;
        this.mapping = mapping;
        this.state = state;
        this.sink = sink;
    }

    public void setSink(ResultMapping sink) {
        this.sink = sink;
    }

    @Override
    public void reset() {
        // A run before this one leaves its rows, which go now.
        if (results != null) {
            results.close();
            results = null;
        }
        if (tempSet != null) {
            tempSet.close();
            tempSet = null;
        }
        super.reset();
        this.tempSet = new RefTable(program.getTempStore(), false, "BatchQueryItr_");
        // The batch runs fully inside reset, filling tempSet through flush before results are read.
        runBatch();
        this.results = tempSet.toValueList();
        cursor = 0;
        size = results.size();
    }

    @Override
    public boolean advance() {
        if (cursor >= size)
            return false;
        // Assumes sink is set; each row loads one stored value.
        sink.load(results.valueAt(cursor++));
        return true;
    }

    @Override
    public final void close() {
        // Releases resources in order and nulls fields, so repeated close is harmless for results
        // and tempSet.
        if (mapping != null)
            mapping.release();
        if (sink != null)
            sink.release();
        if (results != null) {
            results.close();
            results = null;
        }
        if (tempSet != null) {
            tempSet.close();
            tempSet = null;
        }
        super.close();
    }

    public void start(ClockRef callback) {
        this.callback = callback;
        super.reset();
        runBatch();
    }

    void runBatch() {
        batchRunner.runBatch(program.getContext().getStore(), mapping, this, state);
        finish();
    }

    @Override
    public void addRow(int rowId, Value value, RowData fetched) {
        // Rows may arrive from batch threads, so buffering and flush are serialized on this.
        synchronized (this) {
            if (value instanceof PairValue) {
                PairValue pair = (PairValue)value;
                Value v = pair.getFirst();
                // For a pair, the first value goes to mapping and only the second is buffered.
                mapping.load(v);
                value = pair.getSecond();
            }
            super.addRow(rowId, value, fetched);
            if (bufferFull)
                flush();
        }
    }

    @Override
    public void addPair(Value pairValue, Value $activeDistinct) {
        synchronized (this) {
            super.addPair(pairValue, $activeDistinct);
            if (bufferFull)
                flush();
        }
    }

    public void finish() {
        endInput();
        if (bufferFull)
            flush();
    }

    public void flush() {
        // With a callback (set by start) rows are signalled instead of stored, so tempSet may be
        // null then.
        bufferFull = false;
        if (callback != null)
            callback.onEvent(null);
        else
            tempSet.add(sink.getValue());
    }

}
