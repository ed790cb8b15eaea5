package com.fenvedex.core;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * A file in the local file system.
 */
public class FilePath extends BaseFile implements ClockRef {

	public static final String SEPARATOR = File.separator;
    public static final String PATH_SEPARATOR = File.pathSeparator;

	public static final FilePath[] EMPTY = new FilePath[0];
	
	String path; // the file's path
	RandomAccessFile file;

	//==================================================================================
	// FilePath
	//==================================================================================

	/**
	 * Creates a FilePath representing an existing file or a file that should be created. 
	 * @param path A full or a relative path (to the system's current folder).
	 */
	public FilePath(String path) {
		this.path = SystemInfo.resolvePath(path);
	}

	/**
     * Creates a FilePath for a file within a given folder.
     * @param parent The parent folder path.
     * @param sub The sub-file name.
     */
	public FilePath(String parent, String sub) {
		parent = SystemInfo.resolvePath(parent);
		File file = new File(parent, sub);
		path = file.getAbsolutePath();
	}

	/**
	 * Creates a FilePath from a URL.
	 * @param url The file's URL.
	 */
	public FilePath(URL url) {
		try {
			URI uri = url.toURI();
			path = uri.getPath(); 
		} catch (URISyntaxException e) {
			throw new InternalException();
		}
	}
	
	FilePath() {
		// Intentionally empty.
	}

	//==================================================================================
	// BaseFile implementation
	//==================================================================================
	
	@Override
	public final String getPath() {
		return path;
	}

	@Override
	public final String getCanonicalPath() {
		try {
			File file = new File(path);
			return file.getCanonicalPath();
		} catch (IOException e) {
			return getPath();
		}
	}

	@Override
	public final String getName() {
		File file = new File(path);
		return file.getName();
	}
	
	@Override
	public final String getDotExtension() {
		return dotExtensionOf(getName());
	}

	public final String getExtension() {
		// The search runs over the name only, so a dot in a parent folder is ignored.
		String name = getName();
		
		int pos = name.lastIndexOf('.');
		if (pos < 0)
	        return ""; // return an empty extension

		return StringUtil.substringFrom(name, pos + 1);
	}

	@Override
	public final boolean isDatabase() {
		return isDatabaseName(path);
    }

    public final URL toUrl() {
        try {
            return new File(getPath()).toURI().toURL();
        } catch (MalformedURLException e) {
            throw new InternalException(e);
        }
    }
	
	@Override
	public final boolean exists() {
		return new File(path).exists();
	}

	@Override
	public final long length() {
		return new File(path).length();
	}

	@Override
	public final long lastModified() {
		return new File(path).lastModified();
	}
		
	// Returns the parent folder of the canonical path
	@Override
	public final FilePath getParent() {
		File file = new File(getCanonicalPath()); 
		File parent = file.getParentFile();
		if (parent == null)
			return null;
		
		return new FilePath(parent.getPath());
	}

    @Override
    public boolean isFile() {
		return new File(path).isFile();
	}

	@Override
	public final boolean isDirectory() {
		return new File(path).isDirectory();
	}

	// Returns an empty array if the path is not a folder or an error occurs.
    @Override
    public final BaseFile[] listFiles() {
		return listPaths();
	}

    // Returns an empty array if the path is not a folder or an error occurs.
    public final FilePath[] listPaths() {
		String[] list = new File(path).list();
		if (list == null)
			return new FilePath[0];

		FilePath[] files = new FilePath[list.length];
		for (int i = list.length; i-- > 0; )
			files[i] = childPath(list[i]);

		return files;
	}
	
	@Override
	public final BaseFile child(String sub) {
	    return childPath(sub);
	}
	
	public final FilePath childPath(String sub) {
		return new FilePath(path, sub);
	}

	/**
	 * Create all parent sub-folders for this file.
	 * If the file is a sub-folder itself, it will also be created.
	 */
    @Override
    public final boolean mkdirs() {
        return new File(path).mkdirs();
    }

	//==================================================================================
	// Copy file or folder
	//==================================================================================

	@Override
	public final void copyTo(BaseFile trgArg, boolean overwrite, ClockRef clock) {
		if (isDirectory()) {
			if (trgArg.exists() && trgArg.isFile() ||
			    !trgArg.isDirectory() && trgArg.mkdirs() == false) {
				throw Messages.DIRECTORY_CREATE_FAILED.create(trgArg.getPath());
			}
			
			BaseFile[] files = listFiles();
            for (int j = files.length; j-- > 0; ) {
                FilePath src = (FilePath) files[j];
                BaseFile trg = trgArg.child(src.getName());
                src.copyTo(trg, overwrite, clock);
            }
		} else {
			copyFile((FilePath) trgArg, overwrite, clock);
		}
	}

