package com.fenvedex.core;

import com.fenvedex.spi.OType;

/**
 * The fetch callback that fetches nothing: used where the fetch depth is exhausted.
 */
public final class EmptyFetch implements FetchCallback {

	/**
	 * One shared instance, since it holds no state.
	 */
	public static final EmptyFetch INSTANCE = new EmptyFetch();

	private EmptyFetch() {
	}

	@Override
	public void apply(Object value, OType type, int fetchDepth, FieldTable table) {
	}

	@Override
	public boolean isEager() {
		return false;
	}
}
