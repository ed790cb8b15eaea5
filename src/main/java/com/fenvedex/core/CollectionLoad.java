package com.fenvedex.core;

/**
 * A registered load of a collection or map field of one owner, run in the batch of its member.
 */
final class CollectionLoad {

	/** The stand-in in the owner's field, which receives the loaded container. */
	ClassProvider provider;

	/** The fetch depth for the elements. */
	int depth;

	/** The fetch callback applied to the elements. */
	FetchCallback callback;

	/** The fetch callback for values nested in the elements. */
	FetchCallback nestedCallback;
}
