package com.fenvedex.core;

/**
 * A server tool that a client runs on the database file of its session (request 34) through a
 * ToolTask. One tool exists, "backup": a copy of the database file, taken while no transaction
 * commits, is sent to the client folder of the parameter whose value the client marked as a
 * local file ("< file>").
 */
public abstract class Tool {

	/** The task that runs the tool. */
	ToolTask task;

	/**
	 * Returns the tool of the name; an unknown name is an error.
	 */
	static Tool forName(String name) {
		if ("backup".equals(name)) {
			return new Backup();
		}
		throw new IllegalArgumentException("Unknown server tool: " + name);
	}

	/**
	 * Does the work of the tool.
	 */
	abstract void execute() throws Exception;

	/**
	 * Called while the work goes on: ends the work (SERVER_STOP) once the task was cancelled.
	 */
	public void reportProgress() {
		// The exception ends execute(). ToolTask.run() turns any throwable of a cancelled task
		// into CANCELLED.
		if (task.isCancelled()) {
			throw Messages.SERVER_STOP.create();
		}
	}

	static final class Backup extends Tool {

		@Override
		void execute() throws Exception {
			String target = null;
			// If several parameters carry the value "< file>", the last key met in this loop
			// becomes the target.
			for (Object key : keys(task.params)) {
				if ("< file>".equals(task.params.get(key))) {
					target = (String) key;
				}
			}
			if (target == null) {
				throw new IllegalArgumentException("No target folder is given for the backup");
			}
			FilePath source = task.getFile();
			// The copy goes to the temporary folder under a name made unique by nanoTime. For
			// example, a source named db and a nanoTime of 5000 give backup-5000-db.
			FilePath copy = new FilePath(SystemInfo.resolvePath("$temp"), "backup-" + System.nanoTime() + "-" + source.getName());
			// A write transaction held during the copy keeps the commits of the sessions out:
			Storage hold = task.engine.getMetadata().openStorage(-1L, null);
			// The hold is closed in finally so commits resume even when the copy fails. Only the
			// copy runs under the hold, not the transfer.
			try {
				new FilePath(source.getPath()).copyTo(copy, true, null);
			} finally {
				hold.close();
			}
			// The temporary copy is deleted whether or not the transfer succeeds.
			try {
				task.report("Backup of " + source.getName() + " ");
				task.transferFile(this, target, source.getName(), copy);
			} finally {
				copy.delete();
			}
		}

		static Object[] keys(ObjectHashMap map) {
			Object[] keys = new Object[map.getSize()];
			map.copyKeys(keys);
			return keys;
		}
	}
}
