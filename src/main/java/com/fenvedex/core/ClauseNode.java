package com.fenvedex.core;

/**
 * A clause of a query (WHERE, SELECT, GROUP BY, ORDER BY, ...) or the root that holds the
 * clauses: a list of nodes, evaluated together.
 */
public final class ClauseNode extends BaseNode {

	final String name;

	public ClauseNode(QueryProgram program, Token token) {
		super(program, token);
		// A clause built without a token, such as the root, is named "clause".
		this.name = (token != null) ? token.getText() : "clause";
	}

	public ClauseNode(QueryProgram program, String name) {
		super(program, null);
		this.name = name;
	}

	/**
	 * Appends a node to the clause.
	 */
	public void setNode(QueryNode node) {
		node.parent = this;
		if (firstOperand == null) {
			firstOperand = node;
			return;
		}
		// Nodes keep the order in which they were appended; each append walks the whole list to
		// reach its end.
		QueryNode last = firstOperand;
		while (last.next != null) {
			last = last.next;
		}
		last.next = node;
	}

	/**
	 * Makes a node (e.g. an AND of several conditions) the only node of the clause.
	 */
	public void setCondition(QueryNode node) {
		node.parent = this;
		// Replaces the head of the list, so nodes appended before are no longer reached from this
		// clause.
		firstOperand = node;
	}

	/**
	 * The registers of the clause's nodes, in order.
	 */
	public ResultMapping getResultMapping() {
		// One register per node reached through next; the array length must match that count.
		RegisterField[] registers = new RegisterField[getOperandRank()];
		int i = 0;
		for (QueryNode node = firstOperand; node != null; node = node.next) {
			registers[i++] = node.getRegister();
		}
		return new ResultMapping(registers);
	}

	@Override
	public Class getType() {
		// Only a one-node clause has the type of its node; a clause with no nodes or several nodes
		// is typed Object[].
		return (firstOperand != null && firstOperand.next == null) ? firstOperand.getType() : Object[].class;
	}

	/**
	 * Evaluates every node of the clause. A clause of one node (a condition) takes its value.
	 */
	@Override
	public void reset() {
		for (QueryNode node = firstOperand; node != null; node = node.next) {
			node.reset();
		}
		if (firstOperand != null && firstOperand.next == null) {
			// A clause with no nodes or several nodes leaves its own register as it was.
			copyFrom(firstOperand.reg);
		}
	}

	/**
	 * The clause, when any of its nodes is computed per row; otherwise null.
	 */
	@Override
	public ClockRef getCollector() {
		for (QueryNode node = firstOperand; node != null; node = node.next) {
			if (node.getCollector() != null) {
				// Returns the clause itself, not the node's collector, so the whole clause is
				// handled per row.
				return this;
			}
		}
		return null;
	}

	@Override
	String getNodeName() {
		return name;
	}

	@Override
	public String toString() {
		return joinOperands();
	}
}
