package com.fenvedex.core;

import com.fenvedex.jpa.EMImpl;

import jakarta.transaction.Status;
import jakarta.transaction.Synchronization;
import jakarta.transaction.SystemException;
import jakarta.transaction.Transaction;
import jakarta.transaction.TransactionManager;

/**
 * Joins entity managers to the current transaction of the host's transaction manager: the entity
 * manager flushes before completion and commits or rolls back after it.
 */
public final class JtaTransactionManager {

	final TransactionManager manager;

	JtaTransactionManager(TransactionManager manager) {
		this.manager = manager;
	}

	private Transaction current() {
		try {
			Transaction transaction = manager.getTransaction();
			// Only an active transaction counts; a marked-for-rollback or completing one is
			// treated as none.
			return transaction != null && transaction.getStatus() == Status.STATUS_ACTIVE ? transaction : null;
		} catch (SystemException e) {
			// A failure of the host's manager is reported as a missing JTA manager.
			throw Messages.noJtaManager.create(e);
		}
	}

	/**
	 * True when a transaction is active on the current thread, so an entity manager can join it.
	 */
	public boolean isRegistrable() {
		return current() != null;
	}

	/**
	 * Registers the entity manager for the completion of the current transaction.
	 */
	public void enlist(final EMImpl em) {
		Transaction transaction = current();
		if (transaction == null) {
			throw Messages.NO_ACTIVE_TRANSACTION.create("join a JTA transaction");
		}
		try {
			// The synchronization keeps em until completion, so the entity manager lives as long
			// as the transaction.
			transaction.registerSynchronization(new Synchronization() {
				@Override
				public void beforeCompletion() {
					em.beforeCompletion();
				}

				@Override
				public void afterCompletion(int status) {
					em.afterCompletion(status);
				}
			});
		} catch (Exception e) {
			// Any failure to register, such as a transaction already ending, is reported the same
			// way.
			throw Messages.noJtaManager.create(e);
		}
	}
}
