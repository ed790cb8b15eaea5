package com.fenvedex.core;

/**
 * A registered load of a reference field of one owner, run in the batch of its member.
 */
final class ObjectLoad {

	/** The object the load is registered for (the owner in the batch). */
	Object object;

	/** The object whose field receives the loaded reference. */
	Object holder;

	/** The field. */
	ObjectMember member;

	/** The fetch depth for the loaded reference. */
	int depth;

	/** The fetch callback applied to the loaded reference. */
	FetchCallback callback;
}
