package com.fenvedex.core;

/**
 * A cursor of a query plan: reset positions it before its first row, each advance binds the next
 * row to the registers of the query and returns false after the last row, and close releases
 * what it holds. A closed cursor may be reset and run again.
 */
public interface QueryIterator extends Disposable {

    void reset();

    boolean advance();

    @Override
    void close();
}
