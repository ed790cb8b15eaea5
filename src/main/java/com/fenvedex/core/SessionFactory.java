package com.fenvedex.core;

/**
 * Opens and closes storage sessions.
 */
public interface SessionFactory
{
	/**
	 * Opens a session for the referenced storage.
	 */
	public StorageEngine openSession(String path, String id, boolean exclusive, boolean privileged);

	/**
	 * Closes the specified session.
	 */
	public void closeSession(StorageEngine store);
	
	/**
	 * Shuts down this factory.
	 */
	public void shutdown();
}
