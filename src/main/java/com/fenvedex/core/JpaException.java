package com.fenvedex.core;

/**
 * Error handler of the JPA API: turns a UserException into the jakarta.persistence exception
 * that stands for its kind of error (PersistenceException by default). Other exceptions pass
 * through unchanged.
 */
public final class JpaException implements ErrorHandler {

	/**
	 * context is the factory's or session's own object; the mapping does not depend on it.
	 */
	public JpaException(Object context) {
	}

	@Override
	public RuntimeException wrap(RuntimeException ex) {
		if (!(ex instanceof UserException)) {
			// Any other exception is returned as the same object.
			return ex;
		}
		UserException ue = (UserException) ex;
		switch (ue.msg.kind) {
			case MSG.EXISTS:
				return _EntityExistsException.create(true, ue);
			case MSG.NOT_FOUND:
				return new _EntityNotFoundException(ue);
			case MSG.LOCK:
				Object entity = ue.getProperty("entity");
				// The "entity" property is preferred; the failed object is the fallback.
				return new _PessimisticLockException(ue, entity != null ? entity : ue.getFailedObject());
			case MSG.OPTIMISTIC:
				return new _OptimisticLockException(ue, ue.getFailedObject());
			case MSG.ROLLBACK:
				// the cause as the API reports it (a failed commit caused by an optimistic lock
				// failure is caused by an OptimisticLockException):
				return new _RollbackException(ue, ue.getCause() instanceof UserException ? wrap((UserException) ue.getCause()) : ue.getCause());
			case MSG.NO_TRANSACTION:
				return new _TransactionRequiredException(ue);
			case MSG.ARGUMENT:
				return _IllegalArgumentException.create(true, ue);
			case MSG.STATE:
			// A closed factory or session is reported like a wrong state.
			case MSG.CLOSED:
				return new _IllegalStateException(ue);
			default:
				return _PersistenceException.create(true, ue);
		}
	}

}
