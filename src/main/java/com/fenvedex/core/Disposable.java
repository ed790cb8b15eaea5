package com.fenvedex.core;

/**
 * Something that holds resources (buffers, pages, temporary tables, register values) until it
 * is closed.
 */
public interface Disposable {

	/**
	 * Releases what is held; calling it again does nothing more.
	 */
	void close();
}
