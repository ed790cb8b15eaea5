package com.fenvedex.core;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.NoSuchElementException;

import javax.jdo.Extent;
import javax.jdo.FetchPlan;
import javax.jdo.PersistenceManager;

/**
 * 
 * JDO Extent implementation over the instances of a candidate class.
 * 
 */
public final class ExtentImpl implements Extent {

	//
	// A reference to the 'parent' ObjectManager instance
	//
	/* package */final ObjectManager manager;

	/* package */FetchPlan2 fetchPlan;

	//
	// The meta model of the candidate class
	//
	/* package */final EntityType classMeta;

	//
	// A duplicate of the subclasses argument value
	//
	/* package */final boolean subclasses;

	//
	// All open ExtentIterator instances iterating on this Extent
	//
	/* package */final ObjectList iterators;


	/**
	 * Creates a new Extent instance.
	 * 
	 * @param manager The owning ObjectManager
	 * @param candidateClass The candidate class
	 * @param subclasses Whether subclass instances are included
	 */
	public ExtentImpl(final ObjectManager manager, final Class candidateClass, final boolean subclasses) {
		//
		this.iterators = new ObjectList(4);
		//
		this.manager = manager;
		// The registry lookup is cast to EntityType, so a candidate class that is not an entity
		// fails here with a ClassCastException.
		this.classMeta = (EntityType) this.manager.getTypeManager().getTypeOf(candidateClass);
		this.subclasses = subclasses;
		//
		this.fetchPlan = manager.currentFetchPlan();
	}


	// ----------------------------- Implemented Methods -----------------------------------


	@Override
	public PersistenceManager getPersistenceManager() {
		// The manager is cast on return, so it must also implement PersistenceManager.
		return (PersistenceManager) this.manager;
	}

	@Override
	public Class getCandidateClass() {
		// The candidate class is read back from the type metadata, not from the constructor
		// argument.
		return this.classMeta.getSysType();
	}

	@Override
	public boolean hasSubclasses() {
		return this.subclasses;
	}

	@Override
	public FetchPlan getFetchPlan() {
		//
		// Replace the plan by one owned by this Extent if it has another owner
		//
		if (this.fetchPlan.getOwner() != this) {
			// The plan taken from the manager at construction is replaced on first access, so
			// edits through this getter never touch a plan owned by someone else.
			this.fetchPlan = this.manager.createFetchPlan(this);
		}
		//
		return this.fetchPlan;
	}

	//
	// Returns a new iterator over this Extent
	//
	@Override
	public Iterator iterator() {
		// Iterators created before getFetchPlan replaced the plan keep the plan they were built
		// with.
		try {
			//
			// Obtain the Manager Monitor to solve concurrency issues when calling
			// from multiple threads
			//
			synchronized (this.manager) {
				// Every new iterator is kept in the list until close or closeAll, so iterators
				// that are never closed stay referenced by this Extent.
				final Iterator iterator =
					new ExtentIterator(this.manager, this.fetchPlan, this.classMeta, this.subclasses);
				//
				// Register the new iterator as an open iterator of this Extent
				//
				this.iterators.add(iterator);
				//
				return (iterator);
			}
		} catch (final RuntimeException bug) {
			//
			throw this.manager.onDbError(bug);
		}
	}

	//
	// Closes the specified iterator
	//
	@Override
	public void close(final Iterator iterator) {
		// Runtime failures, including the argument check below, are passed through onDbError
		// rather than rethrown as they are.
		try {
			//
			// Obtain the Manager Monitor to solve concurrency issues when calling
			// from multiple threads
			//
			synchronized (this.manager) {
				//
				// Only iterators of an Extent are accepted
				//
				if (iterator instanceof ExtentIterator == false) {
					// A null iterator fails on getClass here with a NullPointerException, not with
					// the argument message.
					throw Messages.UNEXPECTED_ARGUMENT.create(iterator.getClass().getName() + " instance",
						"an Extent iterator");
				}
				//
				((ExtentIterator) iterator).close2();
				//
				// Unregister the closed iterator
				//
				this.iterators.remove(iterator);
				//
			}
		} catch (final RuntimeException bug) {
			//
			throw this.manager.onDbError(bug);
		}
	}

