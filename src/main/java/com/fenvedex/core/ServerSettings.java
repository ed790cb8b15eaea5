package com.fenvedex.core;

/**
 * The settings of a storage that reaches a database server: the configuration, the servers to
 * connect to (the first that answers is used), and the object manager that owns the storage while
 * it is in use, whose error handler turns the errors the server reports into the exceptions of
 * the API in use.
 */
public abstract class ServerSettings {

	/**
	 * Turns an error of an operation into the exception that the owner's API throws.
	 */
	public interface ErrorHandler {
		/**
		 * Returns the exception to throw rather than throwing it, so the caller decides where it
		 * is thrown.
		 */
		RuntimeException onDbError(RuntimeException ex);
	}

	protected final Config config;

	/** The servers, in the order they are tried. */
	final ConnectionInfo[] servers;

	/** The object manager that uses the storage now (null: none, e.g. a pooled storage). */
	protected ErrorHandler owner;

	protected ServerSettings(Config config, ConnectionInfo... servers) {
		this.config = config;
		// The array is kept as given. Its order is the order in which the servers are tried.
		this.servers = servers;
	}

	public final Config getConfig() {
		return config;
	}

	/**
	 * Binds the storage to the object manager that uses it, or unbinds it (null) when the
	 * manager releases it.
	 */
	public final void setOwner(ErrorHandler owner) {
		// The owner is replaced without a lock. A later error is translated by whichever owner is
		// set at that time.
		this.owner = owner;
	}

	public final ErrorHandler getOwner() {
		return owner;
	}
}
