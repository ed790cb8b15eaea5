package com.fenvedex.core;

import java.util.Arrays;

/**
 * 
 * A query plan that reads the values of an aggregate operand directly.
 * 
 */
public final class ReadPlan extends QueryPlan {
	//
	// The aggregate operand whose values are read.
	//
	final AggregateNode operand;


	/**
	 * Creates a new fast execution plan object.
	 * 
	 * @param prg The appropriate execution program object instance.
	 * @param operand The aggregate operand whose values are read.
	 */
	public ReadPlan(final QueryProgram prg, final AggregateNode operand) {
		//
		super(prg);
		//
		this.bits = BitArray.EMPTY;
		//
		super.varBits = new BitArray[prg.getVariables().length];
		//
		this.operand = operand;
	}

	/**
	 * Always returns false.
	 */
	@Override
	public boolean uses(final VariableSet left) {
		// This plan never accepts the given rules.
		return (false);
	}

	/**
	 * Returns the given index unchanged.
	 */
	@Override
	public int getSortedCount(final QueryNode[] route, final boolean[] left, final int s, final IndexHints hints) {
		// The route position is returned unchanged, so this plan adds no index step.
		return (s);
	}

	@Override
	public QueryIterator createIterator(final boolean left) {
		// The left flag is ignored.
		return new ValueIterator(this.program, this.operand);
	}

	@Override
	public EXP explain(final EXP indent) {
		//
		final StringBuilder sb = new StringBuilder(128);
		sb.append("Read ").append(this.operand);
		//
		// Retrieve the source of the operand values for dumping it out
		//
		final IndexDescriptor desc = this.operand.getIndex();
		//
		if (desc instanceof EntityType) {
			//
			sb.append(" from type ").append(desc);
		}
		else {
			//
			final IndexDescriptor2 desc2 = (IndexDescriptor2) desc;
			// Any source other than an EntityType is assumed to be an IndexDescriptor2; any other
			// type fails the cast.
			sb.append(" from index on ");
			sb.append(Arrays.toString(desc2.getFieldNames()));
		}
		//
		sb.append('.');
		//
		return (new EXP(indent, sb.toString()));
	}

	@Override
	public LogNode toLog(final boolean pack) {
		//
		final LogNode result = new LogNode("fastValuePlan");
		//
		super.addAttributes(result);
		//
		result.addAttribute("fastOperand", operand.toString());
		//
		return (result);
	}

	@Override
	public String toString() {
		//
		final StringBuilder sb = new StringBuilder(64);
		sb.append("fast(");
		sb.append(this.operand).append(',');
		// The result type is given by its class name.
		sb.append(this.operand.getType().getName());
		sb.append(")");
		//
		return (sb.toString());
	}

	
}
