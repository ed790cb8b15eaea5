package com.fenvedex.core;

/**
 * Shared plan that is never applicable; reset and release do nothing.
 */
public final class NoOpPlan implements QueryIterator {
	public static NoOpPlan INSTANCE = new NoOpPlan();
	NoOpPlan() {
	}
	@Override
	public void reset() {		
	}
	@Override
	public boolean isApplicable() {
		return false;
	}
	@Override
	public final void release() {
	}
}
