package com.fenvedex.core;

import java.io.IOException;

/**
 * A server tool (see Tool) running on its own thread for a client: run() runs the tool and keeps
 * how it ended (getStatus). The subclass (FileTransferTask) reports the progress and sends the
 * files of the tool to the client.
 */
public abstract class ToolTask implements Runnable {

	/** Status: not started. */
	public static final int NEW = 0;
	/** Status: running. */
	public static final int RUNNING = 1;
	/** Status: completed. */
	public static final int DONE = 2;
	/** Status: cancelled. */
	public static final int CANCELLED = 3;
	/** Status: failed (see getErrorMessage). */
	public static final int FAILED = -1;

	Tool tool;

	/** The parameters of the tool, by name (string values). */
	ObjectHashMap params;

	/** The storage of the file of the task. */
	StorageEngine engine;

	/**
	 * Volatile because run() sets the status on the tool's thread while getStatus() is read from
	 * other threads.
	 */
	volatile int status = NEW;

	/**
	 * Set by cancel() from another thread. Volatile so that the tool's next reportProgress() sees
	 * it.
	 */
	volatile boolean cancelled;

	Throwable error;

	/**
	 * Sets the tool to run (by its name) with its parameters, on the file of the task in the
	 * storage engine; an unknown name is an error.
	 */
	public void setTool(String name, ObjectHashMap params, StorageEngine engine) {
		this.tool = Tool.forName(name);
		this.params = params;
		this.engine = engine;
		// The back link lets Tool.reportProgress() read the cancellation of this task.
		tool.task = this;
	}

	/**
	 * Runs the tool; a tool that sees the cancellation (Tool.reportProgress) ends as cancelled.
	 */
	@Override
	public void run() {
		status = RUNNING;
		try {
			tool.execute();
			// A tool that ends normally after a cancel still counts as cancelled.
			status = cancelled ? CANCELLED : DONE;
		} catch (Throwable t) {
			// Once the task is cancelled, any throwable means CANCELLED, the SERVER_STOP error
			// included, and error stays null.
			if (cancelled) {
				status = CANCELLED;
			} else {
				error = t;
				status = FAILED;
			}
		}
	}

	/**
	 * Asks the tool to stop at its next progress report.
	 */
	public void cancel() {
		cancelled = true;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public int getStatus() {
		return status;
	}

	/** The error of a failed task, or null. */
	public Throwable getError() {
		return error;
	}

	public String getErrorMessage() {
		// String.valueOf gives "null" for an error without a message, so a failed task never
		// yields null here.
		return (error != null) ? String.valueOf(error.getMessage()) : null;
	}

	/** The value of a parameter, or null. */
	public String getParameter(String name) {
		// Values must be strings; another type fails the cast.
		return (params != null) ? (String) params.get(name) : null;
	}

	/** The database file of the task. */
	public abstract FilePath getFile();

	public abstract void report(String message);

	public abstract void reportLine(String message);

	/**
	 * Sends a file to the client, into the client folder given for the parameter destinationPath,
	 * under the name folderName.
	 */
	public abstract void transferFile(Tool tool, String destinationPath, String folderName, FilePath file)
			throws IOException;
}