    void copyFile(FilePath trgArg, boolean overwrite, ClockRef clock) {
        try {
			// Mode 3 requires the source to exist, so a missing source fails here rather than
			// producing an empty copy.
			prepare(3);
			copyContent(trgArg, overwrite, clock, 0);
        } finally {
	        if (isOpen())
	           	close();
        }
    }
    
    @Override
    public final void copyContent(FilePath trgArg, boolean overwrite, ClockRef clock, long sleep) {
    	final long PER_BLOCK = 20;
    	final long BLOCK_SIZE = PER_BLOCK * 1048576L;

    	// The sleep argument is in milliseconds per MB; with sleep 5 the copy pauses 100 ms after
    	// each 20 MB block.
    	final long SLEEP_PER_BLOCK = PER_BLOCK * sleep;
    	
		if (trgArg.isDirectory())
			trgArg = (FilePath) trgArg.child(getName());
        // Without overwrite, an existing target is left untouched and a numbered sibling path is
        // written instead.
        if (!overwrite)
        	trgArg = trgArg.uniquePath();
    	
    	try {
    		final int CHUNK_SIZE = 65536;

    		byte[] buf = new byte[CHUNK_SIZE];
        
    		// Mode 2 truncates an existing target to zero length, so a longer old file leaves no
    		// stale tail.
    		trgArg.prepare(2);

    		long fileLength = length();
    		long filePos = 0;
    		long perBlock = 0;

    		while (filePos < fileLength) {
    			int length = (int) Math.min(CHUNK_SIZE, fileLength - filePos);
    			read(buf, filePos, length);
    			// Each chunk is written at the same offset it was read from, so the target ends up
    			// byte-for-byte aligned with the source.
    			trgArg.write(buf, filePos, length);
    			filePos += length;

    			// A block is 20 MB (20 * 1048576 bytes), so the sleep and progress dot happen once
    			// per 20 MB crossed, e.g. filePos 41943040 gives block 2.
    			long block = filePos / BLOCK_SIZE;
    			if (block > perBlock) {

    				if (SLEEP_PER_BLOCK > 0) {
						try {
	            			Thread.sleep(SLEEP_PER_BLOCK);
	            		} catch (InterruptedException e) {}
    				}

    				if (clock != null) {
						clock.onEvent(".");
						// Every 50 blocks (1000 MB) the dots are followed by the running byte
						// count and a line break.
						if (block % 50 == 0)
							clock.onEvent(" " + StringUtil.formatNumber(filePos) + StringUtil.NEWLINE);
    				}
					perBlock = block;
    			}
    		}
    		
    		if (clock != null) {
    			clock.onEvent(" " + StringUtil.formatNumber(fileLength) + " copied." + StringUtil.NEWLINE);
    		}
    		
    	} finally {
    		if (trgArg.isOpen())
    			trgArg.close();
    	}
    }

	/**
	 * Copies this database file to a target path.
	 * An open file is closed for the copy and reopened afterwards.
	 */
	@Override
	public final void backup(Config cfg, FilePath target) {
		LogChannel log = cfg.getLogger("store.file");
		
		boolean verbose = (length() > 268435456L); // above 256 MB
		
		String m = "Copying database file " + getPath() + " -> " + target.getPath() + "...";
		
		log.info(m);
		if (verbose)
			System.err.println(m);

		FilePath source = this;
		
		// The source is closed during the copy so that its own handle and channel lock do not
		// interfere, and it is reopened with mode 4 afterwards.
		boolean openUponCompletion = source.isOpen();
		if (openUponCompletion)
			source.close();

		// Passing the source as the clock sends progress dots to standard output only for files
		// above 256 MB.
		source.copyTo(target, true, verbose ? source : null);
		
        if (openUponCompletion)
            source.prepare(4);
        
        // A companion file whose name is the target path plus "$" is removed after the copy.
        new FilePath(target.getPath() + "$").delete();

		m = "Copying database file completed.";
		log.info(m);
		if (verbose)
			System.err.println(m);
	}
	
