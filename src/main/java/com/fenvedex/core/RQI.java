package com.fenvedex.core;

import java.util.Arrays;

public final class RQI implements QYI {
	
	final MergeEntry[] branches;
	
	final VAR owner;	// The iterator owner
	final HEP queue; 	// An heap of provider/item pairs
	final long requiredMask;
	final VOB filter;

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
			final QYI[] providers, final long requiredMask, 
			final BIT filter, final BIT filterBits[]) {
		
		// Create merge branches
		final int n = providers.length;
		branches = new MergeEntry[n];
		for (int i = 0; i < n; ++i)
			branches[i] = new MergeEntry(owner, providers[i], i, desc, filterBits[i]);
		
		this.owner = owner;
		this.queue = new HEP(n);
		
		// Filter results based on a binary mask
		this.requiredMask = requiredMask;
		
		// With a zero mask every merged value is emitted; otherwise only values found in exactly
		// the required set of branches.
		if (requiredMask != 0) {
			this.filter = owner.createMapping(filter, false);
			this.filterValues = (this.filter != null) ? new Value[this.filter.getSlots().length] : null;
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
	public boolean next() {
		
		final HEP queue = this.queue;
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
				filter.saveTo(filterValues);
			}
			
			// Drains every branch holding the same value, so each distinct value is considered
			// once.
			for (;;) {
				// 2. Advance current provider
				if (entry.advance())
					queue.adjustTop();	// Adjust key order in queue
				else {
					queue.removeTop(); // Remove last iterator from queue
					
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
					filter.loadFrom(filterValues);
					entry.releaseFilter();
					filter.saveTo(filterValues);
				}
			}

			// 4. Emit duplicate
			if (requiredMask == 0 ||
					(requiredMask == match)) { // Emit
				owner.assign(currentValue);
				if (this.filter != null)
					filter.loadFrom(filterValues);
				return true;
		
			// Otherwise, continue to the next duplicate
			}
		}

		return false;		
	}
	
	@Override
	public final void release() {
		
		MergeEntry[] branches = this.branches;
		for (MergeEntry entry : branches)
			entry.release();
		
		if (filter != null)
			filter.release();		
		queue.clear();
		currentValue = null;
		if (filterValues != null)
			Arrays.fill(filterValues, null);
	}
	
	// ---------------------------------------------------------------------
	// Merge Entry
	// ---------------------------------------------------------------------

	/**
	 * Wraps a {@link QYI} to be used in a merge operation.
	 */
	static final class MergeEntry implements Comparable {
		
		final REG reg;
		final QYI source;
		final int bit;

		final VOB filter;
		final Value[] filterValues;
		
		final boolean descending;
		
		Value value;

		MergeEntry(final VAR owner, final QYI source, 
				final int index, final boolean descending,
				final BIT bindings) {
			
			this.reg = owner.getSlot();
			this.source = source;
			// The bit is an int shift, so indexes 31 and up wrap and overlap.
			this.bit = 1 << index;

			this.descending = descending;
			
			// Create filter for this branch of disjuncts
			if (bindings != null) {
				this.filter = owner.createMapping(bindings, false);
				this.filterValues = (this.filter != null) ? new Value[this.filter.getSlots().length] : null;
			} else {
				this.filter = null;
				this.filterValues = null;
			}
		}
		
		public boolean advance() { 
			
			if (!source.next())
				return false;
			
			this.value = reg.getValue();
			if (filter != null)
				filter.saveTo(filterValues);
			
			return true;
		}
		
		public void releaseFilter() {
			if (filter != null)
				filter.loadFrom(filterValues);
		}
		
		public final void release() {
			
			source.release();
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
