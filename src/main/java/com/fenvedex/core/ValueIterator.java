package com.fenvedex.core;

/**
 * The cursor of a plan that reads the values of an aggregate operand straight from a tree: from
 * the index of the operand field (each entry gives its index value), or from the trees of an
 * entity type (each entity gives its reference). The values go to the operand's register.
 */
public final class ValueIterator extends ResultIterator {

	final AggregateNode operand;
	BTreeIterator iterator;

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
		if (iterator != null) {
			iterator.close();
		}
		KeyChain trees = trees();
		iterator = (trees != null) ? program.getContext().getStore().openCursor(this, trees, AnyValueSpec.ALL, false) : null;
	}

	@Override
	public boolean advance() {
		while (iterator != null) {
			if (!iterator.hasMore()) {
				iterator.close();
				iterator = null;
				return false;
			}
			if (matched) {
				return true;
			}
		}
		return false;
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
