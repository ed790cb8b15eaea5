package com.fenvedex.core;

import java.util.Arrays;
import java.util.PriorityQueue;

/**
 * A k-way merge of the cursors of the branches of an OR (or AND) over one variable: the values of
 * the variable come in order, each once, with the mask of the branches that gave it; with a
 * required mask only the values that exactly the required branches gave pass.
 */
public final class RQI implements QueryIterator {
	
	final MergeEntry[] branches;
	
	final VAR owner;	// The iterator owner
	final PriorityQueue<MergeEntry> queue; 	// An heap of provider/item pairs
	final long requiredMask;
	final ResultMapping filter;

	Value currentValue;
	
	/** For disjunction filters. */
	final Value[] filterValues;
	
	/**
	 * Creates new merge iterator.
	 * @param owner the boolean expression that owns this iterator
	 * @param providers the merge branch providers
	 * @param requiredMask for disjunction logic, all branches or none
	 * @param filter an optional filter result mapping for disjunctions
	 * @param filterBits bit assignment for filter result mapping
	 */
	public RQI(final VAR owner, final boolean desc,
			final QueryIterator[] providers, final long requiredMask, 
			final BitArray filter, final BitArray filterBits[]) {
		
		// Create merge branches
		final int n = providers.length;
		branches = new MergeEntry[n];
		for (int i = 0; i < n; ++i)
			branches[i] = new MergeEntry(owner, providers[i], i, desc, filterBits[i]);
		
		this.owner = owner;
		this.queue = new PriorityQueue<>(Math.max(1, n));
		
		// Filter results based on a binary mask
		this.requiredMask = requiredMask;
		
		// With a zero mask every merged value is emitted; otherwise only values found in exactly
		// the required set of branches.
		if (requiredMask != 0) {
			this.filter = owner.owner.createMapping(null, filter);
			this.filterValues = (this.filter != null) ? new Value[this.filter.getRegisters().length] : null;
		} else {
			this.filter = null;
			this.filterValues = null;
		}
	}

	@Override
	public void reset() {
		
		queue.clear();
			
		for (MergeEntry entry : branches) {
			entry.source.reset();
			if (entry.advance())
				queue.add(entry);
		}	    
	}
	
	@Override
	public boolean advance() {
		
		final PriorityQueue<MergeEntry> queue = this.queue;
		while (!queue.isEmpty()) {

			// 1. Retrieve first entry
			MergeEntry entry = (MergeEntry)queue.peek();
			currentValue = entry.value;

			// Each branch owns one bit of the match mask, e.g. branches 0 and 2 give 0b101.
			long match = entry.bit;
			
			// Map filter bindings
			if (entry.filter != null) {
				// Filter bindings from each duplicate are merged into filterValues so the emitted
				// row sees all of them.
				entry.releaseFilter();					
				if (filter != null)
					saveTo(filter, filterValues);
			}
			
			// Drains every branch holding the same value, so each distinct value is considered
			// once.
			for (;;) {
				// 2. Advance current provider
				if (entry.advance())
					queue.add(queue.poll());	// Adjust key order in queue
				else {
					queue.poll(); // Remove last iterator from queue
					
					// If this was the last provider in the merge,
					// stop looking for duplicates
					if (queue.isEmpty())
						break;	
				}
				
				// 3. Check for duplicate
				entry = (MergeEntry)queue.peek();				
				// The heap keeps branches ordered by current value, so equal values are at the top
				// consecutively.
				if (!currentValue.equals(entry.value))
					break;
				
				match |= entry.bit;			
				
				// Map filter bindings
				if (entry.filter != null) {
					if (filter != null)
						loadFrom(filter, filterValues);
					entry.releaseFilter();
					if (filter != null)
						saveTo(filter, filterValues);
				}
			}

			// 4. Emit duplicate
			if (requiredMask == 0 ||
					(requiredMask == match)) { // Emit
				owner.setValue(currentValue);
				owner.refresh();
				if (this.filter != null)
					loadFrom(filter, filterValues);
				return true;
		
			// Otherwise, continue to the next duplicate
			}
		}

		return false;		
	}
	
	@Override
	public final void close() {
		
		MergeEntry[] branches = this.branches;
		for (MergeEntry entry : branches)
			entry.close();
		
		if (filter != null)
			filter.release();		
		queue.clear();
		currentValue = null;
		if (filterValues != null)
			Arrays.fill(filterValues, null);
	}
	
	/**
	 * Copies the values of the registers of a mapping to the array.
	 */
	static void saveTo(final ResultMapping mapping, final Value[] values) {
		final RegisterField[] regs = mapping.getRegisters();
		for (int i = 0; i < regs.length; i++)
			values[i] = regs[i].current();
	}

	/**
	 * Sets the registers of a mapping to the values of the array.
	 */
	static void loadFrom(final ResultMapping mapping, final Value[] values) {
		final RegisterField[] regs = mapping.getRegisters();
		for (int i = 0; i < regs.length; i++)
			regs[i].assign(values[i]);
	}

		// ---------------------------------------------------------------------
	// Merge Entry
	// ---------------------------------------------------------------------

	/**
	 * Wraps a {@link QueryIterator} to be used in a merge operation.
	 */
	static final class MergeEntry implements Comparable {
		
		final RegisterField reg;
		final QueryIterator source;
		final long bit;

		final ResultMapping filter;
		final Value[] filterValues;
		
		final boolean descending;
		
		Value value;

		MergeEntry(final VAR owner, final QueryIterator source, 
				final int index, final boolean descending,
				final BitArray bindings) {
			
			this.reg = owner.getSlot();
			this.source = source;
			// One bit of the long mask per branch.
			this.bit = 1L << index;

			this.descending = descending;
			
			// Create filter for this branch of disjuncts
			if (bindings != null) {
				this.filter = owner.owner.createMapping(null, bindings);
				this.filterValues = (this.filter != null) ? new Value[this.filter.getRegisters().length] : null;
			} else {
				this.filter = null;
				this.filterValues = null;
			}
		}
		
		public boolean advance() { 
			
			if (!source.advance())
				return false;
			
			this.value = reg.getValue();
			if (filter != null)
				saveTo(filter, filterValues);
			
			return true;
		}
		
		public void releaseFilter() {
			if (filter != null)
				loadFrom(filter, filterValues);
		}
		
		public final void close() {
			
			source.close();
			if (filter != null)
				filter.release();		
			this.value = null;
			if (filterValues != null)
				Arrays.fill(filterValues, null);
		}
		
		@Override
		public int compareTo(final Object obj) {
			int cmp = value.compareTo(((MergeEntry)obj).value);
			// Descending order negates the comparison so the heap yields the largest first.
			return descending ? -cmp : cmp;
		}
	}
}
