package com.fenvedex.core;

/**
 * The type records of a database file (tree -1) as read at one revision: each entry is a type id
 * with its schema record.
 */
public final class TypeCatalog {

	final long revision;
	final KeyDataValue[] entries;

	public TypeCatalog(long revision, KeyDataValue[] entries) {
		this.revision = revision;
		this.entries = entries;
	}

	/**
	 * The transaction in which the records were read.
	 */
	public long getRevision() {
		return revision;
	}

	/**
	 * The records, ordered by type id.
	 */
	public KeyDataValue[] getEntries() {
		// The array itself, not a copy: a change to it is seen by every holder of this catalog.
		return entries;
	}
}
