package com.fenvedex.core;

/**
 * How a database file is opened as to queries. DEFAULT opens it for direct access to its pages and
 * trees (the doctor): its query manager keeps no caches and runs no queries.
 */
public final class StoreMode implements QueryManagerFactory {

	/**
	 * This is the only instance, since the constructor is private. Its query manager ignores cache
	 * and change calls and throws on every query.
	 */
	public static final StoreMode DEFAULT = new StoreMode();

	private StoreMode() {
	}

	public QueryManager createPlan(StorageEngine storageEngine, TypeManager typeManager) {
		return new QueryManager() {

			public void clearCaches() {
			}

			public void markModified(long sequenceNumber, int type) {
			}

			public Object executeQuery(QueryRequest request, Object context) {
				throw new UnsupportedOperationException(
						"Queries are not run on a file opened in the default store mode");
			}

			public void reset() {
			}
		};
	}
}
