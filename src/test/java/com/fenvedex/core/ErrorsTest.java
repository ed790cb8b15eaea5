/*
 * Checks the Messages templates and the two handlers that turn a UserException into persistence
 * API exceptions. The templates fill in their arguments, recognise exceptions they created, let
 * text be appended, and take a leading Throwable as the cause. JpaException maps to
 * EntityNotFoundException or to a subclass of PersistenceException, and JdoException maps to the
 * JDO exception types; both let the original UserException be recovered or pass a foreign
 * exception through unchanged.
 */
package com.fenvedex.core;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;

import javax.jdo.JDODataStoreException;
import javax.jdo.JDOObjectNotFoundException;

import jakarta.persistence.EntityNotFoundException;
import jakarta.persistence.PersistenceException;

import org.junit.jupiter.api.Test;

class ErrorsTest {

	@Test
	void messageIsFormattedAndMatchesItsTemplate() {
		// Arguments fill the template in order, "name" first and then "Person".
		UserException ue = Messages.FIELD_NOT_FOUND.create("name", "Person");
		assertEquals("Field name is not found in type Person", ue.getMessage());
		// matches is true only for an exception made from the same template; a different template
		// or a plain RuntimeException gives false.
		assertTrue(Messages.FIELD_NOT_FOUND.matches(ue));
		assertFalse(Messages.FIELD_NOT_ACCESSIBLE.matches(ue));
		assertFalse(Messages.FIELD_NOT_FOUND.matches(new RuntimeException()));
		ue.append(" (in query)");
		assertEquals("Field name is not found in type Person (in query)", ue.getMessage());
	}

	@Test
	void throwableFirstArgumentIsTheCause() {
		IOException io = new IOException("disk full");
		// The leading IOException becomes the cause and is not counted as a message argument, so
		// "test.db" fills the first placeholder.
		UserException ue = Messages.FILE_WRITE_FAILED.create(io, "test.db");
		assertSame(io, ue.getCause());
		assertEquals("Failed to write file test.db", ue.getMessage());
	}

	@Test
	void jpaHandlerMapsToPersistenceTypes() {
		JpaException handler = new JpaException(null);
		UserException notFound = Messages.ENTITY_NOT_FOUND.create("Person#1");
		// A not-found message maps to EntityNotFoundException with the same text, and the result
		// carries the original UserException.
		RuntimeException ex = handler.wrap(notFound);
		assertTrue(ex instanceof EntityNotFoundException);
		assertEquals(notFound.getMessage(), ex.getMessage());
		assertSame(notFound, ((UserExceptionCarrier) ex).getUserException());

		UserException other = Messages.SCHEMA_UPGRADE_DISABLED.create("Person");
		RuntimeException ex2 = handler.wrap(other);
		// Other messages give a class whose direct superclass is PersistenceException, rather than
		// PersistenceException itself.
		assertEquals(PersistenceException.class, ex2.getClass().getSuperclass());
		assertSame(other, ((UserExceptionCarrier) ex2).getUserException());

		IllegalStateException plain = new IllegalStateException();
		// An exception that is not a UserException is returned as the same object.
		assertSame(plain, handler.wrap(plain));
	}

	@Test
	void jdoHandlerMapsToJdoTypes() {
		JdoException handler = new JdoException();
		Object failed = new Object();
		// The object attached with withFailedObject comes back as the failed object of the JDO
		// exception.
		RuntimeException ex = handler.wrap(Messages.ENTITY_NOT_FOUND.create("Person#1").withFailedObject(failed));
		assertTrue(ex instanceof JDOObjectNotFoundException);
		assertSame(failed, ((JDOObjectNotFoundException) ex).getFailedObject());

		IOException io = new IOException();
		RuntimeException ex2 = handler.wrap(Messages.FILE_READ_FAILED.create(io, "test.db", "header"));
		assertTrue(ex2 instanceof JDODataStoreException);
		// The cause of a read failure becomes the first nested exception of the
		// JDODataStoreException.
		assertSame(io, ((JDODataStoreException) ex2).getNestedExceptions()[0]);
	}

}
