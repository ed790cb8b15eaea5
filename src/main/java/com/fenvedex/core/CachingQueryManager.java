/*
 * Runs queries for one storage engine and session pair. Two optional bounded caches sit in front
 * of compilation and execution: one holds compiled programs keyed by the query definition, the
 * other holds result copies keyed by the whole request. executeQuery first decodes serialized
 * arguments and returns a still-valid cached result when the request qualifies. Otherwise it
 * reuses or compiles a program, runs it against the latest committed transaction id, and stores
 * the program and, outside transactions, a copy of the result. markModified records per-type
 * modification times, which isCacheValid compares with a cached result's timestamp, and cache
 * reads and writes happen under the instance monitor.
 */
package com.fenvedex.core;

public final class CachingQueryManager extends AbstractCompiler implements QueryManager {
    /**
     * Shared factory that builds one manager for each storage and session pair passed to
     * createPlan.
     */
    public static final QueryManagerFactory factory = new CachingFactory();

    final StorageEngine storage;

    final TypeManager session;
    /**
     * Null when the configured result cache size is zero. resultTimes is allocated and dropped
     * together with it, so isCacheValid can rely on resultTimes whenever a cached result exists.
     */
    BoundedHashCache resultCache;
    /**
     * Latest modification record per type index, filled by markModified and read by isCacheValid.
     */
    IntObjectMap resultTimes;

    /**
     * Null when the configured plan cache size is zero. It is keyed by QueryDefinition, so that
     * class's equals and hashCode decide which queries share a compiled program.
     */
    BoundedHashCache planCache;
    /**
     * Counters behind the statistics getters; queryCount is incremented outside the monitor, while
     * the two hit counters change only inside it.
     */
    long queryCount;
    long cacheHitCount;
    long planHitCount;
    final LogChannel logger = queryConfig.getLogger("query.manager");
    /**
     * Both flags are evaluated once when the manager is built, so later changes to the logger
     * level do not affect this instance.
     */
    final boolean logEnabled = logger.isLoggable(100);
    final boolean timingEnabled = logger.isLoggable(200);

    /**
     * Factory
     */
    public static class CachingFactory implements QueryManagerFactory {
        public QueryManager createPlan(final StorageEngine storage, final TypeManager session) {
            return new CachingQueryManager(storage, session);
        }
    }

    /**
     * Constructor
     */
    public CachingQueryManager(final StorageEngine storage, final TypeManager session) {
        super(storage.getConfig());
        this.storage = storage;
        this.session = session;

        // Allocate up to 25% of free memory to the result cache, or to the configured maximum:
        final long cacheSize = queryConfig.resultCacheSize;
        if (cacheSize == 0) {
            resultCache = null;
            resultTimes = null;
        } else if (resultCache == null) {
            // The bound is the smaller of a quarter of free memory and the configured size: free
            // memory 400 with a configured 50 gives 50, while free memory 120 gives 30. The plan
            // cache instead passes its size as the third argument and zero as the fourth.
            final long maxSize = Math.min(SystemInfo.freeMemory2() / 4, cacheSize);
            resultCache = new BoundedHashCache(29, 0.4f, 0, maxSize);
            resultTimes = new IntObjectMap(23, 0.5f);
        } else {
            resultCache.setCapacity(cacheSize);
        }

        final int planSize = queryConfig.planCacheSize;
        if (planSize == 0) {
            planCache = null;
        } else if (planCache == null) {
            planCache = new BoundedHashCache(29, 0.4f, planSize, 0);
        } else {
            planCache.setCapacity(planSize);
        }
    }

    public long getQueryCount() {
        return queryCount;
    }

    public long getCacheHitCount() {
        return cacheHitCount;
    }

    public long getPlanHitCount() {
        return planHitCount;
    }

