package com.fenvedex.core;

/**
 * This interface offers only reset and hasNext. Element access is left to implementations.
 */
public interface QueryIterator extends Disposable {

    void reset();

    boolean hasNext();

    @Override
    void flush();
}
