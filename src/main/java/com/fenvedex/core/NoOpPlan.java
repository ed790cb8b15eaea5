package com.fenvedex.core;

/**
 * Shared plan that is never applicable (the empty cursor): it has no rows; reset and close do
 * nothing.
 */
public final class NoOpPlan implements QueryIterator {
	public static NoOpPlan INSTANCE = new NoOpPlan();
	NoOpPlan() {
	}
	@Override
	public void reset() {		
	}
	@Override
	public boolean advance() {
		return false;
	}
	public boolean isApplicable() {
		return false;
	}
	@Override
	public final void close() {
	}
}
