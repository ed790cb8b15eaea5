/*
 * Adapts a UserException to Jakarta Persistence OptimisticLockException, with the message, ex's
 * cause and the given entity passed to the superclass, and the original kept for getUserException.
 */
package com.fenvedex.core;

import jakarta.persistence.OptimisticLockException;

public final class _OptimisticLockException extends OptimisticLockException implements UserExceptionCarrier {
    UserException userException;

    public _OptimisticLockException(UserException ex, Object entity) {
        // ex itself is not set as the cause, so getCause returns ex's cause rather than the
        // UserException.
        super(ex.getMessage(), ex.getCause(), entity);
        userException = ex;
    }

    public void printStackTrace(java.io.PrintStream s) {
        s.print(ERR.formatStackTrace(this));
    }

    @Override
    public void printStackTrace(java.io.PrintWriter s) {
        s.print(ERR.formatStackTrace(this));
    }

    @Override
    public UserException getUserException() {
        return userException;
    }

    @Override
    public void printBaseStackTrace(java.io.PrintWriter s) {
        super.printStackTrace(s);
    }

}
