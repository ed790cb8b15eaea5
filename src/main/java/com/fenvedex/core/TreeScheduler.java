package com.fenvedex.core;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs the tasks of B-tree updates on a pool of threads: the root update task of each tree and,
 * through Task.submit, the page tasks below it. Threads that stay idle end, and are daemons so
 * that an open storage does not keep the process alive.
 */
public final class TreeScheduler {

	final ThreadPoolExecutor executor;

	/**
	 * A scheduler with up to the given number of threads; with 0 or less, every task runs in the
	 * thread that submits it.
	 */
	public TreeScheduler(int threadCount) {
		if (threadCount <= 0) {
			executor = null;
			return;
		}
		// Core and maximum are equal. With an unbounded queue, tasks beyond threadCount wait in
		// the queue instead of starting more threads.
		executor = new ThreadPoolExecutor(threadCount, threadCount, 10L, TimeUnit.SECONDS,
				new LinkedBlockingQueue<Runnable>(), r -> {
					Thread t = new Thread(r, "tree-update");
					t.setDaemon(true);
					return t;
				});
		// Lets even the core threads end after 10 idle seconds.
		executor.allowCoreThreadTimeOut(true);
	}

	/**
	 * Runs the task as a subtask of its parent; its subtasks run on this scheduler too.
	 */
	public void submit(Task task) {
		// Set before the task starts, so that its subtasks find this scheduler.
		task.scheduler = this;
		task.started();
		if (executor == null) {
			task.run();
		} else {
			executor.execute(task::run);
		}
	}
}
