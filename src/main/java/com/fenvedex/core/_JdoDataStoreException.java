/*
 * Carries a UserException as a JDO JDODataStoreException. The superclass receives the
 * UserException's message and failed object, plus optional nested throwables, and traces print
 * through ERR.formatStackTrace.
 */
package com.fenvedex.core;

import java.io.PrintStream;
import java.io.PrintWriter;

import javax.jdo.JDODataStoreException;

public final class _JdoDataStoreException extends JDODataStoreException implements UserExceptionCarrier {
  
  UserException userException;
  
  _JdoDataStoreException(final UserException userException) {
    super(userException.getMessage(), userException.getFailedObject());
    this.userException = userException;
  }
  
  /**
   * The nexts array is handed to the superclass as its nested exceptions.
   */
  _JdoDataStoreException(final UserException userException, final Throwable[] nexts) {
    super(userException.getMessage(), nexts, userException.getFailedObject());
    this.userException = userException;
  }

  @Override
  public void printStackTrace(final PrintStream s) {
    s.print(ERR.formatStackTrace(this));
  }
  
  @Override
  public void printStackTrace(final PrintWriter s) {
    s.print(ERR.formatStackTrace(this));
  }
  
  @Override
  public UserException getUserException() {
    return userException;
  }

  @Override
  public void printBaseStackTrace(final PrintWriter s) {
    super.printStackTrace(s);
  }
  
}
