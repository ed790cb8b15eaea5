package com.fenvedex.core;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

/**
 * The navigation to a multi-valued member (a collection, map or array). Variables that range over
 * its elements name it as their collection. Conditions on its elements that the compiler hands
 * over (addComparison, addFunction) are evaluated here: containsMatch tells whether an element of
 * the current value satisfies all of them.
 */
public final class CollectionVariable extends NAV {

	/** The conditions: operator codes and the nodes giving the other operand. */
	final IntArrayList operators = new IntArrayList(2);
	/**
	 * The three lists are parallel: entry i of conditions, operands and operators describes one
	 * condition, so addCondition appends to all three together and nothing else may add to only
	 * one.
	 */
	final ObjectList operands = new ObjectList(2);
	final ObjectList conditions = new ObjectList(2);
	RegisterField element;

	CollectionVariable(QueryProgram program, VAR owner, ObjectMember member) {
		super(program, owner, member);
	}

	/**
	 * Adds the comparison "element op operand" (op: a comparison token type, 21 to 28).
	 */
	public void addComparison(ComparisonExpression node, QueryNode operand, int op) {
		addCondition(node, operand, op);
	}

	/**
	 * Adds a string function of an element with the operand (opcode 201 startsWith, 115 LIKE).
	 */
	public void addFunction(StringFunction node, QueryNode operand, int opcode) {
		addCondition(node, operand, opcode);
	}

	void addCondition(QueryNode node, QueryNode operand, int op) {
		conditions.add(node);
		operands.add(operand);
		operators.add(op);
	}

	/**
	 * The number of members from the root variable to this collection: 1 for a member of a range
	 * variable, one more for each collection the owner ranges over.
	 */
	public int getPathLength() {
		int length = 1;
		// Each step moves to the collection that the owner ranges over, and the loop stops at a
		// variable bound to none. An owner ranging over a collection whose owner is a root
		// variable gives length 2.
		for (CollectionVariable c = owner.getCollection(); c != null; c = c.owner.getCollection()) {
			length++;
		}
		return length;
	}

	/**
	 * The range variable at the start of the path (not bound to a collection).
	 */
	public VAR getRootVariable() {
		VAR root = owner;
		while (root.getCollection() != null) {
			root = root.getCollection().getOwner();
		}
		return root;
	}

	/**
	 * True if an element of the current value satisfies every condition.
	 */
	public boolean containsMatch() {
		final Object value = slot.getObject();
		if (value == null) {
			return false;
		}
		// The element register is made on the first call and reused for every element and every
		// later call.
		if (element == null) {
			element = new RegisterField(owner.owner, name + "[]");
		}
		if (value instanceof Collection c) {
			for (Object e : c) {
				if (matches(e)) return true;
			}
		} else if (value instanceof Map m) {
			for (Object e : m.values()) {
				if (matches(e)) return true;
			}
		} else if (value.getClass().isArray()) {
			for (int i = 0, n = Array.getLength(value); i < n; i++) {
				if (matches(Array.get(value, i))) return true;
			}
		} else {
			// A value that is neither a collection, a map nor an array is tested as a single
			// element.
			return matches(value);
		}
		return false;
	}

	boolean matches(Object e) {
		element.setObject(e);
		final Value v = element.getValue();
		// With no conditions every element matches, so any non-null value gives true.
		for (int i = 0, n = operators.size(); i < n; i++) {
			final Value w = ((QueryNode) operands.get(i)).getRegister().getValue();
			if (!test(operators.get(i), v, w)) {
				return false;
			}
		}
		return true;
	}

	static boolean test(int op, Value v, Value w) {
		// A null on either side fails every operator, including the inequalities 23 and 24.
		if (v.isNull() || w.isNull()) {
			return false;
		}
		switch (op) {
			case 21:
			case 22:
				return v.compareTo(w) == 0;
			case 23:
			case 24:
				return v.compareTo(w) != 0;
			case 25:
				return v.compareTo(w) < 0;
			case 26:
				return v.compareTo(w) <= 0;
			case 27:
				return v.compareTo(w) > 0;
			case 28:
				return v.compareTo(w) >= 0;
			case 201:
				return BoolValue.TRUE.equals(v.startsWithValue(w));
			case 115:
				// The pattern is built again from the operand for each element tested.
				return new LikePattern(w.asString(), null).match(v);
			default:
				throw new InternalException();
		}
	}
}
