package com.fenvedex.core;

import java.io.File;
import java.util.ArrayList;

/**
 * A file or folder of a server as RemoteFileSystem lists it: its server path, the size and
 * modification time the server reported (size -1: a folder), and the nodes listed under it.
 */
public final class RemoteFile extends File {

	/**
	 * A negative size marks a folder: length() then reports 0 and isDirectory() true.
	 */
	final long size;
	final long date;

	/** The folder node this one is listed under, or null. */
	RemoteFile parentNode;

	/** The nodes listed under this one. */
	final ArrayList<RemoteFile> children = new ArrayList<>();

	public RemoteFile(final String path, final long size, final long date) {
		super(path);
		this.size = size;
		this.date = date;
	}

	/**
	 * The node of a file after a rename: the same folder, the new name.
	 */
	public RemoteFile(final RemoteFile file, final String name) {
		// Only the name changes; the folder comes from the old node's path. The new node starts
		// with no parentNode and no children.
		super(file.getParentFile(), name);
		this.size = file.size;
		this.date = file.date;
	}

	public RemoteFile getParentNode() {
		return parentNode;
	}

	public void addChild(final RemoteFile child) {
		// Sets the back link so that getParentNode answers for the child.
		child.parentNode = this;
		children.add(child);
	}

	public void removeChild(final RemoteFile child) {
		// The link is cleared only if the child was listed here, so a node listed under another
		// folder keeps its parent.
		if (children.remove(child)) {
			child.parentNode = null;
		}
	}

	public void clearChildren() {
		for (final RemoteFile child : children) {
			child.parentNode = null;
		}
		children.clear();
	}

	/**
	 * Puts the nodes under this one in name order again (after a change of the list).
	 */
	public void refresh() {
		// Uses String order, which is case-sensitive: "B" sorts before "a".
		children.sort((a, b) -> a.getName().compareTo(b.getName()));
	}

	@Override
	public long length() {
		return size < 0 ? 0L : size;
	}

	@Override
	public long lastModified() {
		return date;
	}

	@Override
	public boolean isDirectory() {
		return size < 0;
	}

	/** The names of the nodes listed under a folder (null for a file). */
	@Override
	public String[] list() {
		return isDirectory() ? children.stream().map(File::getName).toArray(String[]::new) : null;
	}

	/** The nodes listed under a folder (null for a file). */
	@Override
	public RemoteFile[] listFiles() {
		return isDirectory() ? children.toArray(new RemoteFile[0]) : null;
	}
}
