package com.fenvedex.spi;

/**
 * Marks the classes that the database generates at run time for stored types whose classes are
 * not available.
 */
public interface Synthetic {
}
