package com.fenvedex.core;

import java.util.List;

/**
 * Base of the nodes that test or measure a collection: SIZE, IS [NOT] EMPTY, MEMBER OF and IN,
 * and the value lists that IN reads.
 */
public abstract class ColumnNode extends BaseNode {

	ColumnNode(Token token, QueryNode operand) {
		super(token, operand);
	}

	/**
	 * SIZE(c): the number of elements of a collection, map or array (0 for null); with emptyTest
	 * set, whether it is empty.
	 */
	public static final class ArgumentListNode extends ColumnNode {

		final boolean emptyTest;

		public ArgumentListNode(Token token, QueryNode operand, boolean emptyTest) {
			super(token, operand);
			checkRank(1, 1);
			requireCollection(operand);
			this.emptyTest = emptyTest;
			resultClass = emptyTest ? boolean.class : int.class;
		}

		@Override
		protected void evaluate(RegisterField reg) {
			int count = reg.elementCount();
			if (emptyTest) {
				setBoolean(count == 0);
			} else {
				setValue(IntegerValue.of(count));
			}
		}

		@Override
		protected void onNullOperands() {
			// A null operand counts as an empty collection: the empty test gives true and SIZE
			// gives 0.
			if (emptyTest) {
				setBoolean(true);
			} else {
				setValue(IntegerValue.ZERO);
			}
		}

		@Override
		String getNodeName() {
			return emptyTest ? "isEmpty" : "size";
		}
	}

	/**
	 * c IS EMPTY (c IS NOT EMPTY when negated). A null collection is empty.
	 */
	public static final class CountNode extends ColumnNode {

		final boolean negated;

		public CountNode(Token token, QueryNode operand, boolean negated) {
			super(token, operand);
			checkRank(1, 1);
			requireCollection(operand);
			this.negated = negated;
			resultClass = boolean.class;
		}

		@Override
		protected void evaluate(RegisterField reg) {
			// Comparing with negated flips the test. Empty and not negated, or non-empty and
			// negated, give true.
			setBoolean((reg.elementCount() == 0) != negated);
		}

		@Override
		protected void onNullOperands() {
			// A null collection is empty, so IS EMPTY gives true and IS NOT EMPTY gives false.
			setBoolean(!negated);
		}

		@Override
		String getNodeName() {
			return negated ? "isNotEmpty" : "isEmpty";
		}
	}

	/**
	 * e MEMBER OF c, e IN c: whether the collection (first operand) holds the element (second
	 * operand). The map forms test the keys or the values of a map.
	 */
	public static final class ColumnPathNode extends ColumnNode {

		static final int ELEMENTS = 0, MAP_KEYS = 1, MAP_VALUES = 2;

		final int mode;

		public ColumnPathNode(Token token, QueryNode collection) {
			this(token, collection, ELEMENTS);
		}

		ColumnPathNode(Token token, QueryNode collection, int mode) {
			super(token, collection);
			checkRank(2, 2);
			this.mode = mode;
			resultClass = boolean.class;
		}

		@Override
		protected void evaluate(RegisterField collection, RegisterField element) {
			// A parenthesized list is searched by value instead of through the collection
			// register. Mode is not consulted in that case.
			if (firstOperand instanceof ListNode) {
				setBoolean(((ListNode) firstOperand).contains(element.getValue()));
			} else if (mode == MAP_KEYS) {
				setBoolean(collection.containsMapKey(element));
			} else if (mode == MAP_VALUES) {
				setBoolean(collection.containsMapValue(element));
			} else {
				setBoolean(collection.contains(element));
			}
		}

		@Override
		String getNodeName() {
			return (mode == MAP_KEYS) ? "containsKey" : (mode == MAP_VALUES) ? "containsValue" : "contains";
		}
	}

	/**
	 * A list of values in parentheses, e.g. the list of IN (1, 2, 3). Its register holds the
	 * values as an array.
	 */
	public static final class ListNode extends ColumnNode {

		public ListNode(Token token, QueryNode items) {
			super(token, items);
			resultClass = List.class;
		}

		@Override
		public void reset() {
			// The array has one slot per operand. Each item is reset before its register is read,
			// so the array holds the values of this reset.
			Value[] values = new Value[getOperandRank()];
			int i = 0;
			for (QueryNode item = firstOperand; item != null; item = item.next) {
				item.reset();
				values[i++] = item.getRegister().getValue();
			}
			setValue(new ValueArray(values));
		}

		/**
		 * Whether an item of the list equals the value (as last evaluated).
		 */
		boolean contains(Value value) {
			// Reads the item registers as they stand, not the array built by reset.
			for (QueryNode item = firstOperand; item != null; item = item.next) {
				Value itemValue = item.getRegister().getValue();
				// Null items are skipped, so they never match.
				if (!itemValue.isNull() && itemValue.compareTo(value) == 0) {
					return true;
				}
			}
			return false;
		}

		@Override
		String getNodeName() {
			return "list";
		}
	}
}
