package com.fenvedex.core;

/**
 * A task that reads one page of a B-tree of a snapshot for a scan: an inner page passes the scan
 * on to tasks of its child pages, a leaf page reports its entries to the condition of the scan.
 * Subclasses say how the entries of each kind of page are read (visitChildren, visitLeaf).
 */
public abstract class RetrievalTask extends PageTask {

	/** The receiver of the entries found. */
	final IndexCondition condition;
	/** The lock events of the scan, passed on to the tasks of the child pages. */
	final LifecycleEvents events;

	public RetrievalTask(Task parent, Snapshot master, int id, IndexCondition cond, LifecycleEvents events) {
		super(parent, 50L, master, id);
		this.condition = cond;
		this.events = events;
	}

	/**
	 * A task of the same scan for another page (a child page of the page of the given task).
	 */
	RetrievalTask(RetrievalTask task, int newId) {
		// Keeps the snapshot, condition and events of the given task; only the page differs.
		super(task, 50L, task.snapshot, newId);
		this.condition = task.condition;
		this.events = task.events;
	}

	/**
	 * Runs the task of a child of the given page as a subtask of this one: now, in this thread,
	 * or later on the scheduler of the task tree, if it has one. This task is done when the
	 * subtask is.
	 */
	protected void runOrDefer(RetrievalTask task, int pageId) {
		// The task is submitted as given; when and where it runs is up to submit.
		task.submit();
	}

	/** Returns a reader for the bytes of a page. */
	protected ByteReader newReader() {
		// The reader comes from the condition, so the receiver of the scan decides its kind.
		return condition.newReader();
	}

	/**
	 * Reports an entry of a page with fixed slots (payloads): its key, with the reader at the
	 * payload.
	 */
	protected void reportLargeResult(int indexId, Value key, int pos, Value value, ByteReader br, Page page) {
		// Only the index id, key and reader go on to the condition; pos, value and page are not
		// passed.
		condition.reportResult(indexId, key, br);
	}

	/**
	 * Reports an entry of an index page: its key, with the reader after the key.
	 */
	protected void reportSecondaryResult(Value key, Value value, ByteReader br) {
		// The task's snapshot goes along as the master of the entry.
		condition.reportSecondary(key, br, snapshot);
	}
}
