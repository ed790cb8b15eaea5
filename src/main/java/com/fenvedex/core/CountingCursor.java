package com.fenvedex.core;

/**
 * Passes calls through to inner and calls q.increment() once per successful advance. reset does
 * not reset q.
 */
public final class CountingCursor implements QueryIterator {
  
  final QueryIterator inner;
  
  final VAR q;

  public CountingCursor(QueryIterator inner, VAR q) {
    this.inner = inner;
    this.q = q;
  }

  @Override
  public void reset() {
    inner.reset();
  }
  
  @Override
  public boolean advance() {
    if (!inner.advance())
      return false;
    q.increment();
    return true;
  }

  @Override
  public final void close() {
    inner.close();
  }
  
}
