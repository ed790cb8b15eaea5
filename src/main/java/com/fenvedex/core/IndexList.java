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
		this.indexes = (type != null) ? type.getIndexes() : IndexDescriptor2.EMPTY;
	}

	@Override
	public DescNode describe() {
		return ExplainNodeFactory.explainableArrayNode("Indexes", indexes);
	}
}
