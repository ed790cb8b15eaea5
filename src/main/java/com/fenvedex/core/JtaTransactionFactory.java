package com.fenvedex.core;

import jakarta.transaction.TransactionManager;

import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Finds the transaction manager of the host: first under the JNDI names that application servers
 * use, then through the static accessor of a standalone transaction manager on the class path.
 */
public final class JtaTransactionFactory {

	private static final String[] JNDI_NAMES = { "java:comp/TransactionManager", "java:/TransactionManager",
			"java:appserver/TransactionManager", "java:pm/TransactionManager" };

	private static final String[][] ACCESSORS = { { "com.arjuna.ats.jta.TransactionManager", "transactionManager" } };

	private JtaTransactionFactory() {
	}

	/**
	 * Returns a manager over the host's transaction manager, or null when none is found.
	 */
	public static JtaTransactionManager create() {
		for (String name : JNDI_NAMES) {
			try {
				// Each name gets its own context; any failure just moves on to the next name.
				Object found = new InitialContext().lookup(name);
				if (found instanceof TransactionManager) {
					return new JtaTransactionManager((TransactionManager) found);
				}
			} catch (NamingException | RuntimeException e) {
				// No naming context, or nothing under that name.
			}
		}
		for (String[] accessor : ACCESSORS) {
			try {
				// The accessor is a static method with no arguments. LinkageError is caught too,
				// so classes that cannot be loaded count as absent.
				Object found = Class.forName(accessor[0]).getMethod(accessor[1]).invoke(null);
				if (found instanceof TransactionManager) {
					return new JtaTransactionManager((TransactionManager) found);
				}
			} catch (ReflectiveOperationException | LinkageError e) {
				// Not on the class path.
			}
		}
		// null leaves the caller to go on without JTA.
		return null;
	}
}
