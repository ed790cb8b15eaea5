package com.fenvedex.core;

import java.util.AbstractList;
import java.util.RandomAccess;

/**
 * The result list of a query with lazy result fetch: it keeps the result values and makes the
 * object of a row on its first access (loading the entities it refers to). detach makes all the
 * objects at once and lets the values go; so does the access of the last row not yet made.
 */
public final class ResultSetList extends AbstractList implements RandomAccess {

	/** The place of a row whose object is not made yet. */
	static final Object PENDING = new Object();

	final ObjectManager db;
	final FetchPlan2 fetchPlan;
	final ResultNode plan;
	final int lockMode;
	final Object[] objects;

	/** The result values, until every object is made. */
	ValueList results;

	/** The number of rows whose object is not made yet. */
	int pending;

	public ResultSetList(ObjectManager db, FetchPlan2 fetchPlan, ValueList results, ResultNode plan,
			int lockMode) {
		this.db = db;
		this.fetchPlan = fetchPlan;
		this.plan = plan;
		this.lockMode = lockMode;
		this.results = results;
		// One slot per row, with the result size cast to int.
		objects = new Object[(int) results.size()];
		// The PENDING marker tells a row not yet made from one whose object is null.
		java.util.Arrays.fill(objects, PENDING);
		pending = objects.length;
		// An empty result lets go of its values at once.
		if (pending == 0) {
			release();
		}
	}

	@Override
	public int size() {
		return objects.length;
	}

	@Override
	public Object get(int index) {
		// Locks the object manager, so objects and pending change under one lock, and the loads
		// share the manager's load state.
		synchronized (db) {
			if (objects[index] != PENDING) {
				return objects[index];
			}
			db.beginLoad();
			try {
				return make(index);
			}
			finally {
				// The requested loads run even if make throws.
				endLoad();
			}
		}
	}

	/**
	 * Makes the objects of all the rows, so that the list no longer needs its result values.
	 */
	public void detach() {
		synchronized (db) {
			if (pending == 0) {
				return;
			}
			db.beginLoad();
			try {
				// Stops as soon as pending reaches 0, since the values are released at that point.
				for (int i = 0; pending > 0 && i < objects.length; i++) {
					if (objects[i] == PENDING) {
						make(i);
					}
				}
			}
			finally {
				endLoad();
			}
		}
	}

	/**
	 * Makes the object of a row; the entities it refers to are loaded by endLoad.
	 */
	Object make(int index) {
		Object o = plan.readValue(results.valueAt(index), db, true, fetchPlan, lockMode);
		objects[index] = o;
		// The last row made releases the values; after that, only rows already made can be read.
		if (--pending == 0) {
			release();
		}
		return o;
	}

	/**
	 * Runs the loads that the made objects requested, as the executor does after a query.
	 */
	void endLoad() {
		db.getLoader().reset();
		db.flushLoads();
		db.endLoad();
	}

	void release() {
		if (results != null) {
			results.close();
			results = null;
		}
	}
}