	//==================================================================================
	// Print to standard output
	//==================================================================================
	
	@Override
	public final void onEvent(Object message) {
		StringUtil.print(message);
	}
	
	//==================================================================================
	// Move file or folder to a new location
	//==================================================================================
	
	@Override
	public final boolean moveTo(BaseFile trgArg, boolean overwrite) {
		if (!isDirectory() && trgArg.isDirectory()) {
			trgArg = trgArg.child(getName());
		}
		if (!overwrite)
			trgArg = ((FilePath) trgArg).uniquePath();

        // Rename within the same folder
		BaseFile srcParent = getParent();
		BaseFile trgParent = trgArg.getParent();
		// Parents are compared by path string because getParent builds a new instance on every
		// call, so identity only matches when both are null.
		if (srcParent == trgParent || (srcParent != null && trgParent != null && trgParent.getPath().equals(srcParent.getPath()))) {
			// A failed rename, such as across file systems, falls through to copy and delete.
			if (rename(trgArg.getName()))
				return true;
		}
		
		// Move to a different folder
        if (trgParent != null)
        	trgParent.mkdirs();

        // A directory target keeps the same name here because the child adjustment above applies
        // only to plain files.
        copyTo(trgArg, overwrite, null); // throws an exception if the copy is not successful

        // Successful copy
        if (delete())
            return true;
        
        // Copy successful but original not deleted 
        trgArg.delete();
        return false;
	}
	
	public final boolean rename(String newName) {
		return new File(path).renameTo(new File(new File(getCanonicalPath()).getParentFile(), newName));
	}
	
	//==================================================================================
	// Delete
	//==================================================================================
	
	@Override
	public final boolean delete() {
		boolean success = true;
		if (isDirectory()) {
			BaseFile[] files = listFiles();
            for (int i = files.length; i-- > 0; ) {
                BaseFile file = files[i];
                // The non-short-circuit operator keeps deleting remaining children after one
                // failure.
                success &= file.delete(); // should not be optimized with &&
            }
		}
		
		// The entry itself is attempted even when a child failed; a non-empty directory then
		// simply fails to delete.
		return success & deleteFile(); // should not be optimized with &&
	}
	
	boolean deleteFile() {
		return new File(path).delete();
	}

	//==================================================================================
	// Unique path
	//==================================================================================

	/**
	 * Returns a unique path that does not exist in the file system.
	 * If the current path does not exist it is returned.
	 * If it exists, a number is added to its name (before the extension)
	 * to make it unique.
	 * For example: 
	 *    If the specified path is "id.txt", the names "id_1.txt", "id_2.txt", etc.,
	 *    are tested and the first such name that does not exist is returned.
	 */
	public final FilePath uniquePath() {
		if (!exists())
			return this;

		String newPath = getPath();
		
		// The extension is that of the name, so a dot in a folder name is ignored.
		String ext = getDotExtension();
		newPath = StringUtil.truncate(newPath, newPath.length() - ext.length());

		FilePath file;
		int i = 0;
		do {
			file = new FilePath(newPath + "_" + ++i + ext);
		} while (file.exists());
		
		return file;		
	}

	//==================================================================================
	// Prepare 
	//==================================================================================
	
    public final FilePath openOrRetry(int mode) {
		try {
	        return prepare(mode);
		} catch (Exception e) {
		    // One retry after one second covers a file briefly held by another process; a second
		    // failure propagates.
		    SystemInfo.sleep(1000);
		    return prepare(mode);
		}
	}	
	
	public final FilePath prepare(int mode) {
		return prepare(mode, false);
	}
	
	// Mode 1 requires a new file, 2 empties an existing file,
	// 3 requires an existing file, other modes open or create the file.
	public FilePath prepare(int mode, boolean locked) {
		if (exists()) {
			if (mode == 1)
				throw Messages.FILE_ALREADY_EXISTS.create(getPath());
			
			// Opening an existing file reports FILE_OPEN_FAILED, while a new file reports
			// FILE_CREATE_FAILED in openRw.
			openRwChecked(locked); // throws an exception if the file is not accessible
			
			if (mode == 2) {
				// Truncation happens after opening so that a lock requested by the caller is
				// already held.
				setLength(0, false);
				seek(0);
			}
			
		} else { // file does not exist
			if (mode == 3)
				throw Messages.FILE_NOT_FOUND.create(getPath());
				
			openRw(locked);
		}
		
		return this;
	}
	
