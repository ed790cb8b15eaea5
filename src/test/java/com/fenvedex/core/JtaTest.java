/*
 * Checks that a persistence unit of transaction type JTA writes through the transaction of a JTA
 * transaction manager: a ticket persisted in a committed transaction is found later, and one
 * persisted in a rolled-back transaction is not. open() gives each transaction type its own unit
 * name and database file in the temporary folder. A RESOURCE_LOCAL unit is then checked to refuse
 * joinTransaction with the message built by Messages.cannotJoinResourceLocal.
 */
package com.fenvedex.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;

import jakarta.persistence.Entity;
import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityManagerFactory;
import jakarta.persistence.Id;
import jakarta.persistence.Persistence;
import jakarta.persistence.PersistenceConfiguration;
import jakarta.persistence.PersistenceUnitTransactionType;
import jakarta.transaction.TransactionManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A JTA persistence unit: its entity managers join the transaction of the host's transaction
 * manager (Narayana here) and write on its commit only.
 */
class JtaTest {

	@Entity(name = "Ticket")
	public static class Ticket {
		@Id long id;
		String seat;
		public Ticket() {
		}
		Ticket(long id, String seat) {
			this.id = id;
			this.seat = seat;
		}
	}

	@TempDir
	Path dir;

	EntityManagerFactory open(PersistenceUnitTransactionType type) {
		return Persistence.createEntityManagerFactory(new PersistenceConfiguration("tickets-" + type)
				.transactionType(type).managedClass(Ticket.class)
				.property(PersistenceConfiguration.JDBC_URL, dir.resolve(type + ".db").toString()));
	}

	@Test
	void entityManagersJoinTheHostTransactionAndWriteOnItsCommitOnly() throws Exception {
		// The transaction manager's own files go to the test's folder.
		for (String store : new String[] { null, "communicationStore", "stateStore" }) {
			// A null name selects the default object store bean, and the other two names select
			// the named stores; all three are set before the transaction manager is obtained
			// below.
			com.arjuna.common.internal.util.propertyservice.BeanPopulator.getNamedInstance(
					com.arjuna.ats.arjuna.common.ObjectStoreEnvironmentBean.class, store)
					.setObjectStoreDir(dir.resolve("tx").toString());
		}
		TransactionManager tm = com.arjuna.ats.jta.TransactionManager.transactionManager();
		EntityManagerFactory emf = open(PersistenceUnitTransactionType.JTA);
		try {
			tm.begin();
			// Both managers are created after tm.begin(), and persist is called with no entity
			// transaction of their own.
			EntityManager em = emf.createEntityManager();
			em.persist(new Ticket(1, "A1"));
			tm.commit();

			tm.begin();
			EntityManager other = emf.createEntityManager();
			other.persist(new Ticket(2, "B2"));
			tm.rollback();

			// reader is created outside any transaction, so it sees only what a transaction
			// manager commit wrote.
			EntityManager reader = emf.createEntityManager();
			assertNotNull(reader.find(Ticket.class, 1L));
			assertNull(reader.find(Ticket.class, 2L));
		} finally {
			emf.close();
		}

		EntityManagerFactory local = open(PersistenceUnitTransactionType.RESOURCE_LOCAL);
		try {
			// The message is compared with a freshly built Messages instance, so both texts come
			// from the same source.
			IllegalStateException e = assertThrows(IllegalStateException.class, () -> local.createEntityManager().joinTransaction());
			assertEquals(Messages.cannotJoinResourceLocal.create().getMessage(), e.getMessage());
		} finally {
			local.close();
		}
	}
}
