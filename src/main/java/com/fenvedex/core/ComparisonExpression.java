/*
 * Comparison nodes for the query tree, one subclass per operator code 21 to 28. createComparison
 * picks the node for a parsed operator and its two linked operands. The constructor fixes
 * parameters, marks boolean literals and loaded registers, and rejects incomparable operand types.
 * bind then tries to hand the comparison to a CollectionVariable in either operand order. Each
 * subclass supplies its operator code, its selectivity estimate and an evaluate step that turns
 * two registers into a boolean result.
 */
package com.fenvedex.core;

/**
 * Comparison operator nodes (=, ==, &lt;&gt;, !=, &lt;, &lt;=, &gt;, &gt;=).
 */
public abstract class ComparisonExpression extends BaseNode {

	/**
	 * A class node compared with a literal becomes a boolean type check for any operator.
	 * Otherwise codes map to nodes: 21 Equals, 22 IdentityEquals, 23 NotEquals, 24
	 * IdentityNotEquals, 25 LessThan, 26 LessThanOrEqual, 27 GreaterThan, 28 GreaterThanOrEqual.
	 */
	public static QueryNode createComparison(final Token op, final int opType, final QueryNode concreteKid) {

		// The two operands are a linked pair: the second is reached through next of the first.
		final QueryNode otherKid = concreteKid.next;

		if (concreteKid instanceof TypeCheckNode.ClassNode && otherKid instanceof LiteralNode2) {
			return TypeCheckNode.newBooleanCheck(op, opType, concreteKid, otherKid);
		}
		else if (otherKid instanceof TypeCheckNode.ClassNode && concreteKid instanceof LiteralNode2) {
			return TypeCheckNode.newBooleanCheck(op, opType, otherKid, concreteKid);
		}

		switch (opType) {
			case 21:
			case 22: {

				// A constant compared with a variable becomes a join node.
				if (concreteKid instanceof ConstantNode && otherKid instanceof VariableNode) {
					return new JoinNode(op, false, concreteKid, otherKid);
				}
				else if (otherKid instanceof ConstantNode && concreteKid instanceof VariableNode) {
					return new JoinNode(op, false, otherKid, concreteKid);
				}
				return opType == 21 ? new Equals(op, concreteKid) : new IdentityEquals(op, concreteKid);
			}
			case 23: return new NotEquals(op, concreteKid);
			case 25: return new LessThan(op, concreteKid);
			case 26: return new LessThanOrEqual(op, concreteKid);
			case 27: return new GreaterThan(op, concreteKid);
			case 28: return new GreaterThanOrEqual(op, concreteKid);
			default:
				// Every code not handled above must be 24, or InternalException.check fails.
				InternalException.check(opType == 24);
				return new IdentityNotEquals(op, concreteKid);
		}
	}

	/**
	 * kid0 must already link to its second operand through next, since both sides are read here.
	 */
	ComparisonExpression(final Token op, final QueryNode kid0) {

		super(op, kid0);

		resultClass = boolean.class;
		// The mode is copied once at construction, so compareValues and optimizeWith keep the
		// query's mode for the node's lifetime.
		mode = program.getQuery().mode;

		final QueryNode kid1 = kid0.next;
		fixParams(kid0, kid1);

		// A literal compared with a boolean operand is treated as boolean.
		if (kid0 instanceof LiteralNode2) {
			if (TypeHelper.isBoolean(kid1.getType(), true)) ((LiteralNode2) kid0).setBooleanContext();
		}
		else if (kid1 instanceof LiteralNode2 && TypeHelper.isBoolean(kid0.getType(), true)) {
			((LiteralNode2) kid1).setBooleanContext();
		}

		// A loaded register on one side marks the other side as loaded too.
		final RegisterField reg0 = kid0.getRegister();
		kid1.getRegister();
		final RegisterField reg2 = kid1.getRegister();
		// Loading spreads in one direction only: if the first register is loaded, the second is
		// marked too, and only otherwise is the reverse tried.
		if (reg0.isLoaded()) reg2.markLoaded();
		else if (reg2.isLoaded()) reg0.markLoaded();

		// No type check when a parameter is involved.
		if (reg0 instanceof Parameter || reg2 instanceof Parameter) return;

		final Class type0 = kid0.getType();
		final Class type1 = kid1.getType();
		// An untyped operand (a parameter) is compared with anything.
		if (type0 == null || type1 == null) return;
		// Either direction of comparability is enough; otherwise the error names the operator's
		// text.
		if (TypeHelper.isComparable(type0, type1) || TypeHelper.isComparable(type1, type0)) return;

		throw op.error(Messages.INCOMPARABLE_TYPES.create(op.getText()));
	}

