/*
 * Carries a UserException inside a jakarta EntityNotFoundException. Stack traces print through
 * ERR.formatStackTrace, while printBaseStackTrace gives Throwable's default format.
 */
package com.fenvedex.core;

import jakarta.persistence.EntityNotFoundException;

import java.io.PrintStream;
import java.io.PrintWriter;

public final class _EntityNotFoundException extends EntityNotFoundException implements UserExceptionCarrier {
  
  UserException userException;
  
  public _EntityNotFoundException(final UserException userException) {
    // Only the message is passed up, so the superclass receives no cause here.
    super(userException.getMessage());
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
