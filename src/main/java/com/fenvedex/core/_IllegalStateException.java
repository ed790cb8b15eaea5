/*
 * Carries a UserException as an IllegalStateException. Its message and cause are copied from the
 * UserException, and traces print through ERR.formatStackTrace.
 */
package com.fenvedex.core;

import java.io.PrintStream;
import java.io.PrintWriter;

public final class _IllegalStateException extends IllegalStateException implements UserExceptionCarrier {
  
  UserException userException;
  
  public _IllegalStateException(final UserException userException) {
    super(userException.getMessage(), userException.getCause());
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
    // Gives Throwable's default trace, bypassing the formatted override.
    super.printStackTrace(s);
  }
  
}
