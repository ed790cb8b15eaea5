package com.fenvedex.core;

/**
 * Runs the queries that the type layer needs on behalf of an object manager, e.g. the loading of
 * inverse (mapped by) members by a ReferenceResolver.
 */
public abstract class AbstractExecutor {

	/**
	 * Runs a query and returns its result in the requested form: 1 the query result itself, 2 the
	 * first result (or null), 3 a list, 4 a set, 5 a map. The definition is the query text.
	 */
	public abstract Object runQuery(Object definition, Object param, int type);
}
