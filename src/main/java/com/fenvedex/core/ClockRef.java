package com.fenvedex.core;

/**
 * A listener that is notified of events, e.g. of progress or of a change.
 */
public interface ClockRef {

	/**
	 * Query nodes that are computed per row return one from getCollector.
	 */
	void onEvent(Object event);

}
