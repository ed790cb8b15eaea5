package com.fenvedex.core;

/**
 * Base of a file or directory that can be read, written, copied, moved and deleted.
 * FilePath is the local implementation.
 */
public abstract class BaseFile implements FileEntry {

	public abstract String getPath();

	public abstract String getCanonicalPath();

	public abstract String getName();

	/** Returns the name without its extension. */
	public abstract String getDotExtension();

	public abstract boolean isDatabase();

	public abstract boolean exists();

	public abstract long length();

	public abstract long lastModified();

	public abstract BaseFile getParent();

	public abstract boolean isFile();

	public abstract boolean isDirectory();

	public abstract BaseFile[] listFiles();

	public abstract BaseFile child(String sub);

	public abstract boolean mkdirs();

	/** Copies a file or a directory tree; progress is reported to clock if not null. */
	public abstract void copyTo(BaseFile target, boolean overwrite, ClockRef clock);

	public abstract void copyContent(FilePath target, boolean overwrite, ClockRef clock, long sleep);

	public abstract void backup(Config cfg, FilePath target);

	public abstract boolean moveTo(BaseFile target, boolean overwrite);

	public abstract boolean delete();

	public abstract void close();

	public abstract void write(byte[] bytes, long filePos, int count);

	public abstract void setLength(long newLength, boolean fill);

	public abstract void sync();

	public abstract void read(byte[] bytes, long filePos, int count);

}
