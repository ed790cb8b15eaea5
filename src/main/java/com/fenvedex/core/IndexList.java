package com.fenvedex.core;

/**
 * The indexes of an entity type that queries can use: its own active indexes and the inherited
 * ones, in their positions (inherited indexes first).
 */
public final class IndexList implements Describable {

	/** The list of a type whose indexes are not collected yet. */
	public static final IndexList NONE = new IndexList(null);

	final EntityType type;
	final IndexDescriptor2[] indexes;

	public IndexList(EntityType type) {
		this.type = type;
		// A null type, as in NONE, has no indexes.
		this.indexes = (type != null) ? type.getIndexes() : IndexDescriptor2.EMPTY;
	}

	IndexRef[] entries;

	/**
	 * The indexes with their positions in the list.
	 */
	public IndexRef[] getEntries() {
		// The entries are built on first use and kept; an entry's number is its place in the
		// type's index list.
		if (entries == null) {
			IndexRef[] refs = new IndexRef[indexes.length];
			for (int i = 0; i < refs.length; i++) {
				refs[i] = new IndexRef(indexes[i], i);
			}
			entries = refs;
		}
		return entries;
	}

	@Override
	public DescNode describe() {
		return ExplainNodeFactory.explainableArrayNode("Indexes", indexes);
	}
}
