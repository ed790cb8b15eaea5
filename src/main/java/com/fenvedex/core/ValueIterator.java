package com.fenvedex.core;

/**
 * The cursor of a plan that reads the values of an aggregate operand straight from a tree: from
 * the index of the operand field (each entry gives its index value), or from the trees of an
 * entity type (each entity gives its reference). The values go to the operand's register, and
 * the aggregate accumulates them: the cursor gives one row, in which the aggregate holds its
 * result (also over no values: COUNT 0, MAX null), so read plans merge into one row.
 */
public final class ValueIterator extends ResultIterator {

	final AggregateNode operand;
	BTreeIterator iterator;
	/** True once the row of this run has been given. */
	boolean done;

	public ValueIterator(QueryProgram program, AggregateNode operand) {
		super(program, null, new RegisterField[] {operand.argument});
		this.operand = operand;
	}

	/**
	 * The trees to read: the bounds of the operand, or the trees of its index.
	 */
	KeyChain trees() {
		KeyChain bounds = operand.getBounds();
		if (bounds != null) {
			return bounds;
		}
		IndexDescriptor index = operand.getIndex();
		if (index instanceof EntityType) {
			KeyChain chain = null;
			// Each id goes in front of the chain built so far, so the chain holds the ids in
			// reverse order of getTypeIds.
			for (int type : ((EntityType) index).getTypeIds(true)) {
				chain = new KeyChain(type, false, chain);
			}
			return chain;
		}
		return new KeyChain(index.getIndexId(), false, null);
	}

	@Override
	public void reset() {
		super.reset();
		// Closes the cursor of a previous run before a new one replaces it.
		if (iterator != null) {
			iterator.close();
		}
		done = false;
		KeyChain trees = trees();
		// No cursor is opened when trees() gives no chain, as for an entity type without type ids;
		// advance then gives the row with the result over no values.
		iterator = (trees != null) ? program.getContext().getStore().openCursor(this, trees, AnyValueSpec.ALL, false) : null;
	}

	@Override
	public boolean advance() {
		// Only one row per run; reset clears done for the next run.
		if (done) {
			return false;
		}
		Object[] states = new Object[operand.assignSlot(0)];
		// The cursor was opened with this iterator as receiver, so entries reach the register
		// through addRow or addPair. matched is cleared after each accumulate so an entry is
		// counted once.
		while (iterator != null && iterator.hasMore()) {
			if (matched) {
				operand.accumulate(states);
				matched = false;
			}
		}
		// The cursor is closed as soon as the values are used up, not only at close().
		if (iterator != null) {
			iterator.close();
			iterator = null;
		}
		// finish runs also when no value was read, so the row holds COUNT 0 or MAX null.
		operand.finish(states);
		done = true;
		return true;
	}

	/**
	 * An entity gives its reference.
	 */
	@Override
	public void addRow(int typeId, Value value, RowData fetched) {
		treeId = typeId;
		registers[0].setRefValue(new RefValue(typeId, value));
		check();
	}

	/**
	 * An index entry gives its index value.
	 */
	@Override
	public void addPair(Value indexValue, Value objectKey) {
		registers[0].assign(indexValue);
		check();
	}

	@Override
	public void close() {
		if (iterator != null) {
			iterator.close();
			iterator = null;
		}
		super.close();
	}
}
