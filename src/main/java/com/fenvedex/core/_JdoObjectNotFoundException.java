/*
 * Adapts a UserException to JDOObjectNotFoundException, keeping the original for getUserException.
 */
package com.fenvedex.core;

import javax.jdo.JDOObjectNotFoundException;

public final class _JdoObjectNotFoundException extends JDOObjectNotFoundException implements UserExceptionCarrier {
  UserException userException;

  /**
   * Carries the nested throwables but records no failed object.
   */
  _JdoObjectNotFoundException(UserException ex, Throwable[] nested) {
    super(ex.getMessage(), nested);
    userException = ex;
  }

  /**
   * Carries the object that could not be found and no nested throwables; use this overload when
   * the missing object is known.
   */
  _JdoObjectNotFoundException(UserException ex, Object failed) {
    super(ex.getMessage(), failed);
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
