package com.fenvedex.core;

/**
 * A cache of entries that a root update task attaches on demand (its primary and its secondary
 * cache). No caller reads or writes entries through it yet, so it has no operations.
 */
public final class EntryCache {
}
