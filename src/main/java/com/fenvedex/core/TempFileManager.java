package com.fenvedex.core;

import java.lang.ref.WeakReference;
import java.util.Random;

/**
 * Temporary file manager.
 * <p><tt>createTempFile()</tt> creates new temp file objects.
 * A new temporary directory is created for each <tt>TempFileManager</tt> instance.
 * In addition, the manager performs a cleanup of any stale temp folders (folders
 * whose lock-file can be locked) of previous sessions.
 * <p>
 * Lock-files of temp files whose <tt>LeasedFile</tt> was garbage collected
 * are released and deleted periodically.
 */
public final class TempFileManager {

	final FilePath tempDir;

	final FilePath lockFile;

	long counter; // temp-files counter

	long nextCleanup; // timestamp of the next stale cleanup
	
	TempFileRef refHead; // current leased files

	static final boolean noClean = Boolean.getBoolean("objectdb.temp.no-temp-file-clean");
	
	/**
	 * Create a new <tt>TempFileManager</tt>. Purge stale temporary files if any.
	 * 
	 * @param config
	 */
	public TempFileManager(Config config) {
		String tmpStr = config.tempDir;
		new FilePath(tmpStr).mkdirs();

		// release and delete existing unused temporary folders
		if(!noClean) {
			try {
				for(FilePath subf : new FilePath(tmpStr).listPaths()) {
					try{ 
						if(subf.isDirectory() && subf.getName().startsWith("objectdb_")) {
							FilePath lock = lockFileOf(subf);
							// Exclusive access succeeds only when no live manager holds this lock.
							// Otherwise the error is swallowed below and the folder is left alone.
							lock.prepare(4, true);
							lock.close();
							// If the lock file cannot be removed, the folder is kept.
							if(!lock.delete() && lock.exists()) {
								continue;
							}
							subf.delete();
						}
					} catch(Throwable ignore) {}
				}
				// The next purge of collected temp files is due in two minutes (120000 ms). With
				// noClean set this stays 0, so the first createTempFile purges at once.
				nextCleanup = System.currentTimeMillis() + 120000L;
			} catch(Throwable e) {  // non-fatal error
				config.getLogger().log(e);
			}
		}
		
		// create temp folder
		tempDir = new FilePath(tmpStr, "objectdb_" + 
				( new Random().nextLong() & 0x7fffffffffffffffL));
		lockFile = lockFileOf(tempDir);

		// create and lock the temp dir
		for(int attempts = 0; attempts < 50; attempts++) {
			try {
				tempDir.mkdirs();
				// Holding this lock exclusively keeps other managers' stale cleanup from deleting
				// the folder. While the lock is busy it retries up to 50 times, 20 ms apart, about
				// one second in all; other errors propagate.
				lockFile.prepare(2, true);
				break;
			} catch(UserException e) {
				if(Messages.FILE_LOCKED.matches(e)) {
					SystemInfo.sleep(20);
				} else {
					throw e;
				}
			}
		}
	}
	
	
	FilePath lockFileOf(FilePath file) {
		return file.childPath("lock.lck");
	}

	
	/**
	 * Create a new temp file in the temp directory.
	 */
	public FilePath createTempFile(String prefix, String suffix) {
		
		synchronized(this) {
			// remove stale temp files
			if(System.currentTimeMillis() >= nextCleanup) {
				purgeStale();
				nextCleanup = System.currentTimeMillis() + 120000L;
			}

			if(suffix == null) suffix = ".tmp";
			if(prefix == null) prefix = "odb_";

			// The counter keeps file names unique within this folder.
			LeasedFile lsf = new LeasedFile(tempDir.getPath(), prefix + counter++ + suffix);

			TempFileRef ref = new TempFileRef(lsf);
			// The list holds the refs strongly while each LeasedFile is only weakly held, so the
			// file objects can still be collected.
			ref.next = refHead;
			refHead = ref;
			lsf.owner = ref;
			ref.lockFile.prepare(1).close();

			return lsf;
		}
	}

	
	static final boolean noPurge = Boolean.getBoolean("objectdb.temp.no-temp-file-purge");
	
	void purgeStale() {
		if(noPurge) return;
		
		TempFileRef re = refHead; // list of TempFileRef
		TempFileRef pre = null;
		
		while(re != null) {
			// The referent was collected, so its lock file is released and deleted and the node is
			// unlinked; pre stays on the last kept node.
			if(re.get() == null) { // remove from list
				re.release();
				re = re.next;
				if(pre == null) {
					refHead = re;
				} else {
					pre.next = re;
				}
			} else {
				pre = re;
				re = re.next;
			}
		}
	}
	

	/**
	 * Each LeasedFile holds a reference to its TempFileRef.
	 * The <tt>TempFileRef</tt> lock-file is released and deleted
	 * once its paired LeasedFile was garbage collected. 
	 */
	static final class LeasedFile extends FilePath {
		TempFileRef  owner;
		
		LeasedFile(String dir, String name) {
			super(dir, name);
		}
		
		@Override
		public FilePath prepare(int accessMode, boolean exclusiveAccess) {
			super.prepare(accessMode, exclusiveAccess);
			
			return this;
		}
		
		@Override
		public void close() {
			super.close();
		}
	}
	

	static final class TempFileRef extends WeakReference<LeasedFile> {
		
		final FilePath lockFile = new FilePath();
		TempFileRef next;
		
		TempFileRef(LeasedFile lsf) {
			super(lsf);
			// The ref keeps its own copy of the path so the lock file can still be released after
			// the LeasedFile is gone.
			lockFile.path = lsf.path;
		}
		
		public void release() {
			lockFile.close();
			lockFile.delete();
		}
	}
	
}
