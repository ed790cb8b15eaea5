package com.fenvedex.jpa.criteria;

/**
 * A part of a criteria query that writes itself as JPQL.
 */
interface Renderable {

	/**
	 * Appends to the writer's text; nothing is returned.
	 */
	void writeJpql(JpqlWriter w);
}
