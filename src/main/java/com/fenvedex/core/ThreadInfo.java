package com.fenvedex.core;

/**
 * A command that a storage runs in the background for a query of the form "&lt;prefix&gt; name"
 * (StorageEngine.getTable): its callbacks, its log and its failure, and a way to stop it.
 */
public interface ThreadInfo {

	/** The callback run when the command reports progress. */
	void setOnUpdate(Runnable onUpdate);

	/** The callback run when the command ends. */
	void setOnFinish(Runnable onFinish);

	/** The log the command has written so far. */
	Object getLog();

	/** The exception that ended the command, or null. */
	Throwable getException();

	/** Stops the command. */
	void stop();
}
