/*
 * Contract for running queries, recording per-type modifications and clearing caches.
 */
package com.fenvedex.core;

public interface QueryManager  {

    void clearCaches();

    void markModified(final long sequenceNumber, final int type);

    Object executeQuery(final QueryRequest request, final Object context);

    void reset();

}
