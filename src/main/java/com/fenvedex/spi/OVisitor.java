package com.fenvedex.spi;

/**
 * Receives the references that types find in values (see OType.visitRefs).
 */
public interface OVisitor {

	/**
	 * Called for each reference that OType.visitRefs finds in a value.
	 */
	void visitReference(Object value);

	/**
	 * Returns true if content that is not loaded yet is to be skipped rather than loaded.
	 */
	boolean shouldSkipPendingContent();
}
