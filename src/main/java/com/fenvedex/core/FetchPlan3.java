/*
 * Wraps a child plan and, each time the child's iterator reaches a row, has every listed register
 * load its referenced object before the row is handed on. Preparing and register lookup also go to
 * the child, after this plan's own part.
 */
package com.fenvedex.core;

/**
 * Loads the stored content of the entities referenced by result registers that the plan below
 * does not load, so that each row carries the selected objects.
 */
final class FetchPlan3 extends PathPlan {

	final RegisterField[] registers;

	FetchPlan3(QueryPlan child, RegisterField[] registers) {
		super(child);
		this.registers = registers;
		// Adds 2.0 for each expected result per register; for example, a resultCount of 100 with 3
		// registers adds 600.
		loadCost += 2.0 * resultCount * registers.length;
	}

	@Override
	public void prepare(VariableSet vs, BitArray mask) {
		super.prepare(vs, mask);
		child.prepare(vs, mask);
	}

	@Override
	public boolean hasRegister(RegisterField reg) {
		// Matches by identity; a register not listed here is looked up in the child.
		for (RegisterField r : registers)
			if (r == reg)
				return true;
		return child.hasRegister(reg);
	}

	@Override
	public QueryIterator createIterator(boolean managed) {
		return new Cursor(child.createIterator(managed), registers);
	}

	@Override
	public EXP explain(EXP parent) {
		EXP exp = super.explain(parent);
		StringBuilder sb = new StringBuilder(64);
		for (RegisterField r : registers) {
			if (sb.length() > 0)
				sb.append(", ");
			sb.append(r);
		}
		return createStep(parent, exp, "Retrieve the objects of step " + exp.getStepNumber() + ":", "  " + sb + ".");
	}

	@Override
	public LogNode toLog(boolean deep) {
		LogNode node = new LogNode("fetchPlan");
		addAttributes(node);
		node.addAttribute("registers", registers.length);
		if (deep)
			node.appendChild(child.toLog(true));
		return node;
	}

	@Override
	public String toString() {
		return "fetch(" + child + ")";
	}

	static final class Cursor implements QueryIterator {

		final QueryIterator source;
		final RegisterField[] registers;

		Cursor(QueryIterator source, RegisterField[] registers) {
			this.source = source;
			this.registers = registers;
		}

		@Override
		public void reset() {
			source.reset();
		}

		@Override
		public boolean advance() {
			if (!source.advance())
				return false;
			// Loading runs only once the source has moved to a row, so each register reads that
			// row; on false nothing is loaded.
			for (RegisterField r : registers)
				r.loadReference();
			return true;
		}

		@Override
		public void close() {
			source.close();
		}
	}
}
