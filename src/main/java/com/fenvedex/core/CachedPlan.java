package com.fenvedex.core;

/**
 * Plan cache entry: the compiled program of a query, keyed by the query definition.
 */
final class CachedPlan extends CacheNode {

	final QueryDefinition query;
	final int keyHash;
	QueryProgram program;

	CachedPlan(QueryDefinition query) {
		this.query = query;
		// The hash is taken once, so a query must not change its hashCode while it is cached.
		keyHash = query.hashCode();
	}

	QueryProgram getProgram() {
		return program;
	}

	void setProgram(QueryProgram program) {
		this.program = program;
	}

	@Override
	public int hashCode() {
		return keyHash;
	}

	@Override
	public boolean matchKey(Object key) {
		// Matches by equals, so equal query definitions share one cached program.
		return query.equals(key);
	}

	/**
	 * The plan cache is bounded by its count of programs, so each counts as one.
	 */
	@Override
	public int size() {
		return 1;
	}
}