	/**
	 * Implement optimization using indexes/variables.
	 *
	 * @return the detached operand if optimized, or this node otherwise.
	 */
	@Override
	public QueryNode bind(final VAR ads) {

		// Try both operands, mirroring the operator for the reverse order.
		final QueryNode concreteKid = this.firstOperand;
		// The first attempt offers the second operand to optimizeWith under the operator as
		// written.
		final QueryNode otherKid = concreteKid.next;

		final int opType = getOperator();

		QueryNode newKid = optimizeWith(ads, otherKid, concreteKid, opType);
		// On failure the operands are swapped and the operator mirrored, so a < b is retried as b
		// > a.
		if (newKid == this) newKid = optimizeWith(ads, concreteKid, otherKid, mirrorOperator(opType));

		return newKid;
	}

	/**
	 * Uses one of the comparison sub-nodes to optimize the comparison
	 * operation using a variable, or returns this node.
	 */
	QueryNode optimizeWith(final VAR ads, final QueryNode kid0, final QueryNode kid1, final int opTokenType) {

		// Mode 1 is also the mode in which compareValues() uses compareNumeric(); no optimization
		// is done in it.
		if (mode == 1) return this;

		final CollectionVariable array = extractCondition(ads, kid0, kid1);
		if (array == null) return this;

		// The collection variable records this node, the remaining operand and the operator that
		// matches their order.
		array.addComparison(this, kid1, opTokenType);

		// The extracted operand is unlinked from this node so it can be returned and placed
		// elsewhere in the tree.
		kid0.parent = null;
		kid0.next = null;
		return kid0;
	}

	/**
	 * Each subclass returns its fixed code, which mirrorOperator, negateOperator and bind work
	 * with.
	 */
	public abstract int getOperator();

	/** The query mode (1 JDOQL, 2 JPQL, 3 mixed). */
	final int mode;

    /**
     * Ordering nodes use this path, which reads register values through getValue and does no null
     * handling of its own.
     */
    final int compare(final RegisterField reg1, final RegisterField reg2) {
    	return compareValues(reg1.getValue(), reg2.getValue());
   	}

	final int compareValues(final Value val1, final Value val2) {
		// In mode 1 values are compared numerically; all other modes use the natural compareTo
		// order.
		if (mode == 1) return val1.compareNumeric(val2);
		return val1.compareTo(val2);
	}

	/**
	 * Returns the mirror operator of a comparison operator.
	 */
	public static int mirrorOperator(final int opTokenType) {

		// Equality codes 21 to 24 are symmetric and map to themselves; ordering codes swap
		// direction, so 25 (<) becomes 27 (>) and 26 (<=) becomes 28 (>=).
		switch (opTokenType) {
			case 21: return 21;
			case 22: return 22;
			case 23: return 23;
			case 24: return 24;
			case 25: return 27;
			case 26: return 28;
			case 27: return 25;
			default:
				InternalException.check(opTokenType == 28);
				return 26;
		}
	}
	
	/**
	 * Returns the negation operator of a comparison operator.
	 */
	public static int negateOperator(final int opTokenType) {

		// Each code maps to its logical opposite: 21 and 23 swap, 22 and 24 swap, 25 (<) pairs
		// with 28 (>=), 26 (<=) with 27 (>). Unknown codes give -1 rather than an error.
		switch (opTokenType) {
			case 21: return 23;
			case 22: return 24;
			case 23: return 21;
			case 24: return 22;
			case 25: return 28;
			case 26: return 27;
			case 27: return 26;
			case 28: return 25;
			default: return -1;
		}
	}

	/**
	 * NotEquals and the four ordering nodes override this estimate; Equals and IdentityEquals keep
	 * it.
	 */
	@Override
	public double getSelectivity() {
		// Selectivity is 0.5 for boolean operands and 0.05 otherwise.
		return firstOperand.isBoolean() ? 0.5 : 0.05;
	}

	static class Equals extends ComparisonExpression {

		Equals(final Token op, final QueryNode stamp) {
			super(op, stamp);
		}

		@Override
		public int getOperator() {
			return 21;
		}

		@Override
		protected void evaluate(final RegisterField reg1, final RegisterField reg2) {

			final Value val1 = reg1.current();
			final Value val2 = reg2.current();
			if (val1 == null || val2 == null) {
				// A register whose value is not resolved yet (pending content) is compared by its
				// content: the result is true only when both are unresolved and sameValue holds.
				setBoolean(val1 == val2 && reg1.sameValue(reg2));
				return;
			}

			// A comparison result of 0 under the mode's ordering counts as equal.
			final int n = compareValues(val1, val2);
			setBoolean(n == 0);
		}

		@Override
		String getNodeName() {
			return "equals";
		}

		@Override
		String getSymbol() {
			return "=";
		}
	}

	static final class IdentityEquals extends Equals {