	//
	// Closes all the open iterators of this Extent
	//
	@Override
	public void closeAll() {
		// Every entry is cast to ExtentIterator, which holds because only iterator() adds to the
		// list.
		try {
			//
			// Obtain the Manager Monitor to solve concurrency issues when calling
			// from multiple threads
			//
			synchronized (this.manager) {
				//
				// Close all open iterators, from the end of the list
				//
				for (int i = this.iterators.size(); i-- > 0;) {
					//
					((ExtentIterator) this.iterators.get(i)).close2();
				}
				//
				// All iterators are now closed, clear the list
				//
				this.iterators.clear();
			}
		} catch (final RuntimeException bug) {
			//
			throw this.manager.onDbError(bug);
		}
	}

	@Override
	public void close() throws Exception {
		// Closing the Extent closes all of its open iterators.
		closeAll();
	}


	// ----------------------------- Inner Classes -----------------------------


	//
	// The Extent Iterator
	//
	/* package */final static class ExtentIterator extends WriteContext implements Iterator {

		//
		// A reference to the 'parent' ObjectManager instance
		//
		/* package */final ObjectManager manager;

		//
		// A reference to the storage the entries are read from
		//
		/* package */final StorageEngine store;

		//
		// The manager's transaction-id when this iterator was created
		//
		/* package */final long txId;

		//
		// The fetch-plan used for loading the results
		//
		/* package */final FetchPlan2 fetchPlan;

		//
		// The fetch-size of the fetch-plan, initialized by the ctor'
		//
		/* package */final int fetchSize;

		//
		// A buffer of loaded results that were not returned yet
		//
		/* package */final ArrayDeque<Object> resultBuffer;

		//
		// The keys of the candidate type, used as the read cursor
		//
		/* package */final KeyChain cursor;

		//
		// Set to true after all entries have been read or the iterator was closed
		//
		/* package */boolean exhausted;

		//
		// The last primary-key value read on the previous batch
		//
		/* package */Value lastKey;

		//
		// The number of entries of the current batch, and the type of the records read (the
		// candidate type: a record of a subclass is read as one of the candidate type)
		//
		/* package */int rowCount;

		/* package */final int typeId;


		//
		// Creates a new iterator
		//
		/* package */ExtentIterator(final ObjectManager manager, final FetchPlan2 fetchPlan,
			final EntityType classMeta, final boolean subclasses) {
			//
			// Flush pending changes unless the ignore-cache mode is active
			//
			if (manager.getIgnoreCache() == false) {
				//
				manager.autoFlush();
			}
			//
			this.manager = manager;
			//
			this.txId = this.manager.getTransactionId();
			//
			this.store = manager.getStorage();
			//
			this.fetchPlan = fetchPlan;
			//
			// Initialize the fetch-size parameter from the fetch-plan
			//
			// (the optimal and the greedy sizes read batches of 256)
			this.fetchSize = fetchPlan.getFetchSize() > 0 ? fetchPlan.getFetchSize() : 256;
			//
			// Create a result buffer matching the requested fetch-size
			//
			this.resultBuffer = new ArrayDeque<Object>(Math.min(this.fetchSize, 1024) + 50);
			//
			// Obtain the keys of the candidate type (and optionally its subclasses)
			//
			this.cursor = classMeta.getExtentKeys(subclasses);
			this.typeId = classMeta.getId();
			//
			// No primary-key was read yet
			//
			this.lastKey = null;
		}

		//
		// Returns true if more results exist
		//
		@Override
		public boolean hasNext() {
			// An empty buffer does not mean the end, because the next batch may still hold rows;
			// only the exhausted flag is final.
			try {
				//
				// Obtain the Manager Monitor to solve concurrency issues when calling
				// from multiple threads
				//
				synchronized (this.manager) {
					//
					// Check whether the result buffer has filled objects
					//
					if (this.resultBuffer.isEmpty()) {
						//
						// Check if exhaustion reached earlier
						//
						if (this.exhausted) {
							//
							return (false);
						}
						//
						// Result buffer is empty, read the next batch
						//
						return (fetchNextBatch());
					}
					//
					return (true);
				}
			} catch (final RuntimeException bug) {
				//
				throw manager.onDbError(bug);
			}
		}

		//
		// Returns the next result.
		//
		@Override
		public Object next() {
			try {
				//
				// Obtain the Manager Monitor to solve concurrency issues when calling
				// from multiple threads
				//
				synchronized (this.manager) {
					//
					// Case the result buffer is empty, check for already exhaustion or read the
					// next batch
					//
					if (this.resultBuffer.isEmpty()) {
						//
						if (this.exhausted || fetchNextBatch() == false) {
							// Reached when the iterator was closed or the store returned no
							// further rows.
							throw new NoSuchElementException("No more Extent results");
						}
					}
					//
					return (this.resultBuffer.removeFirst());
				}
			} catch (final RuntimeException bug) {
				//
				throw this.manager.onDbError(bug);
			}
		}

		@Override
		public void remove() {
			// The Extent is read-only, so removal is always rejected.
			throw new UnsupportedOperationException("Cannot remove objects from Extent");
		}

		//
		// Reads the next batch of results into the result buffer. Returns false if no results
		// were read.
		//
		/* package */boolean fetchNextBatch() {
			//
			// Read the next entries from the last known primary-key into this iterator
			//
			this.rowCount = 0;
			final int max = this.fetchSize + (this.lastKey != null ? 1 : 0);
			this.store.putValueAt(this.cursor, this.lastKey, false, max, this);
			//
			// A batch shorter than the fetch-size is the last one
			//
			if (this.rowCount < max) {
				this.exhausted = true;
			}
			//
			// Case the result buffer is still empty, exit with a false to indicate
			// exhaustion
			//
			if (this.resultBuffer.isEmpty()) {
				this.exhausted = true;
				return (false);
			}
			//
			// Keep the primary-key of the last result: the next batch reads from it on, and
			// passes over it
			//
			this.lastKey = ObjectContainer.getEntityTracker(this.resultBuffer.peekLast()).getPrimaryKey();
			//
			this.manager.flushLoads();
			//
			return (true);
		}


		// ---------------------------- Storage Value Reader Methods ------------------------------


		/**
		 * Returns the manager's transaction id recorded when this iterator was created.
		 */
		@Override
		public long getTransactionId() {
			// Fixed at construction, so reads keep the transaction that was current when the
			// iterator was created.
			return (this.txId);
		}

		/**
		 * Indicates that this iteration was exhausted.
		 */
		public boolean isExhausted() {
			return (this.exhausted);
		}

		/**
		 * Returns 4 (a shared lock) if the manager locks what it reads and -1 otherwise.
		 */
		@Override
		public int getTypeCode() {
			// Only two levels are reported: 4 when the manager locks what it reads, otherwise -1.
			return (this.manager.isAutoLock() ? 4 : -1);
		}

		/**
		 * Returns the session id of the manager.
		 */
		@Override
		public SessionId getSessionId() {
			return (this.manager.getSessionId());
		}

		/**
		 * Returns the lock level of the manager's loads.
		 */
		@Override
		public int getContextId() {
			return (this.manager.getLoader().getContextId());
		}

		/**
		 * Creates and returns a new reader for the entries read from storage.
		 */
		@Override
		public ByteReader createReader() {
			// Creates a fresh reader on each call, so rows never share reader state.
			return (new ValueReader(this.manager, false));
		}

		/**
		 * Loads the next entry and appends it to the result-buffer.
		 * 
		 * @param seqno The number of the entry in this batch.
		 * @param pKey The entry primary-key value.
		 * @param reader The entry reader or null when no more entries exist.
		 */
		@Override
		public void acceptValue(final int seqno, final Value pKey, final ByteReader reader) {
			this.rowCount++;
			//
			// A null reader marks the end of the entries
			//
			if (reader == null) {
				// The end marker only sets the flag. Rows already buffered are still returned
				// before hasNext reports false.
				this.exhausted = true;
			}
			else if (this.lastKey == null || !pKey.equals(this.lastKey)) {
				//
				// Create new load request
				//
				final LoadRequest loadcon = new LoadRequest();
				//
				// Set the needed request values
				//
				loadcon.typeId = this.typeId;
				//
				loadcon.primaryKey = pKey;
				//
				loadcon.fetchPlan = this.fetchPlan;
				//
				loadcon.reader = (ValueReader) reader;
				//
				// Load the object by the manager
				//
				final Object result = this.manager.retrieve(loadcon);
				//
				// Add the loaded object to the result-buffer
				//
				this.resultBuffer.add(result);
			}
		}
		
		/**
		 * Called by ExtentImpl while it holds the manager monitor; it does not remove the iterator
		 * from the Extent list.
		 */
		void close2() {
			//
			// Mark the iterator as exhausted
			//
			this.exhausted = true;
			//
			// Clear the buffered results
			//
			this.resultBuffer.clear();
		}
		
		
	}


}
