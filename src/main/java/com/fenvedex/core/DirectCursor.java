package com.fenvedex.core;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * A cursor of the elements of the value that a register holds (a collection, the values of a map,
 * an array, or a single value): each element goes to the element register, and to the variable
 * when there is one.
 */
public final class DirectCursor implements QueryIterator {

	final VAR variable;
	final RegisterField element;
	final RegisterField source;
	/** Whether null elements are given (else skipped). */
	final boolean keepNulls;

	Iterator<?> elements;

	public DirectCursor(VAR variable, RegisterField element, RegisterField source, boolean keepNulls) {
		this.variable = variable;
		this.element = element;
		this.source = source;
		this.keepNulls = keepNulls;
	}

	@Override
	public void reset() {
		Object value = source.getObject();
		if (value instanceof Collection) {
			elements = ((Collection<?>) value).iterator();
		} else if (value instanceof Map) {
			elements = ((Map<?, ?>) value).values().iterator();
		} else if (value != null && value.getClass().isArray()) {
			int n = Array.getLength(value);
			// Array.get boxes primitive elements, so an int[] gives Integers.
			Object[] items = new Object[n];
			for (int i = 0; i < n; i++) {
				items[i] = Array.get(value, i);
			}
			elements = java.util.Arrays.asList(items).iterator();
		} else if (value instanceof ValueArray) {
			elements = java.util.Arrays.asList(((ValueArray) value).getElements()).iterator();
		} else {
			// Anything else, null included, is one element. A null is then skipped unless
			// keepNulls is set.
			elements = java.util.Collections.singletonList(value).iterator();
		}
	}

	@Override
	public boolean advance() {
		while (elements != null && elements.hasNext()) {
			Object item = elements.next();
			// Both a Java null and a null Value count as null elements.
			if (item == null || item instanceof Value && ((Value) item).isNull()) {
				if (!keepNulls) {
					continue;
				}
			}
			element.setObject(item);
			if (variable != null) {
				// Copies only when the variable's slot is a register other than the element
				// register.
				if (variable.getSlot() != element) {
					variable.getSlot().copyFrom(element);
				}
				variable.refresh();
			}
			return true;
		}
		// Once the elements are exhausted, advance keeps returning false until reset.
		elements = null;
		return false;
	}

	@Override
	public void close() {
		elements = null;
	}
}
