/*
 * Carries a UserException as a JDO JDODetachedFieldAccessException with nested throwables. Stack
 * traces print through ERR.formatStackTrace, and printBaseStackTrace keeps Throwable's default
 * format.
 */
package com.fenvedex.core;

import java.io.PrintStream;
import java.io.PrintWriter;

import javax.jdo.JDODetachedFieldAccessException;

public final class _JdoDetachedFieldAccessException extends JDODetachedFieldAccessException implements UserExceptionCarrier {
  
  UserException userException;
  
  _JdoDetachedFieldAccessException(final UserException userException, final Throwable[] nexts) {
    // Only the message and nexts are passed up; no failed object is set.
    super(userException.getMessage(), nexts);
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
