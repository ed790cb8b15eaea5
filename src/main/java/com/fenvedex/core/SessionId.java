package com.fenvedex.core;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Identifies the session on whose behalf the storage works, e.g. as the owner of the locks it
 * takes. Two ids are the same session only when they are the same object; the number that
 * getId gives (unique in the process) names the session in the requests and journal records
 * that RQW writes.
 */
public final class SessionId {

	static final AtomicLong lastId = new AtomicLong();

	/**
	 * incrementAndGet gives unique ids across threads without a lock. The first id is 1.
	 */
	final long id = lastId.incrementAndGet();

	public long getId() {
		return id;
	}
}
