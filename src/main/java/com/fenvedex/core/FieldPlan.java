package com.fenvedex.core;

/**
 * Stands in a list of AND operand plans for an operand that no index serves: the operand is
 * applied as a filter to the plan merged from the others. It never runs by itself.
 */
final class FieldPlan extends QueryPlan {

	/**
	 * The operand that the merged plan applies as a filter.
	 */
	final QueryNode node;

	FieldPlan(QueryProgram program, QueryNode node) {
		super(program);
		this.node = node;
	}

	QueryNode getNode() {
		return node;
	}

	@Override
	public QueryIterator createIterator(boolean managed) {
		// mergePlans turns every field plan into a filter of another plan
		throw new InternalException();
	}

	@Override
	public LogNode toLog(boolean deep) {
		LogNode node = new LogNode("fieldPlan");
		addAttributes(node);
		// this.node, since the local node is the log node.
		node.addAttribute("filter", this.node.toString());
		return node;
	}

	@Override
	public String toString() {
		return "field(" + node + ")";
	}
}
