package com.fenvedex.core;

/**
 * The base of a service that runs on its own thread (the database server): run() calls
 * runServer() and records how it ended; stop() asks the service to end, which it notices at its
 * next checkpoint().
 */
public abstract class ServiceThread implements Runnable {

	/** The configuration of the service. */
	protected Config settings;

	/** Set by stop(): the service ends at its next checkpoint. */
	protected volatile boolean done;

	/** 0 new, 1 running, 2 failed, 3 stopped. */
	volatile int state;

	volatile Throwable error;

	public abstract void runServer() throws Throwable;

	public abstract String getDisplayName();

	public Config getConfig() {
		return settings;
	}

	@Override
	public void run() {
		setState(1);
		try {
			runServer();
			// Only a service still running is marked stopped, so a failure recorded during
			// runServer is not overwritten.
			if (state == 1) {
				setState(3);
			}
		} catch (Throwable t) {
			// Any Throwable ends the service as failed and is kept for getError.
			setError(t);
		}
	}

	/**
	 * Asks the service to stop.
	 */
	public void stop() {
		done = true;
	}

	/**
	 * Ends the service's work (by throwing SERVER_STOP) if a stop was asked for.
	 */
	public void checkpoint() {
		if (done) {
			throw Messages.SERVER_STOP.create();
		}
	}

	public void setState(int state) {
		this.state = state;
	}

	public int getState() {
		return state;
	}

	public void setError(Throwable error) {
		this.error = error;
		// The error is stored before the state changes, so a reader that sees state 2 finds it.
		setState(2);
		logMessage(getDisplayName() + " failed: " + error);
	}

	public Throwable getError() {
		return error;
	}

	/**
	 * Writes a message of the service to the "server" log.
	 */
	public void logMessage(String message) {
		// Without a configuration the message is dropped.
		if (settings != null) {
			settings.getLogger("server").info(message);
		}
	}
}
