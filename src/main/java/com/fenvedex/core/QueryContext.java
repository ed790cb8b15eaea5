package com.fenvedex.core;

/**
 * The compiler as the expression builder sees it: it takes the joins and aggregates that building
 * an expression adds to the query (QueryCompiler2 implements it).
 */
interface QueryContext {

	/**
	 * Adds a join condition (a JoinNode or an equality) that the WHERE clause must satisfy.
	 */
	void addJoin(QueryNode join);

	/**
	 * Registers an aggregate (or an aggregate reference) built in a clause.
	 */
	void addAggregate(AggregateNode aggregate);
}
