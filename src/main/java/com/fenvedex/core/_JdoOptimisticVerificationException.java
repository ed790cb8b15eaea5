/*
 * Adapts a UserException to JDOOptimisticVerificationException while keeping the original
 * available through getUserException; the printStackTrace overrides print ERR.formatStackTrace
 * text.
 */
package com.fenvedex.core;

import javax.jdo.JDOOptimisticVerificationException;

public final class _JdoOptimisticVerificationException extends JDOOptimisticVerificationException implements UserExceptionCarrier {
  UserException userException;

  /**
   * Use when the failure comes with nested throwables; no failed object is recorded.
   */
  _JdoOptimisticVerificationException(UserException ex, Throwable[] nested) {
    super(ex.getMessage(), nested);
    userException = ex;
  }

  /**
   * Use when a single failed object is known; no nested throwables are recorded.
   */
  _JdoOptimisticVerificationException(UserException ex, Object failed) {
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
