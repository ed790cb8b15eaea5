package com.fenvedex.core;

import java.util.Arrays;
import java.util.Comparator;

/**
 * ORDER BY: reads all the rows of its child, keeping the sort key values and the row (the
 * register slots the consumer needs and the result columns), sorts them and then returns them
 * in order.
 */
final class SortPlan extends PathPlan {

	final RegisterField[] keys;
	final boolean[] reversals;
	/** The sort keys; its aliases are the result columns, which are kept with each row. */
	final ResultMapping keyMapping;
	/** Computes the expressions of a row (result columns, sort keys) before the row is kept. */
	final ClockRef clockRef;

	SortPlan(QueryPlan child, RegisterField[] keys, boolean[] reversals, ResultMapping keyMapping, ClockRef clockRef) {
		super(child);
		this.keys = keys;
		this.reversals = reversals;
		this.keyMapping = keyMapping;
		this.clockRef = clockRef;
		// n log n comparisons over the results
		double n = Math.max(2, resultCount);
		cost += n * Math.log(n) / Math.log(2);
	}

	@Override
	public void prepare(VariableSet vs, BitArray mask) {
		super.prepare(vs, mask);
		// The child is prepared with the same variables and mask.
		child.prepare(vs, mask);
	}

	@Override
	public int getSortedCount(QueryNode[] sorts, boolean[] reversals, int index, IndexHints hints) {
		// This plan orders by all the requested keys itself.
		return sorts.length;
	}

	@Override
	public QueryIterator createIterator(boolean managed) {
		// The child's iterator is created unmanaged, because this cursor closes it itself after
		// reading all rows.
		return new Cursor(child.createIterator(false), getResultMapping(), keyMapping.getAliases());
	}

	@Override
	public EXP explain(EXP parent) {
		EXP exp = super.explain(parent);
		StringBuilder sb = new StringBuilder(64);
		for (int i = 0; i < keys.length; i++) {
			if (i > 0)
				sb.append(", ");
			sb.append(keys[i]);
			if (reversals[i])
				sb.append(" DESC");
		}
		return createStep(parent, exp, "Order the results of step " + exp.getStepNumber() + " by:", "  " + sb + ".");
	}

	@Override
	public LogNode toLog(boolean deep) {
		LogNode node = new LogNode("sortPlan");
		addAttributes(node);
		node.addAttribute("keys", keyMapping);
		if (deep)
			node.appendChild(child.toLog(true));
		return node;
	}

	@Override
	public String toString() {
		return "sort(" + child + "," + Arrays.toString(keys) + ")";
	}

	/**
	 * Compares the key arrays (entry 0 of a row entry) in key order, reversed where asked.
	 */
	final class RowOrder implements Comparator<Value[][]> {
		@Override
		public int compare(Value[][] r1, Value[][] r2) {
			Value[] k1 = r1[0], k2 = r2[0];
			for (int i = 0; i < k1.length; i++) {
				int c = k1[i].compareTo(k2[i]);
				// The first key that differs decides, and DESC flips its sign.
				if (c != 0)
					return reversals[i] ? -c : c;
			}
			return 0;
		}
	}

	/**
	 * Reads all the rows of the source first: for each, the listener computes the expressions of
	 * the row, then the sort keys, the register slots and the result columns are kept. The rows
	 * come back with their slots and result columns restored (nothing is computed again).
	 */
	final class Cursor implements QueryIterator {

		final QueryIterator source;
		final ResultMapping rows;
		/** The result columns (the aliases of the sort keys), or null. */
		final ResultMapping columns;
		Value[][][] sortedRows;
		int next;

		Cursor(QueryIterator source, ResultMapping rows, ResultMapping columns) {
			this.source = source;
			this.rows = rows;
			this.columns = columns;
		}

		@Override
		public void reset() {
			ObjectList<Value[][]> list = new ObjectList<>(64);
			source.reset();
			try {
				while (source.advance()) {
					// The row's expressions are computed before its keys and columns are read.
					if (clockRef != null)
						clockRef.onEvent(null);
					Value[] k = new Value[keys.length];
					for (int i = 0; i < k.length; i++)
						k[i] = keys[i].getValue();
					Value row = rows.getValue();
					Value cols = (columns != null) ? columns.getValue() : null;
					// Entry 0 holds the sort keys. Entry 1 holds the register slots and the result
					// columns (null when there are none).
					list.add(new Value[][] {k, {row, cols}});
				}
			}
			finally {
				// The source is closed even if reading a row fails.
				source.close();
			}
			sortedRows = list.toArray(new Value[list.size()][][]);
			// a stable sort keeps the scan order of equal keys
			Arrays.sort(sortedRows, new RowOrder());
			next = 0;
		}

		@Override
		public boolean advance() {
			// Before reset, or after close, there are no rows.
			if (sortedRows == null || next >= sortedRows.length)
				return false;
			Value[] entry = sortedRows[next++][1];
			// Restores the kept slots and columns instead of computing them again.
			rows.load(entry[0]);
			if (columns != null)
				columns.load(entry[1]);
			return true;
		}

		@Override
		public void close() {
			sortedRows = null;
		}
	}
}
