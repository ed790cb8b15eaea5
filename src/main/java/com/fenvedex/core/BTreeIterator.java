/*
 * Closable iterator over B-tree entries, where hasMore reports whether another entry is available.
 */
package com.fenvedex.core;

public interface BTreeIterator extends Disposable {

	boolean hasMore();

	@Override
	void close();
}