    /**
     * Returns either a copy of a cached QueryResult or the freshly executed one. A null context is
     * replaced by an InMemoryResult, so the program always receives an ObjectSource.
     */
    public Object executeQuery(final QueryRequest request, final Object context) {
        final QueryDefinition query = request.getQuery();

        final long id = request.getTransactionId();
        // Arguments given unserialized (the in-memory runs) are not part of the request's key
        final boolean hasParams = request.getArgValues() != null || request.getResult() != null;
        ObjectSource result = (ObjectSource)context;
        QueryResult queryResult;
        queryCount++;
        // Zero when timing is off; the elapsed time is only computed under the same flag at the
        // end.
        long startTimestamp = !timingEnabled ? 0 : System.currentTimeMillis();
        final int limit = query.limit;

        // Logging:
        if (logEnabled) {
            // With logging on, arguments are decoded before the request is logged so the record
            // shows them; the later !logEnabled check then skips a second decoding.
            result = loadPendingContent(request, result, id);
            logger.log(request.toLogRecord());
        }

        if (resultCache != null) {
            // Caching:
            if (!hasParams && !query.skipResultCache && limit == -1 && !query.isModifying()) {
                synchronized (this) {
                    final CachedResult cachedResult = (CachedResult)resultCache.get(request);
                    if (cachedResult != null) {
                        if (isCacheValid(cachedResult)) {
                            final QueryResult cResult = cachedResult.getResult();
                            if (logEnabled) {
                                logger.log(cResult.describe("validCachedQueryResponse"));
                            }
                            cacheHitCount++;
                            // The cache keeps its own copy and every hit hands out a further copy,
                            // so callers cannot alter the cached data.
                            return cResult.copy();
                        } else {
                            // Expired
                            if (logEnabled) {
                                logger.log(cachedResult.getResult().describe("invalidCachedQueryResponse"));
                            }
                            // A stale entry is evicted at once, so the next identical request
                            // executes again and can store a fresh result.
                            resultCache.remove(cachedResult);
                        }
                    }
                }
            }
        }

        if (!logEnabled) {  // Pending content was not loaded for logging
            result = loadPendingContent(request, result, id);
        }
        if (result == null) {  // A query run in the store reads entities as references
            result = new InMemoryResult(storage, session, id);
        }

        // Try to avoid compilation:
        CachedPlan cachedPlan = null;
        QueryProgram program = null;
        synchronized (this) {
            if (planCache != null && !query.skipPlanCache) {
                cachedPlan = (CachedPlan)planCache.get(query);
                if (cachedPlan != null) {
                    program = cachedPlan.getProgram();
                }
            }
            // Compilation runs inside the monitor, so concurrent calls compile one at a time.
            // request.getResult(), which now holds any decoded arguments, is passed to the
            // compiler as its context.
            if (program == null) {
                // Compile the query:
                program = new QueryCompiler2(query, request.getResult(), storage, session).compile();
                if (logEnabled) {
                    logger.log(program.describe("newQueryProgram"));
                }
            } else {
                planHitCount++;
                if (logEnabled) {
                    logger.log(program.describe("cachedQueryProgram"));
                }
            }
        }

        // Execute the query program, on the state of the last commit (the time of a cached result):
        request.setSequenceNumber(storage.getMetadata().getTransactionId());
        queryResult = program.execute(request, limit, result);

        if (logEnabled) {
            logger.log(queryResult.describe("newQueryResponse"));
        }

        synchronized (this) {
            if (planCache != null) {
                // A null cachedPlan means a miss or a skipped lookup, so a new entry is added even
                // for skipPlanCache queries; an existing entry just gets the program set again.
                if (cachedPlan == null) {
                    planCache.put(cachedPlan = new CachedPlan(query));
                }
                cachedPlan.setProgram(program);
            }

            // The stored entry holds a copy of the result together with the program's table ids,
            // which isCacheValid later checks against the markModified records.
            if (resultCache != null &&
                id <= 0L &&
                program.isCacheable() &&
                queryResult.isSerializable()) {
                // Cache results only outside of a transaction:
                final CachedResult cachedResult = new CachedResult(request, queryResult.copy(), program.getTableIds());
                resultCache.put(cachedResult);
            }
        }

        if (timingEnabled) {
            // Builds one line with the query text, the result size and the milliseconds elapsed
            // since startTimestamp.
            final StringBuilder text = new StringBuilder(64).append("Query \"");
            text.append(request.getQuery().queryText).append("\" => ");
            text.append(queryResult.getResultSize()).append(" results in ");
            text.append(System.currentTimeMillis() - startTimestamp).append(" milliseconds.");
            logger.log(text.toString());
        }

        return queryResult;
    }

