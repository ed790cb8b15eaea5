package com.fenvedex.core;

public final class EqualityPlan extends PathPlan {
	final QueryVariable variable;
	final boolean evaluate;
	// create
	public static EqualityPlan create(QueryPlan plan, QueryVariable var) {
		// A non-polymorphic B-tree child yields null, meaning no extraction plan.
		if (plan instanceof BTreePlan) {
			BTreePlan scan = (BTreePlan) plan;
			if (! scan.getDescriptor().isPolymorphic()) {
				return null;
			}
		}
		return new EqualityPlan(plan, var);
	}
	// ctor
	public EqualityPlan(QueryPlan plan, QueryVariable variable) {
		super(plan);
		this.variable = variable;
		// Evaluate when the child already yields the variable's register; otherwise fields are
		// retrieved, costing 100 times more and adding 2 per result to the load cost.
		evaluate = plan.matchesRegister(variable.getRegister());
		// Copied before changing, so the child's register sets stay untouched.
		boundRegisters = boundRegisters.copy();
		BitArray regset = variable.getRegisterSet();
		boundRegisters.include(regset);
		varRegisters = (BitArray[]) varRegisters.clone();
		varRegisters[variable.getIndex()] = regset;
		if (! evaluate) {
			cost *= 100.0d;
		}
		// A full-range B-tree scan gets a cost floor of size*20*100^(1+log10(size)/5): size 1
		// gives 2000, size 100 about 1.26 million.
		if (plan instanceof BTreePlan && ((BTreePlan) plan).getRange().getPercent() == 100.0) {
			int size = this.variable.getEstimatedSize();
			double factor = size * 20 * Math.pow(100d, 1 + Math.log10(size) / 5);
			if (factor > cost) {
				cost = factor;
			}
		}
		if (! evaluate) {
			loadCost += 2 * resultSize;
		}
	}
	@Override
	public void collectFields(VarRules vr, BitArray fields) {
		super.collectFields(vr, fields);
		BitArray regs = fields.copy();
		regs.union(variable.getRegisterSet());
		if (child instanceof BTreePlan && ((BTreePlan) child).isEntityScan()) {
			// no variable reg needed when used with entity scan
		}
		else {
			vr = new VarRules(vr);
			vr.add(variable);	
		}
		child.collectFields(vr, regs); 
	}
	@Override
	boolean isResultEmpty() {
		if (child instanceof BTreePlan) {
			return ((BTreePlan) child).isEntityScan();
		}
		return child.isResultEmpty();
	}
	@Override
	public boolean matchesRegister(Register register) {
		return register == variable.getRegister();
	}
	@Override
	Object[] getResultValues() {
		if (child instanceof BTreePlan && !((BTreePlan) child).isEntityScan()) {
			return null;
		}
		return super.getResultValues();
	}
	@Override
	public QueryIterator specialize(boolean managedVar) {
		if (! (child instanceof BTreePlan)) {
			return new CountingCursor(child.specialize(managedVar), variable);
		}
		BTreePlan btp = (BTreePlan) this.child;
		// Entity scans, managed variables, composite ids and restricted plans reuse the child's
		// cursor; otherwise a batch iterator extracts the fields.
		if (btp.isEntityScan() || managedVar || btp.getDescriptor().getIdLength() > 1 || restricted) {
			ResultIterator cursor = (ResultIterator) child.specialize(managedVar);
			cursor.bindVariable(variable);
			if (cursor instanceof BatchQueryIterator) {
				BatchQueryIterator extract = (BatchQueryIterator) cursor;
				extract.setSink(getSink());
			}
			return (QueryIterator) cursor;			
		}
		boolean transactional = variables.isTransactional(variable);
		BatchQueryIterator cursor = new BatchQueryIterator(query, variable, transactional, this, null, getSink(), null); 
		cursor.bindVariable(variable);
		return cursor;
	}
	@Override
	public QueryIterator nextFor(Object container) {
		return child.specialize(false);
	}
	@Override
	public Register getRegister(Object iter) {
		return variable.getRegister();
	}
	@Override
	public ExplainStep explain(ExplainStep prev) {
		ExplainStep exp = super.explain(prev);
		StringBuilder sb = new StringBuilder(128);
		sb.append(evaluate ? "Evaluate" : "Retrieve");
		sb.append(" fields in ");
		sb.append(variable.getDisplayName()).append(".");
		return describeStep(prev, exp, "Extract field values", sb.toString());
	}
	@Override
	public LogNode describe(boolean recursive) {
		LogNode node = new LogNode("extractPlan");
		addAttributes(node);
		node.setAttribute("variable", variable.getName());
		if (recursive) {
			node.addChild(child.describe(recursive));
		}
		return node;
	}
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(64);
		sb.append("extract(");
		sb.append(variable.getAlias()).append(',');
		sb.append(child);
		sb.append(')');
		return sb.toString();		
	}
}
