package com.fenvedex.core;

/**
 * The storage of a database file that this process opens itself. Its sessions share one open
 * MetamodelStore, which is the StorageEngine they use; the file stays open until shutdown.
 */
public final class EmbeddedStorage implements SessionFactory {

	final Config config;
	final QueryManagerFactory queryManagers;
	final String path;
	/** The options of the connection URL; none is read here. */
	final String options;

	/** The open file, or null before the first session and after shutdown. */
	MetamodelStore store;

	EmbeddedStorage(Config config, QueryManagerFactory queryManagers, String path, String options) {
		this.config = config;
		this.queryManagers = queryManagers;
		this.path = path;
		this.options = options;
	}

	/**
	 * Returns the storage of the database file at the path (full path); the file is opened by
	 * the first session.
	 */
	public static EmbeddedStorage create(Config config, QueryManagerFactory queryManagers,
			String path, String options) {
		return new EmbeddedStorage(config, queryManagers, path, options);
	}

	/**
	 * Opens the file if it is not open yet: an existing file, or, when allowed, a new one. The
	 * user name and password are not checked: a process that can open the file can read it.
	 */
	public synchronized StorageEngine openSession(String user, String password, boolean allowCreate,
			boolean privileged) {
		// Synchronized with shutdown, so two sessions can never open the file twice at once.
		if (store == null) {
			MetamodelStore opened = new MetamodelStore(config, path, allowCreate ? 4 : 3);
			try {
				opened.load(false);
				opened.setQueryManagerFactory(queryManagers);
				opened.start();
			} catch (RuntimeException e) {
				opened.close();
				throw e;
			}
			// Set only after a full start, so no session is given a store that failed to start.
			store = opened;
		}
		// Every session gets the same store instance.
		return store;
	}

	/**
	 * Ends a session. The sessions share the open file, so it stays open for the others (and
	 * for the next session) until shutdown.
	 */
	public void closeSession(StorageEngine engine) {
	}

	/**
	 * Closes the file.
	 */
	public synchronized void shutdown() {
		if (store != null) {
			MetamodelStore closing = store;
			// Cleared before close, so store is null even if close throws, and the next session
			// opens the file afresh.
			store = null;
			closing.close();
		}
	}
}
