/*
 * Passes the source's rows through, but when the source yields no row at all, yields one row with
 * the target set to NULL.
 */
package com.fenvedex.core;

public final class NullFallbackCursor implements QueryIterator {

	final QueryIterator source;
	
	final VAR target;

	boolean nullEmitted;
	
	public NullFallbackCursor(QueryIterator source, VAR target) {
		this.source = source;
		this.target = target;
	}

	@Override
	public void reset() {
		source.reset();
		nullEmitted = false;
	}

	@Override
	public boolean advance() {
		if (source.advance()) {
			// Any real row disables the fallback, so the NULL row appears only for an empty
			// source.
			nullEmitted = true;
			return true;
		}
		if (nullEmitted) {
			return false;
		}

		// Return the "null" value, and ensure that the following "advance" call returns false:
		target.setValue(NullValue.INSTANCE);
		target.refresh();
		target.increment();
		nullEmitted = true;
		return true;
	}
	
	@Override
	public final void close() {
		source.close();
	}

}
