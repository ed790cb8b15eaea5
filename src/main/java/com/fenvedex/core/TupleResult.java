/*
 * Turns each row that ArrayResult reads as an Object[] into a Row that answers Tuple lookups by
 * element, alias or position. The element list is built once from the child nodes' names and types
 * and is shared by every row of this result.
 */
package com.fenvedex.core;

import jakarta.persistence.Tuple;
import jakarta.persistence.TupleElement;

import java.util.Arrays;
import java.util.List;

import javax.jdo.FetchPlan;

/**
 * The result of a query whose result class is Tuple: the columns given as a Tuple.
 */
public final class TupleResult extends ArrayResult {

	/** The elements of the tuples, one per column (made on first use). */
	List<TupleElement<?>> elements;

	public TupleResult(String name, Class type, String typeName, ResultNode[] children) {
		super(name, type, typeName, children);
	}

	List<TupleElement<?>> getElements() {
		if (elements == null) {
			TupleElement<?>[] array = new TupleElement<?>[children.length];
			for (int i = 0; i < array.length; i++) {
				array[i] = new TupleElementImpl(i, children[i].getName(), children[i].getType());
			}
			// List.of gives an unmodifiable list, so the list shared by all rows cannot be changed
			// through getElements.
			elements = List.of(array);
		}
		return elements;
	}

	@Override
	public Object readValue(Value value, ObjectSource source, boolean loadData, FetchPlan plan, int depth) {
		Object[] values = (Object[]) super.readValue(value, source, loadData, plan, depth);
		// A null from ArrayResult stays null instead of becoming a Row.
		return (values == null) ? null : new Row(values, getElements());
	}

	@Override
	int getKind() {
		return 5;
	}

	@Override
	String getTypeName() {
		return "Tuple";
	}

	/**
	 * One result row as a Tuple.
	 */
	static final class Row implements Tuple {

		final Object[] values;
		final List<TupleElement<?>> elements;

		Row(Object[] values, List<TupleElement<?>> elements) {
			this.values = values;
			this.elements = elements;
		}

		public <X> X get(TupleElement<X> element) {
			// Matching goes through equals, and TupleElementImpl does not override it, so its
			// elements match only themselves. Any other element with an alias falls back to the
			// alias lookup, which throws when the alias is absent.
			int index = elements.indexOf(element);
			if (index < 0 && element.getAlias() != null) {
				// An element of the query (a criteria selection) is found by its alias
				return (X) get(element.getAlias());
			}
			if (index < 0) {
				throw new IllegalArgumentException("Element " + element + " is not in the tuple");
			}
			return (X) values[index];
		}

		public <X> X get(String alias, Class<X> type) {
			return check(get(alias), type);
		}

		public Object get(String alias) {
			for (int i = 0; i < values.length; i++) {
				// A null alias never matches, so get(null) throws; when aliases repeat, the first
				// column wins.
				if (alias != null && alias.equals(elements.get(i).getAlias())) {
					return values[i];
				}
			}
			throw new IllegalArgumentException("Alias '" + alias + "' is not in the tuple");
		}

		public <X> X get(int index, Class<X> type) {
			return check(get(index), type);
		}

		public Object get(int index) {
			if (index < 0 || index >= values.length) {
				throw new IllegalArgumentException("Index " + index + " is not in the tuple");
			}
			return values[index];
		}

		<X> X check(Object value, Class<X> type) {
			// A null value passes for any type. The type is normalized by TypeHelper before the
			// instance check.
			if (value != null && !TypeHelper.normalize(type).isInstance(value)) {
				throw new IllegalArgumentException(
						"Value of type " + value.getClass().getName() + " is not a " + type.getName());
			}
			return (X) value;
		}

		public Object[] toArray() {
			// Cloned, so changes to the returned array do not reach the row.
			return values.clone();
		}

		public List<TupleElement<?>> getElements() {
			return elements;
		}

		@Override
		public String toString() {
			return Arrays.toString(values);
		}
	}
}