		IdentityEquals(final Token op, final QueryNode stamp) {
			super(op, stamp);
		}

		@Override
		public int getOperator() {
			return 22;
		}

		@Override
		protected void onNullPair(final RegisterField reg1, final RegisterField reg2) {
			// Identity equality holds only when both sides are null.
			setBoolean(reg1.isNull() && reg2.isNull());
		}

		@Override
		String getSymbol() {
			return "==";
		}
	}

	static class NotEquals extends ComparisonExpression {

		NotEquals(final Token op, final QueryNode stamp) {
			super(op, stamp);
		}

		@Override
		public int getOperator() {
			return 23;
		}

		@Override
		public double getSelectivity() {
			// Not-equals is assumed to match almost every row, giving 0.99.
			return 1 - 0.01;
		}

		@Override
		protected void evaluate(final RegisterField reg1, final RegisterField reg2) {
			
			final Value val1 = reg1.current();
			final Value val2 = reg2.current();
			
			if (val1 == null || val2 == null) {
				// Exact negation of the Equals rule for unresolved values: true if only one side
				// is unresolved or their contents differ.
				setBoolean(val1 != val2 || !reg1.sameValue(reg2));
			}
			else {
				final int n = compareValues(val1, val2);
				setBoolean(n != 0);
			}
		}

		@Override
		protected void onNullPair(final RegisterField reg1, final RegisterField reg2) {
			// Plain not-equals with a null pair yields a null result instead of true or false.
			setNull();
		}

		@Override
		String getNodeName() {
			return "notEquals";
		}

		@Override
		String getSymbol() {
			return "<>";
		}
	}

	static final class IdentityNotEquals extends NotEquals {

		IdentityNotEquals(final Token op, final QueryNode stamp) {
			super(op, stamp);
		}

		@Override
		public int getOperator() {
			return 24;
		}

		@Override
		public double getSelectivity() {
			// Identity not-equals keeps the 0.99 estimate of NotEquals.
			return super.getSelectivity();
		}

		@Override
		protected void onNullPair(final RegisterField reg1, final RegisterField reg2) {
			// True unless both sides are null, the negation of IdentityEquals.
			setBoolean(!reg1.isNull() || !reg2.isNull());
		}

		@Override
		String getNodeName() {
			return "notEquals";
		}

		@Override
		String getSymbol() {
			return "!=";
		}
	}

	static final class LessThan extends ComparisonExpression {

		LessThan(final Token op, final QueryNode stamp) {
			super(op, stamp);
		}

		@Override
		public int getOperator() {
			return 25;
		}

		@Override
		public double getSelectivity() {
			return 0.5;
		}

		@Override
		protected void evaluate(final RegisterField reg1, final RegisterField reg2) {
			final int n = compare(reg1, reg2);
			setBoolean(n < 0);
		}

		@Override
		String getNodeName() {
			return "lessThan";
		}

		@Override
		String getSymbol() {
			return "<";
		}
	}

	static final class LessThanOrEqual extends ComparisonExpression {

		public LessThanOrEqual(final Token op, final QueryNode stamp) {
			super(op, stamp);
		}

		@Override
		public int getOperator() {
			return 26;
		}

		@Override
		public double getSelectivity() {
			return 0.5;
		}

		@Override
		protected void evaluate(final RegisterField reg1, final RegisterField reg2) {
			final int n = compare(reg1, reg2);
			setBoolean(n <= 0);
		}

		@Override
		String getNodeName() {
			return "lessThanEq";
		}

		@Override
		String getSymbol() {
			return "<=";
		}
	}

	static final class GreaterThan extends ComparisonExpression {

		GreaterThan(final Token op, final QueryNode stamp) {
			super(op, stamp);
		}

		@Override
		public int getOperator() {
			return 27;
		}

		@Override
		public double getSelectivity() {
			return 0.5;
		}

		@Override
		protected void evaluate(final RegisterField reg1, final RegisterField reg2) {
			final int n = compare(reg1, reg2);
			setBoolean(n > 0);
		}

		@Override
		String getNodeName() {
			return "greaterThan";
		}

		@Override
		String getSymbol() {
			return ">";
		}
	}

	static final class GreaterThanOrEqual extends ComparisonExpression {

		GreaterThanOrEqual(final Token op, final QueryNode stamp) {
			super(op, stamp);
		}

		@Override
		public int getOperator() {
			return 28;
		}
		
		@Override
		public double getSelectivity() {
			return 0.5;
		}

		@Override
		protected void evaluate(final RegisterField reg1, final RegisterField reg2) {
			final int n = compare(reg1, reg2);
			setBoolean(n >= 0);
		}

		@Override
		String getNodeName() {
			return "greaterThanEq";
		}

		@Override
		String getSymbol() {
			return ">=";
		}
	}
}
