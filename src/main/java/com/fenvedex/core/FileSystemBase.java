package com.fenvedex.core;

import java.io.File;

/**
 * The operations of a file system that a file browser works with: its roots, the details of a
 * file, and copy, move, delete and rename. RemoteFileSystem does them on a server's files.
 */
public abstract class FileSystemBase {

	/** The path of the root of the file system. */
	public abstract String getRootPath();

	/**
	 * The roots of the file system, each given as a File.
	 */
	public abstract File[] listRoots();

	/** Whether the files are on another host. */
	public abstract boolean isRemote();

	/** Returns the file with its size and modification time. */
	public abstract File getFileInfo(File file);

	/** Returns the file with the total size and the latest time of everything under it. */
	public abstract File getFileStats(File file);

	/**
	 * Copies each of the files into the folder destDir.
	 */
	public abstract void copy(File[] files, File destDir);

	/**
	 * Moves each of the files into the folder destDir.
	 */
	public abstract void move(File[] files, File destDir);

	/**
	 * Deletes the given files.
	 */
	public abstract void delete(File... files);

	/** Renames a file in its folder and returns the file under its new name. */
	public abstract File rename(File file, String name);
}
