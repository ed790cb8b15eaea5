package com.fenvedex.core;

import com.fenvedex.jpa.EMImpl;

import jakarta.persistence.CacheRetrieveMode;
import jakarta.persistence.CacheStoreMode;

/**
 * The JPA refresh of a managed entity: an optional lock is taken, changes made to the entity are
 * dropped, and its state is read again from the database (not from the shared cache).
 */
public final class RefreshOperation {

	final EMImpl manager;
	final int lockMode;
	final int lockTimeout;
	final CacheStoreMode storeMode;

	public RefreshOperation(EMImpl manager, int lockMode, int lockTimeout, CacheStoreMode storeMode) {
		this.manager = manager;
		this.lockMode = lockMode;
		this.lockTimeout = lockTimeout;
		this.storeMode = storeMode;
	}

	public void apply(Object entity) {
		EntityId ent = manager.getCheckedEntity(entity);
		// Only an entity that is managed in the transaction and not removed can be refreshed.
		if (ent == null || ent.getState() == null || !ent.getState().isTransactional() || ent.getState().isRemoved()) {
			throw ObjectContainer.newExceptionStateMismatch("refresh a non managed object", entity);
		}
		// A lock mode of -1 takes no lock.
		if (lockMode != -1) {
			manager.lockEntity(ent, lockMode, lockTimeout);
		}
		// Changes are dropped and the entity made clean, so the loaded state is not marked as
		// changed or overwritten.
		if (ent.getState().isDirty()) {
			ent.clearSnapshot();
			ent.changeState(manager.currentCleanState);
		}
		LoadRequest lrq = new LoadRequest(ent);
		lrq.fetchPlan = manager.fetchPlan;
		// The state is read from the database, never from the shared cache.
		lrq.retrieveMode = CacheRetrieveMode.BYPASS;
		lrq.storeMode = storeMode;
		// Pending loads are completed before the read and again after it, which also loads what
		// the read queued.
		manager.getLoader().processPending();
		manager.executeRetrieve(lrq);
		manager.getLoader().processPending();
	}
}
