package com.fenvedex.core;

/**
 * A unit of work in a tree of tasks. Calling execute() runs the work in the calling thread. A
 * submitted task runs as a subtask of its parent, on the scheduler of the tree (or, with none, in
 * the submitting thread), and is done once its execute() has returned and its own subtasks are
 * done: then its finish() runs, then release(), and its parent is told. A failure of a subtask
 * passes up to the parent, where waitForSubtasks throws it.
 */
public abstract class Task {

	/** The task that created this one, or null for the top task of a tree. */
	final Task parent;
	/** How long, in milliseconds, waitForSubtasks waits between two checks. */
	final long waitMillis;
	/** Runs the submitted tasks of this tree; null runs them in the submitting thread. */
	TreeScheduler scheduler;

	/** True once the task runs as a subtask (submit), so that its end waits for its subtasks. */
	boolean submitted;
	/** While submitted: 1 until execute() returns, plus the subtasks not done yet. */
	int pending;
	/** Submitted subtasks not done yet. */
	int subtasks;
	/** The first failure of this task or of one of its subtasks. */
	Throwable failure;

	protected Task(Task parent, long waitMillis) {
		this.parent = parent;
		this.waitMillis = waitMillis;
		if (parent != null) {
			scheduler = parent.scheduler;
		}
	}

	/**
	 * The work of the task.
	 */
	public abstract void execute();

	/**
	 * Runs when a submitted task and all its subtasks are done, before release().
	 */
	public void finish() {
	}

	/**
	 * Frees what the task holds; runs once a submitted task is done, also after a failure.
	 */
	public void release() {
	}

	/**
	 * Runs this task as a subtask of its parent.
	 */
	public void submit() {
		if (scheduler != null) {
			scheduler.submit(this);
		} else {
			started();
			run();
		}
	}

	/**
	 * Counts this task as a running subtask of its parent.
	 */
	final void started() {
		submitted = true;
		// The count of 1 stands for this task's own execute(), which run() gives back through
		// done().
		pending = 1;
		if (parent != null) {
			synchronized (parent) {
				// The parent's pending count only covers the subtasks of a submitted parent.
				// subtasks is always counted, so waitForSubtasks also works on a top task.
				if (parent.submitted) {
					parent.pending++;
				}
				parent.subtasks++;
			}
		}
	}

	/**
	 * Runs the work of a submitted task; the end of the task waits for its subtasks.
	 */
	final void run() {
		try {
			execute();
		} catch (Throwable e) {
			fail(e);
		}
		done();
	}

	/**
	 * Drops one count of a submitted task (its execute() or one subtask); the last one ends it.
	 */
	final void done() {
		synchronized (this) {
			if (--pending > 0) {
				return;
			}
		}
		// finish also runs after a failure, as it gives back what the task holds (pages).
		try {
			if (parent != null) {
				// Siblings finish one at a time, as they all report to the parent.
				synchronized (parent) {
					finish();
				}
			} else {
				finish();
			}
		} catch (Throwable e) {
			fail(e);
		}
		try {
			release();
		} catch (Throwable e) {
			fail(e);
		}
		if (parent != null) {
			synchronized (parent) {
				// Only the first failure reaches the parent; later ones are dropped.
				if (failure != null && parent.failure == null) {
					parent.failure = failure;
				}
				parent.subtasks--;
				parent.notifyAll();
			}
			// This runs outside the parent's lock. Ending the parent may run its finish() and
			// report further up the tree.
			if (parent.submitted) {
				parent.done();
			}
		}
	}

	synchronized void fail(Throwable e) {
		if (failure == null) {
			failure = e;
		}
	}

	/**
	 * Waits until fewer than limit submitted subtasks are running (with 1: until all are done),
	 * then throws the first failure of a subtask, if any.
	 */
	public void waitForSubtasks(int limit) {
		boolean interrupted = false;
		synchronized (this) {
			// The timed wait checks the count again every waitMillis, even when no notify arrives.
			while (subtasks >= limit) {
				try {
					wait(waitMillis);
				} catch (InterruptedException e) {
					// An interrupt does not end the wait. It is remembered and set again on the
					// thread once the wait is over.
					interrupted = true;
				}
			}
		}
		if (interrupted) {
			Thread.currentThread().interrupt();
		}
		Throwable e = failure;
		if (e instanceof RuntimeException) {
			throw (RuntimeException) e;
		}
		if (e instanceof Error) {
			throw (Error) e;
		}
		if (e != null) {
			// A checked failure is wrapped, because this method declares no checked exceptions.
			throw new InternalException(e);
		}
	}
}