	//
	// Open, flush and close
	//
	
	protected FileChannel channel;
	protected FileLock lock;

	public final boolean isOpen() {
		return file != null;
	}

	@Override
	public void close() {
		try {
		    unlockChannel();
			if (file != null) {
				file.close();
				file = null;
			}
		} catch (Exception e) {
			throw new InternalException(e);
		}
	}

	void openRw(boolean locked) {
	    try {
	        file = new RandomAccessFile(new File(path), "rw");
	        channel = file.getChannel();
	        if (locked)
	            lockChannel();
	    } catch (Exception e) {
	    	throw Messages.FILE_CREATE_FAILED.create(e, path);
	    }
	}
	
	void openRwChecked(boolean locked) {
		try {
			file = new RandomAccessFile(new File(path), "rw");
			channel = file.getChannel();
			if (locked)
			    lockChannel();
		} catch (UserException e) {
			throw e;
        } catch (Exception e) {
			throw toUserException(e);
		}
	}

	final UserException toUserException(Exception e) {
		return Messages.FILE_OPEN_FAILED.create(e, path);
	}

	protected void lockChannel() throws IOException {
        FileChannel channel = this.channel;
        
        // Five attempts 20 ms apart give roughly 100 ms for another holder to let go before
        // failing with FILE_LOCKED.
        for (int i = 0; i < 5; i++) {
            lock = channel.tryLock();
            if (lock != null)
                return;
            SystemInfo.sleep(20);
        }
        
        throw Messages.FILE_LOCKED.create(this.path);
    }

    public void unlockChannel() throws IOException {
        if (lock != null)
            lock.release();
        
        lock = null;
    }
    
	//
	// Write to file
	//
	
	@Override
	public final void write(byte[] bytes, long filePos, int count) {
		writeRange(bytes, 0, filePos, count);
	}

	public final void writeRange(byte[] bytes, int off, long filePos, int count) {
		RandomAccessFile file = acquireWrite();
		try {
			file.seek(filePos);
			file.write(bytes, off, count);
		} catch (IOException e) {
			throw Messages.FILE_WRITE_FAILED.create(e, path);
		} finally {
			releaseWrite(file);
		}
	}

	public final void replaceContent(byte[] bytes) {
        try {
            // A separate handle is used, so this writes even while the main file is closed; the
            // content is written from offset 0 and the length trimmed to it.
            RandomAccessFile file = new RandomAccessFile(path, "rw");
            file.write(bytes);
            file.setLength(bytes.length);
            file.close();
            
            if (lock != null)
                lock.release();
            
        } catch (Exception e) {
            throw Messages.FILE_WRITE_FAILED.create(e, path);
        }
	}

    @Override
    public final void setLength(long newLength, boolean fill) {
        long oldLength = length();

        RandomAccessFile file = acquireWrite();
		try {
			file.setLength(newLength);
		} catch (IOException e) {
			throw Messages.FILE_RESIZE_FAILED.create(e, path);
		} finally {
			releaseWrite(file);
		}
		
		// Fill new space with zeros
        if (fill && oldLength < newLength) {
            byte[] zeros = new byte[65536];
            
            while (oldLength < newLength) {
                int length = (int) Math.min(zeros.length, newLength - oldLength);
                write(zeros, oldLength, length);
                oldLength += length;
            }
        }
	}

	@Override
	public final void sync() {
		try {
			// Only data is forced; metadata such as modification time may still lag.
			channel.force(false);
		} catch (Exception e) {
			throw new InternalException(e);
		}
	}

	//
	// Read from file
	//
	
	@Override
	public final void read(byte[] bytes, long filePos, int count) {
		readRange(bytes, 0, filePos, count);
	}

	public final void readRange(byte[] bytes, int off, long filePos, int count) {
		RandomAccessFile file = acquireRead();
		try {
			file.seek(filePos);
			file.readFully(bytes, off, count);
		} catch (IOException e) {
			// The offset, position and count are included to pinpoint short reads, since readFully
			// fails when the file ends before count bytes.
			throw Messages.FILE_READ_FAILED.create(e, path, off + ", " + filePos + ", " + count);
		} finally {
			releaseRead(file);
		}
	}
	
