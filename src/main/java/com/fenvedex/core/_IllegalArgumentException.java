/*
 * Carries a UserException as an IllegalArgumentException. Traces print through
 * ERR.formatStackTrace, while printBaseStackTrace keeps the default format.
 */
package com.fenvedex.core;

import java.io.PrintStream;
import java.io.PrintWriter;

public final class _IllegalArgumentException extends IllegalArgumentException implements UserExceptionCarrier {
  
  UserException userException;
  
  public static IllegalArgumentException create(final boolean composite, final UserException userException) {
    // Builds the wrapper only when composite is true; otherwise it returns a plain
    // IllegalArgumentException with the UserException as its cause.
    return composite ? new _IllegalArgumentException(userException) : new IllegalArgumentException(userException);
  }
  
  _IllegalArgumentException(final UserException userException) {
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
    super.printStackTrace(s);
  }
  
}
