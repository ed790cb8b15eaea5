package com.fenvedex.core;

import com.fenvedex.jpa.EMImpl;

/**
 * The JPA merge of an object graph: a detached or new entity is merged (persist operation 1)
 * into the persistence context, and the managed instance is returned.
 */
public final class MergeOperation {

	final EMImpl manager;

	public MergeOperation(EMImpl manager) {
		this.manager = manager;
	}

	public Object mergeObject(Object entity) {
		// Operation code 1 makes persistObject merge; its result is the managed instance, not the
		// argument.
		return manager.persistObject(entity, 1);
	}
}
