package com.fenvedex.core;

import jakarta.persistence.CacheRetrieveMode;
import jakarta.persistence.CacheStoreMode;

import java.util.HashMap;

/**
 * The settings of one object manager session: the configuration, the lock timeout, the
 * nontransactional and cache options, the error handler and the session properties. The
 * transaction checks and the lock release belong to the subclass that holds the transaction.
 */
public abstract class BaseSession {

	/** The configuration of the session (shared with its type manager). */
	protected final Config settings;

	/** The default lock timeout in milliseconds, used when a request gives a negative one. */
	protected int lockTimeout;

	/** Whether entities may be read with no active transaction. */
	protected boolean nontransactionalRead;

	/** Whether managed entities may be modified with no active transaction. */
	protected boolean nontransactionalWrite;

	/** Whether a snapshot of each entity is kept when it is loaded or modified. */
	protected boolean restoreValues;

	/** Whether queries ignore the changes that are not flushed yet. */
	protected boolean ignoreCache;

	/** The shared cache modes of the requests that do not set their own. */
	protected CacheRetrieveMode cacheRetrieveMode = CacheRetrieveMode.USE;

	/**
	 * Both cache modes default to USE for every request that sets none of its own.
	 */
	protected CacheStoreMode cacheStoreMode = CacheStoreMode.USE;

	/** Turns the errors of the engine into the exception types of the API in use. */
	protected ErrorHandler errorHandler;

	/** The session properties, as set by the API or by its factory (also applied to queries as hints). */
	public final HashMap<String, Object> properties = new HashMap<String, Object>();

	protected BaseSession(Config settings) {
		// The configuration is kept as given, and getConfig returns that same object.
		this.settings = settings;
	}

	public final Config getConfig() {
		return settings;
	}

	public final boolean getNontransactionalRead() {
		return nontransactionalRead;
	}

	public final boolean getNontransactionalWrite() {
		return nontransactionalWrite;
	}

	public final boolean getRestoreValues() {
		return restoreValues;
	}

	public final boolean getIgnoreCache() {
		return ignoreCache;
	}

	/**
	 * Only ignoreCache has a setter here; the other options are set through their protected
	 * fields.
	 */
	public final void setIgnoreCache(boolean ignoreCache) {
		this.ignoreCache = ignoreCache;
	}

	/**
	 * Throws if a transaction is active (op names the refused operation).
	 */
	protected abstract void checkInactive(String op);

	/**
	 * Releases the entity locks that the session holds.
	 */
	public abstract void releaseLocks();

	/**
	 * Returns the exception to throw for an error of an operation of this session (through the
	 * error handler of the API in use).
	 */
	public abstract RuntimeException onDbError(RuntimeException ex);
}
