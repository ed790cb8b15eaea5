package com.fenvedex.core;

/**
 * The monitor of a database server that is not silent. This one is headless, with nothing to
 * show: it only records whether the server runs and the last error it reported (the server
 * prints and logs them itself). It is also the lock on which a server that failed waits for its
 * monitor to go on; headless nothing would, so the launcher (DatabaseServer.main) runs its server
 * silent, without a monitor, and a failed server ends.
 */
public final class ServerMonitor {

	boolean running;

	String lastError;

	boolean disposed;

	/**
	 * The server is not used: a headless monitor needs nothing from it.
	 */
	public static ServerMonitor create(DatabaseServer server) {
		return new ServerMonitor();
	}

	public synchronized void setRunning(boolean running) {
		this.running = running;
		// Wakes a failed server that waits on this monitor, so it can see the new state.
		notifyAll();
	}

	public synchronized void showError(String message) {
		lastError = message;
	}

	/**
	 * Ends the monitor when its server has stopped.
	 */
	public synchronized void dispose() {
		running = false;
		disposed = true;
		// Wakes waiters so they see that the monitor has ended.
		notifyAll();
	}
}
