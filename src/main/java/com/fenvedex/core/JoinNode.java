package com.fenvedex.core;

/**
 * A join condition: the target (a variable) takes its values from the source (a navigation). A
 * collection source holds the target as an element, any other source equals it. An optional
 * join (LEFT OUTER) keeps the rows of the source side that have no match.
 */
public final class JoinNode extends BaseNode {

	final boolean optional;

	public JoinNode(Token token, boolean optional, QueryNode source, QueryNode target) {
		super(token, source);
		// The two operands may come linked in the opposite order; the source is first here.
		target.next = null;
		source.next = target;
		target.parent = this;
		this.optional = optional;
		// A join is a condition, so its result is boolean whatever its operands are.
		resultClass = boolean.class;
	}

	/**
	 * The variable that the join binds, or null if the target is not a variable.
	 */
	public VAR getVariable() {
		QueryNode target = firstOperand.next;
		// Aliases are unwrapped down to the node they stand for.
		while (target instanceof AliasNode) {
			target = ((AliasNode) target).getTarget();
		}
		return (target instanceof VariableNode) ? ((VariableNode) target).getVariable() : null;
	}

	@Override
	public boolean isOptional() {
		return optional;
	}

	@Override
	protected void evaluate(RegisterField source, RegisterField target) {
		// A collection or map source holds the target as an element; any other source must equal
		// it.
		if (firstOperand.isCollectionOrMap()) {
			setBoolean(source.contains(target));
		} else {
			setBoolean(source.sameValue(target));
		}
	}

	@Override
	String getNodeName() {
		return optional ? "outerJoin" : "join";
	}
}
