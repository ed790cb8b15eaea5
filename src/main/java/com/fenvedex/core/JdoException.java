package com.fenvedex.core;

import java.util.ArrayList;

/**
 * Error handler of the JDO API: turns a UserException into the javax.jdo exception that stands
 * for its kind of error (JDOException by default). The cause and any other Throwable arguments of
 * the UserException become the nested exceptions. Other exceptions pass through unchanged.
 */
public final class JdoException implements ErrorHandler {

	@Override
	public RuntimeException wrap(RuntimeException ex) {
		if (!(ex instanceof UserException)) {
			return ex;
		}
		UserException ue = (UserException) ex;
		Throwable[] nested = nested(ue);
		// Kinds that share a javax.jdo exception are grouped; unknown kinds fall to the default
		// case.
		switch (ue.msg.kind) {
			case MSG.NOT_FOUND:
				Object failed = ue.getFailedObject();
				// With a failed object the exception carries that object; otherwise it carries the
				// nested throwables.
				return failed != null ? new _JdoObjectNotFoundException(ue, failed) : new _JdoObjectNotFoundException(ue, nested);
			case MSG.READ_ONLY:
				return new _JdoReadOnlyException(ue, nested);
			case MSG.UNSUPPORTED:
				return new _JdoUnsupportedOptionException(ue, nested);
			case MSG.CLOSED:
				return new _JdoFatalUserException(ue, nested);
			case MSG.EXISTS:
			case MSG.ARGUMENT:
			case MSG.STATE:
			case MSG.NO_TRANSACTION:
				return new _JdoUserException(ue, nested);
			case MSG.CONNECTION:
				return new _JdoFatalDataStoreException(ue, nested);
			case MSG.OPTIMISTIC:
				return new _JdoOptimisticVerificationException(ue, nested);
			case MSG.LOCK:
			case MSG.STORAGE:
				return new _JdoDataStoreException(ue, nested);
			default:
				return new _JdoException(ue, nested);
		}
	}

	static Throwable[] nested(UserException ue) {
		ArrayList<Throwable> list = new ArrayList<Throwable>();
		if (ue.getCause() != null) {
			list.add(ue.getCause());
		}
		// The cause comes first, then the Throwable arguments in order.
		for (Object arg : ue.args) {
			if (arg instanceof Throwable) {
				list.add((Throwable) arg);
			}
		}
		// null rather than an empty array when there is nothing to nest.
		return list.isEmpty() ? null : list.toArray(new Throwable[list.size()]);
	}

}
