/*
 * Wraps a UserException in a jakarta EntityExistsException. Code that catches the standard type
 * still gets stack traces formatted by ERR.formatStackTrace, and can reach the wrapped
 * UserException through getUserException. printBaseStackTrace keeps Throwable's default format.
 */
package com.fenvedex.core;

import jakarta.persistence.EntityExistsException;

import java.io.PrintStream;
import java.io.PrintWriter;

public final class _EntityExistsException extends EntityExistsException implements UserExceptionCarrier {
  
  UserException userException;
  
  public static EntityExistsException create(final boolean composite, final UserException userException) {
    // Builds the wrapper only when composite is true; otherwise it returns a plain
    // EntityExistsException whose cause is the UserException.
    return composite ? new _EntityExistsException(userException) : new EntityExistsException(userException);
  }
  
  _EntityExistsException(final UserException userException) {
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
