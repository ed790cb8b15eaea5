package com.fenvedex.core;

/**
 * A plan step that produces the rows of a BatchQueryIterator at once, in one batch request to the
 * store, instead of row by row.
 */
public interface BatchRunner {

	/**
	 * Runs the batch: the rows found go to the iterator (addRow). mapping holds the registers of
	 * the values that are passed along with each key, or is null; state is the runner's own.
	 */
	void runBatch(MetamodelStore store, ResultMapping mapping, BatchQueryIterator iterator, Object state);
}
