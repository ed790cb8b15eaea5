package com.fenvedex.core;

/**
 * A cursor over a storage table (StorageEngine.getTableCursor). No caller reads it yet.
 */
public interface TableCursor {
}
