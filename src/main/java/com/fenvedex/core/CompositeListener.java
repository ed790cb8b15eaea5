package com.fenvedex.core;

/**
 * Forwards events to two listeners; nesting combined listeners chains more than two.
 */
public final class CompositeListener implements ClockRef, Disposable {
	
	ClockRef first;
	ClockRef second;
		
	/**
	 * If either side is null the other is returned, and if both are null the result is null.
	 */
	public static ClockRef combine(ClockRef first, ClockRef second) {
		if(first == null) {
			return second;
		}
		if(second == null) {
			return first;
		}
		return new CompositeListener(first, second);
	}
	
	CompositeListener(ClockRef first, ClockRef second) {
		this.first = first;
		this.second = second;
	}
	
	@Override
	public void onEvent(Object context) {
		// Forward to the first listener:
		this.first.onEvent(context);
		// Forward to the second listener:
		this.second.onEvent(context);
	}
	
	@Override
	public void close() {
		// Only parts that are Disposable are closed.
		if(first instanceof Disposable) {
			// Close
			((Disposable)first).close();			
		}
		if(second instanceof Disposable) {
			// Close
			((Disposable)second).close();			
		}
	}	
}