	public final byte[] readAll() {
		RandomAccessFile file = null;
        try {
            file = new RandomAccessFile(path, "rw");
            // The length is cast to int, so this is meant only for files under 2 GB.
            byte[] buf = new byte[(int) length()];
            file.readFully(buf);
            file.close();
            
            return buf;
        } catch (Exception e) {
			throw Messages.FILE_READ_FAILED.create(e, path, "readBinaryContent error");
		}
	}

	//
	// Error helper methods
	//

	@Override
	public final String toString() {
		return "File \"" + path + "\"";
	}

	//
	// Low level access
	//
	
	public final void seek(long filePos) {
		synchronized (this) {
			try {
				seekRaw(filePos);
			} catch (IOException e) {
				throw new InternalException(e);
			}
		}
	}

	void seekRaw(long filePos) throws IOException {
		file.seek(filePos);
	}
	
	//==================================================================================
	// Read/write locking
	//==================================================================================

	// In the base implementation readers and writers share a single lock.
    final ReentrantLock mainLock = new ReentrantLock();

	// Extended in PooledFilePath
    protected RandomAccessFile acquireWrite() {
        return lockMain();
    }
    
    protected void releaseWrite(RandomAccessFile file) {
        unlockMain();
    }

    protected RandomAccessFile acquireRead() {
        return lockMain();
    }
    
    protected void releaseRead(RandomAccessFile file) {
        unlockMain();
    }

    void unlockMain() {
        mainLock.unlock();
    }
	
	/**
	 * The returned handle is the shared one; a null result means the file is not open.
	 */
	RandomAccessFile lockMain() {	    
        mainLock.lock();
        return file;
	}
	
    /**
     * Writers share the main handle under a write lock, while each concurrent reader takes its own
     * read-only handle from a pool, so seeks do not collide.
     */
    public static class PooledFilePath extends FilePath {

        final ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();
        final Lock readLock = rwLock.readLock();
        final Lock writeLock = rwLock.writeLock();
        
        ConcurrentLinkedQueue<RandomAccessFile> readers = new ConcurrentLinkedQueue<RandomAccessFile>();
        
        public PooledFilePath(String path) {
            super(path);
        }
        
        // Locks a zero-length region at the start of the file instead of the whole file
        @Override
        protected void lockChannel() throws IOException {
            FileChannel channel = this.channel;
            
            for (int i = 0; i < 5; i++) {
                // A zero-length region at position 0 is locked exclusively.
                lock = channel.tryLock(0, 0, false);
                if (lock != null)
                    return;
                SystemInfo.sleep(20);
            }
            
            throw Messages.FILE_LOCKED.create(this.path);
        }
        
        @Override
        public void unlockChannel() throws IOException {
            if (lock != null)
                lock.release();
            
            lock = null;
        }
        
        @Override
        protected RandomAccessFile acquireWrite() {
            writeLock.lock();
            return file;
        }
        
        @Override
        protected void releaseWrite(RandomAccessFile file) {
            writeLock.unlock();
        }
        
        @Override
        protected RandomAccessFile acquireRead() {
            readLock.lock();
            
            // Pooled handles are reused; a new read-only handle is opened only when none is free,
            // so the pool grows to the peak number of concurrent readers.
            RandomAccessFile file = readers.poll();
            if (file != null)
                return file;
            
            try {
                return new RandomAccessFile(new File(path), "r");
            } catch (Exception e) {
                readLock.unlock();
                throw Messages.FILE_READ_FAILED.create(e, path, "LocalFile.obtainReadStream error");
            }
        }
        
        @Override
        protected void releaseRead(RandomAccessFile file) {
            // The handle returns to the pool for the next reader.
            readLock.unlock();
            readers.add(file);
        }
        
        @Override
        public void close() {
            // Pooled reader handles are closed first; a reader active during close would return
            // its handle afterwards and keep it open.
            try {
                while (true) {
                    RandomAccessFile file = readers.poll();
                    if (file == null)
                        break;

                    file.close();
                }
            } catch (Exception e) {
                throw new InternalException(e);
            }
            
            super.close();
        }
    }

    //==================================================================================
    // Static
    //==================================================================================

	public static final String dotExtensionOf(String fileName) {
        // The extension with its dot, e.g. "db.odb" gives ".odb" ("" without an extension).
        int pos = fileName.lastIndexOf('.');
        if (pos >= 0)
        	return StringUtil.substringFrom(fileName, pos);
        
        return "";
	}
	
    public static final boolean isDatabaseName(String name) {
        return 
            name.endsWith(".odb") ||
            name.endsWith(".objectdb");
    }

}
