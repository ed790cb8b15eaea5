/*
 * Plans the extraction of a variable's entities over a child plan. The child's results are bound
 * to the variable's register, and either the child's iterator delivers them or the referenced
 * entities are fetched in one batch. Construction adds the variable's register set to the
 * inherited bits. It also raises cost when the child does not already fill that register or scans
 * a full B-tree range.
 */
package com.fenvedex.core;

public final class EqualityPlan extends PathPlan {
	final VAR variable;
	final boolean evaluate;
	// create
	public static EqualityPlan create(QueryPlan plan, VAR var) {
		// A B-tree child whose descriptor is not polymorphic yields null and gets no extract plan;
		// any other child is wrapped.
		if (plan instanceof BTreePlan) {
			BTreePlan scan = (BTreePlan) plan;
			if (! scan.getDescriptor().isPolymorphic()) {
				return null;
			}
		}
		return new EqualityPlan(plan, var);
	}
	// ctor
	public EqualityPlan(QueryPlan plan, VAR variable) {
		super(plan);
		this.variable = variable;
		// evaluate is true when the child already fills the variable's register; otherwise cost is
		// multiplied by 100 and load cost grows by twice the result count.
		evaluate = plan.matchesRegister(variable.getSlot());
		bits = bits.copy();
		BitArray regset = variable.getRegisterSet();
		bits.union(regset);
		varBits = varBits.clone();
		varBits[variable.getIndex()] = regset;
		if (! evaluate) {
			cost *= 100.0d;
		}
		if (plan instanceof BTreePlan && ((BTreePlan) plan).getRange().getPercent() == 100.0) {
			int size = this.variable.getTypeCount();
			// With a full-range B-tree child, cost is raised to at least
			// size·20·100^(1+log10(size)/5). For example, a type count of 10 gives 200·100^1.2,
			// about 50,238.
			double factor = size * 20 * Math.pow(100d, 1 + Math.log10(size) / 5);
			if (factor > cost) {
				cost = factor;
			}
		}
		if (! evaluate) {
			loadCost += 2 * resultCount;
		}
	}
	@Override
	public void prepare(VariableSet vr, BitArray fields) {
		super.prepare(vr, fields);
		BitArray regs = fields.copy();
		regs.union(variable.getRegisterSet());
		// An entity scan needs no variable slot; other children see the variable in a new set
		// built from vr.
		if (child instanceof BTreePlan && ((BTreePlan) child).isEntityScan()) {
			// no variable reg needed when used with entity scan
		}
		else {
			vr = new VariableSet(vr);
			vr.add(variable);	
		}
		child.prepare(vr, regs); 
	}
	@Override
	boolean isResultEmpty() {
		// A B-tree child is empty here exactly when it is an entity scan.
		if (child instanceof BTreePlan) {
			return ((BTreePlan) child).isEntityScan();
		}
		return child.isResultEmpty();
	}
	@Override
	public boolean matchesRegister(RegisterField register) {
		return register == variable.getSlot();
	}
	@Override
	Object[] getValueSources() {
		// A B-tree child that is not an entity scan offers no value sources.
		if (child instanceof BTreePlan && !((BTreePlan) child).isEntityScan()) {
			return null;
		}
		return super.getValueSources();
	}
	@Override
	public QueryIterator createIterator(boolean managedVar) {
		// Other children are wrapped in a counting cursor for the variable.
		if (! (child instanceof BTreePlan)) {
			return new CountingCursor(child.createIterator(managedVar), variable);
		}
		BTreePlan btp = (BTreePlan) this.child;
		// Entity scans, managed variables, multi-part ids and nested plans use the child's own
		// iterator bound to the variable. A batch iterator among them gets the result mapping as
		// its sink.
		if (btp.isEntityScan() || managedVar || btp.getDescriptor().getIdLength() > 1 || nested) {
			ResultIterator cursor = (ResultIterator) child.createIterator(managedVar);
			cursor.bindVariable(variable);
			if (cursor instanceof BatchQueryIterator) {
				BatchQueryIterator extract = (BatchQueryIterator) cursor;
				extract.setSink(getResultMapping());
			}
			return (QueryIterator) cursor;			
		}
		// Otherwise a batch iterator over this plan is created, transactional when the variable is
		// required.
		boolean transactional = requiredVars.contains(variable);
		BatchQueryIterator cursor = new BatchQueryIterator(program, variable, transactional, this, null, getResultMapping(), null); 
		cursor.bindVariable(variable);
		return cursor;
	}
	/**
	 * Batch path of createIterator: collects the references that the child yields for the
	 * variable and fetches their entities into the iterator in one batch.
	 */
	@Override
	public void runBatch(MetamodelStore mst, ResultMapping mapping, BatchQueryIterator iter, Object state) {
		// The child is drained first, collecting each RefValue from the variable's register and
		// skipping other values. The batch runs only when the collected changes hold lists.
		// Source, change set and context are closed in turn, even when a step fails.
		EntityVectorContext cx = new EntityVectorContext(program.getTempStore(), true, "ExtractQP_");
		try {
			QueryIterator source = child.createIterator(false);
			source.reset();
			try {
				while (source.advance()) {
					Value value = variable.getSlot().getValue();
					if (value instanceof RefValue)
						cx.add((RefValue) value);
				}
			} finally {
				source.close();
			}
			ChangeSet cs = cx.getChanges();
			try {
				if (cs.getLists().length > 0)
					processEntityBatch(mst, cs, iter);
			} finally {
				cs.close();
			}
		} finally {
			cx.close();
		}
	}
	public QueryIterator nextFor(Object container) {
		// The container is ignored; each call starts a new child iterator.
		return child.createIterator(false);
	}
	public RegisterField getRegister(Object iter) {
		return variable.getSlot();
	}
	@Override
	public EXP explain(EXP prev) {
		EXP exp = super.explain(prev);
		StringBuilder sb = new StringBuilder(128);
		// Evaluate or Retrieve in the step text follows the evaluate flag.
		sb.append(evaluate ? "Evaluate" : "Retrieve");
		sb.append(" fields in ");
		sb.append(variable.describe()).append(".");
		return createStep(prev, exp, "Extract field values", sb.toString());
	}
	@Override
	public LogNode toLog(boolean recursive) {
		LogNode node = new LogNode("extractPlan");
		addAttributes(node);
		node.addAttribute("variable", variable.getName());
		if (recursive) {
			node.appendChild(child.toLog(recursive));
		}
		return node;
	}
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(64);
		sb.append("extract(");
		sb.append(variable.getName()).append(',');
		sb.append(child);
		sb.append(')');
		return sb.toString();		
	}
}