    /**
     * Decodes serialized arguments from argBytes, once, into the request's result, either as a map
     * keyed by name or as an array. When the request already has a result or carries no bytes, the
     * given ObjectSource is returned unchanged. A missing ObjectSource is created first because
     * the reader is built on it.
     */
    ObjectSource loadPendingContent(final QueryRequest request, ObjectSource result, final long id) {
        // Pending content:
        if (request.getResult() == null && request.getArgBytes() != null) {
            if (result == null) {
                result = new InMemoryResult(storage, session, id);
            }
            ValueReader pendingReader = new ValueReader(result, true);
            pendingReader.setPendingContentEnabled(false);
            pendingReader.setBytes(request.getArgBytes(), 0);
            int size = pendingReader.readInt();
            if (size == 0) {  // No pending arguments
                return result;
            }
            // Every element occupies at least one byte of the argument buffer:
            if (size < 0 || size > request.getArgBytes().length) {
                // Example: a 6-byte buffer that claims 10 arguments is rejected here, as is any
                // negative count.
                throw new IllegalArgumentException("Invalid query argument count: " + size);
            }
            if (pendingReader.readBoolean()) {  // Map content
                // The capacity is twice the count plus one, for example 7 for 3 named arguments.
                // Each entry is read as a string name followed by its element.
                final ObjectHashMap map = new ObjectHashMap((size << 1) + 1, 0.5f);
                for (int i = 0; i < size; i++) {
                    map.put(pendingReader.readString(), pendingReader.readElement());
                }
                // Storing the decoded arguments as the request's result makes any later call skip
                // decoding, because the first condition then fails.
                request.setResult(map);
            } else {  // Array content
                final Object[] values = new Object[size];
                for (int i = 0; i < size; i++) {
                    values[i] = pendingReader.readElement();
                }
                request.setResult(values);
            }
        }
        return result;
    }

    /**
     * Creates the record for a type index on its first modification and otherwise passes the new
     * timestamp to the existing record. It does nothing when result caching is off.
     */
    public void markModified(final long timestamp, final int typeIndex) {
        // Tables:
        if (resultTimes != null) {
            LongValue.Timestamp2 last = (LongValue.Timestamp2)resultTimes.get(typeIndex);
            if (last == null) {
                resultTimes.put(typeIndex, new LongValue.Timestamp2(timestamp));
            } else {
                last.touch(timestamp);
            }
        }
    }

    /**
     * A cached result stays valid only if its timestamp is not older than the storage metadata
     * timestamp and no type it read has a record beyond it. Example: a result cached at 100 that
     * read type index 5 expires once the value recorded for index 5 exceeds 100. Records for types
     * it did not read are ignored, and types that were never recorded pass.
     */
    boolean isCacheValid(final CachedResult cachedResult) {
        final long timestamp = cachedResult.getTimestamp();
        final int[] tableIds = cachedResult.getIds();
        if (timestamp < storage.getMetadata().getTimestamp()) {
            return false;  // Read with the types of a former schema
        }
        if (tableIds == null) {  // Global cache
            return timestamp >= storage.getMetadata().getTimestamp();
        }
        // Query-specific cache:
        for (int i : tableIds) {
            LongValue.Timestamp2 tableTime = (LongValue.Timestamp2)resultTimes.get(i);
            if (tableTime != null && tableTime.getValue() > timestamp) {
                return false;  // Expired
            }
        }
        return true;
    }

    /**
     * Drops all cached results and plans; the per-type modification records in resultTimes are
     * kept.
     */
    public void clearCaches() {
        if (resultCache != null) {
            resultCache.clear();
        }
        if (planCache != null) {
            planCache.clear();
        }
    }

    /**
     * Has no effect here; caches are emptied only through clearCaches.
     */
    public void reset() {
    }
}
