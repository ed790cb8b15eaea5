package com.fenvedex.core;

/**
 * A second reference to a node built elsewhere (a select alias, a repeated aggregate, the shared
 * operand of BETWEEN). It reads the target's register; the target belongs to its own clause.
 */
public final class AliasNode extends QueryNode {

	final QueryNode target;

	public AliasNode(Token token, QueryNode target) {
		super(target.program, token);
		this.target = target;
		// Shares the target's register, so it reads the value the target computes instead of
		// computing it a second time.
		this.reg = target.reg;
	}

	public QueryNode getTarget() {
		return target;
	}

	@Override
	public void init() {
		super.init();
		// The target's clause may be initialized later than this one.
		if (target.vars == null) {
			target.init();
		}
		addSummary(target);
	}

	@Override
	public Class getType() {
		return target.getType();
	}

	@Override
	public void reset() {
		target.reset();
	}

	@Override
	public ClockRef getCollector() {
		// The alias reports itself as a collector, but only when its target has one.
		return (target.getCollector() != null) ? this : null;
	}

	@Override
	public boolean matchesVars(VAR var, VariableSet subVars, VariableSet expVars) {
		return target.matchesVars(var, subVars, expVars);
	}

	@Override
	public int cost(IndexDescriptor descriptor, boolean isChain) {
		return target.cost(descriptor, isChain);
	}

	@Override
	public int getKeyLength() {
		return target.getKeyLength();
	}

	@Override
	public boolean isConstant() {
		return target.isConstant();
	}

	@Override
	public boolean isIndexable() {
		return target.isIndexable();
	}

	@Override
	public double getSelectivity() {
		return target.getSelectivity();
	}

	/**
	 * The target is closed by its own clause.
	 */
	@Override
	public void close() {
	}

	@Override
	String getNodeName() {
		return "alias";
	}

	@Override
	public String toString() {
		return target.toString();
	}
}
