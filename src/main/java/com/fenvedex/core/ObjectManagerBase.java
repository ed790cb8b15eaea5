package com.fenvedex.core;

import jakarta.persistence.spi.PersistenceUnitTransactionType;

import java.util.HashMap;
import java.util.Map;

/**
 * Settings shared by the object manager factories: the configuration, the unit properties, the
 * error handler and the JDO factory options that new object managers start with. A subclass
 * decides when the options may still be changed (checkOpen).
 */
public abstract class ObjectManagerBase {

	/** The configuration; a subclass may load it after construction. */
	protected Config config;

	/** The properties of the unit or factory, as given and as set by the factory itself. */
	protected final Map<String, Object> properties = new HashMap<String, Object>();

	/** Turns engine errors into the exceptions of the API in use (none: passed unchanged). */
	protected ErrorHandler errorHandler;

	/** The context object given to error handlers: this factory. */
	protected final Object message = this;

	/** Lock timeout in milliseconds (jakarta.persistence.lock.timeout); 0: not set. */
	protected int lockTimeout;

	/** JTA or RESOURCE_LOCAL. */
	protected PersistenceUnitTransactionType transactionType = PersistenceUnitTransactionType.RESOURCE_LOCAL;

	/** Whether the factory shows itself to the explorer hooks. */
	protected boolean explorerEnabled;

	// JDO factory options, copied to each new object manager:
	protected boolean readOnly;
	protected boolean ignoreCache;
	protected boolean optimistic;
	protected boolean retainValues;
	protected boolean restoreValues;
	protected boolean nontransactionalRead;
	protected boolean nontransactionalWrite;
	protected boolean detachAllOnCommit;
	/**
	 * Unlike the other options, copyOnAttach starts as true.
	 */
	protected boolean copyOnAttach = true;
	protected String transactionIsolationLevel;

	protected ObjectManagerBase(Config config) {
		this.config = config;
	}

	public Config getConfig() {
		return config;
	}

	/**
	 * Fails if the options can no longer be changed.
	 */
	protected abstract void checkOpen();

	/**
	 * Returns the exception to throw for an error of an operation of this factory.
	 */
	public RuntimeException onDbError(RuntimeException ex) {
		// Without a handler the engine exception comes back unchanged, and the caller throws it.
		return errorHandler != null ? errorHandler.wrap(ex) : ex;
	}

	/**
	 * Each setter calls checkOpen before writing its field, so a rejected call leaves the option
	 * unchanged. The lock orders the setters of one factory.
	 */
	public final synchronized void setReadOnly(boolean readOnly) {
		checkOpen();
		this.readOnly = readOnly;
	}

	public final synchronized void setIgnoreCache(boolean ignoreCache) {
		checkOpen();
		this.ignoreCache = ignoreCache;
	}

	public final synchronized void setTransactionIsolationLevel(String level) {
		checkOpen();
		this.transactionIsolationLevel = level;
	}

	public final synchronized void setOptimistic(boolean optimistic) {
		checkOpen();
		this.optimistic = optimistic;
	}

	public final synchronized void setRetainValues(boolean retainValues) {
		checkOpen();
		this.retainValues = retainValues;
	}

	public final synchronized void setRestoreValues(boolean restoreValues) {
		checkOpen();
		this.restoreValues = restoreValues;
	}

	public final synchronized void setNontransactionalRead(boolean nontransactionalRead) {
		checkOpen();
		this.nontransactionalRead = nontransactionalRead;
	}

	public final synchronized void setNontransactionalWrite(boolean nontransactionalWrite) {
		checkOpen();
		this.nontransactionalWrite = nontransactionalWrite;
	}

	public final synchronized void setDetachAllOnCommit(boolean detachAllOnCommit) {
		checkOpen();
		this.detachAllOnCommit = detachAllOnCommit;
	}

	public final synchronized void setCopyOnAttach(boolean copyOnAttach) {
		checkOpen();
		this.copyOnAttach = copyOnAttach;
	}
}
