/*
 * Collects reported index results into an in-memory buffer, so they can be sent as a block through
 * writeTo. The session, transaction, index id and level are fixed at construction; getTypeCode
 * returns the index id and getContextId returns the level. acceptValue appends one record while
 * holding the instance lock and counts it. writeTo emits the count as a var-int followed by the
 * raw buffer.
 */
package com.fenvedex.core;

public final class RecordingIterator extends WriteContext {

    // ----------------------------------------------------------------------------------------------------
    //          Fields
    // ----------------------------------------------------------------------------------------------------

    final SessionId sessionId;
    final long transactionId;
    final int indexId;
    final int level;

    /**
     * Counts every record, marker records included.
     */
    int count;
    /**
     * Holds the records back to back, with no length prefix in front of the buffer.
     */
    ExtByteWriter buffer = new ExtByteWriter(128);

    // ----------------------------------------------------------------------------------------------------
    //          Constructor
    // ----------------------------------------------------------------------------------------------------

    public RecordingIterator(SessionId sessionId, long transactionId, int indexId, int level) {

        this.sessionId = sessionId;
        this.transactionId = transactionId;
        this.indexId = indexId;
        this.level = level;
    }

    // ----------------------------------------------------------------------------------------------------
    //          Implementation of "ManagedIterator"
    // ----------------------------------------------------------------------------------------------------

    @Override
    public long getTransactionId() { return transactionId; }

    public boolean isNew() { return true; }

    // ----------------------------------------------------------------------------------------------------
    //          Interface "IndexCondition"
    // ----------------------------------------------------------------------------------------------------

    @Override
    public int getTypeCode() { return indexId; }

    @Override
    public SessionId getSessionId() { return sessionId; }

    @Override
    public int getContextId() { return level; }

    @Override
    public ByteReader createReader() { return new ByteReader(); }

    @Override
    public synchronized void acceptValue(int paxId, Value baseValue, ByteReader br) {

        // The count goes up before the marker check, so markers are included in the count.
        count++;

        // Integer.MIN_VALUE as paxId is written alone. No base value or length follows it, so a
        // reader must check paxId before reading any further.
        if (paxId == 0x80000000) {
            // write only the marker
            buffer.writeInt(0x80000000);
            return;
        }

        buffer.writeInt(paxId);
        baseValue.writeTo(buffer);

        // Record layout: paxId, base value, int length, then that many bytes copied from br (the
        // data of the entry, up to its end).
        int len = br.remaining();
        buffer.writeInt(len);
        br.copyTo(len, buffer);
    }

    // ----------------------------------------------------------------------------------------------------
    //          Methods
    // ----------------------------------------------------------------------------------------------------

    public void writeTo(ByteWriter bw) {

        // A reader reads the count first and then parses that many records, using the record
        // layout to find where each one ends.
        bw.writeVarInt(count);
        bw.write(buffer.getBuffer(), 0, buffer.getLength());
    }
}
