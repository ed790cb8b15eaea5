package com.fenvedex.core;

/**
 * An entry of a file tree: a file or a directory.
 */
public interface FileEntry {

	String getName();

	String getPath();

	boolean exists();

	boolean isDirectory();

	/**
	 * Returns the entries of a directory; an empty array for a file or on error.
	 */
	FileEntry[] listFiles();

	/**
	 * Returns the size of a file in bytes.
	 */
	long length();

}
