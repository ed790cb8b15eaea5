package com.fenvedex.core;

/**
 * One entry of an {@link IndexList}: an index of the type and its position in the list (inherited
 * indexes first), which is also the position of its slot in the query variables of the type.
 */
public final class IndexRef {

	final IndexDescriptor2 descriptor;
	final int position;

	/**
	 * position must match the slot of the index in the query variables of the type.
	 */
	public IndexRef(IndexDescriptor2 descriptor, int position) {
		this.descriptor = descriptor;
		this.position = position;
	}

	public IndexDescriptor2 getDescriptor() {
		return descriptor;
	}

	public int getPosition() {
		return position;
	}

	@Override
	public String toString() {
		// Shown as the position, a colon and the descriptor, e.g. "2:" followed by the descriptor.
		return position + ":" + descriptor;
	}
}
