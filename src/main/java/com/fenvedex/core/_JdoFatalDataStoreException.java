/*
 * Adapts a UserException to JDOFatalDataStoreException: its message and the nested throwables go
 * to the superclass, while the original stays reachable via getUserException; unlike some sibling
 * wrappers, no failed object is passed on.
 */
package com.fenvedex.core;

import javax.jdo.JDOFatalDataStoreException;

public final class _JdoFatalDataStoreException extends JDOFatalDataStoreException implements UserExceptionCarrier {
  UserException userException;

  _JdoFatalDataStoreException(UserException ex, Throwable[] nested) {
    super(ex.getMessage(), nested);
    userException = ex;
  }

    @Override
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
