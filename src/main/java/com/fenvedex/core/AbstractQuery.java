package com.fenvedex.core;

import jakarta.persistence.Tuple;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

public abstract class AbstractQuery {    

    // The embedded query definition.
    protected QueryDefinition def;
    
    // Definition clone for requests, built lazily.
    protected QueryDefinition cachedDef;
    
    // Query status flag.
    protected boolean prepared;
    
    // Reference to the current persistence session.
    protected ObjectManager db;
    
    // Reference to the query execution aspect of the session.
    protected QueryExecutor executor;
    
    // Cache by-passing flag.
    protected boolean ignoreCache; 
    
    // Query-specific hint-type properties.
    protected ObjectHashMap properties;
    
    // Actual query parameters to be used on the next execution.
    protected Object[] params;
    
    // Fetch-plan for the next execution.
    protected FetchPlan2 fetchMode;

    // Paging parameters.
    protected long offset = -1;
    /**
     * Long.MAX_VALUE means no limit, and an offset of -1 means none.
     */
    protected long limit = Long.MAX_VALUE;
    
    /**
     * Represents the execution plan of the latest data query.
     */
    protected String planText;
    
    /**
     * Creates a new query object according to the specified definition.
     * 
     * @param def A query definition.
     */
    protected AbstractQuery(QueryDefinition def) {
        // The definition is cloned, so changes here never affect the caller's definition.
        copyDef(def);
        // Mode 3 is the default language mode, matching the fallback for unrecognized language
        // hints.
        this.def.mode = 3;
    }

    /**
     * Creates a new query instance. 
     */
    protected AbstractQuery() {
        this(new QueryDefinition());
    }

    /**
     * Creates a new query instance bound to a session.
     *
     * @param queryString The query's language-specific text. 
     * @param db The binding session.
     * @param resultClass The declared type of the query result's instances.
     */
    protected AbstractQuery(String queryString, ObjectManager db, Class resultClass) {
        this();
        this.def.queryText = queryString;
        this.def.resultClass = resultClass;
        if (resultClass != null) {
            this.def.typeHint = resultClass.getName();
        }
        // A Tuple result class sets the tuple flag.
        this.def.tupleResult = (resultClass == Tuple.class);
        bindDb(db);
    }
    
    /**
     * Copies the state of a query definition to this query instance's internal members.
     * 
     * @param def A query definition.
     */
    protected final void copyDef(QueryDefinition def) {
        this.def = (QueryDefinition)def.clone();
        invalidate();
    }
    
    /**
     * Binds this query instance to a newly-associated session state.
     */
    public final void bindDb(ObjectManager db) {
        this.db = db;
        // Executor, cache flag and fetch plan come from the session, and session properties are
        // applied last as hints.
        this.executor = this.db.getRefRegistry();
        this.ignoreCache = db.getIgnoreCache();
        this.fetchMode = db.createFetchPlan(this);
        applyMap(this.db.properties);           // session properties as hints
    }

    /**
     * Applies a map of properties as query hints.
     */
    public final void applyHints(ObjectHashMap hints) {
        // Entries are copied into an array before iterating.
        ObjectHashMap.PropertyEntry[] entries = new ObjectHashMap.PropertyEntry[hints.getSize()];
        hints.copyEntries(entries);
        for (ObjectHashMap.PropertyEntry entry : entries) {
            applyHint(entry.key, entry.value);
        }
    }
    
    /**
     * Apply a map into this query as hint properties.
     */
    protected final void applyMap(Map map) {
        for (Iterator it = map.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry)it.next();
            applyHint(e.getKey(), e.getValue());
        }
    }        
    
    /**
     * Applies a hint name-value pair.
     * 
     * @param key A property key.
     * @param value A property value.
     */
    protected final void applyHint(Object key, Object value) {
        // Every hint is kept, for the diagnosis commands (thread, onUpdate, onFinish)
        if (properties == null) {
            properties = new ObjectHashMap(7, 0.5f);
        }
        properties.put(key, value);
        if (PropertyUtil.matches("jakarta.persistence.query.timeout", key)) {
            try {
                // Unparsable timeout values are ignored silently, unlike the lock value below,
                // which throws NumberFormatException.
                def.version = Long.parseLong(String.valueOf(value));
                invalidate();
            }
            catch (NumberFormatException e) {}                
        }
        // A plain if rather than else-if, so the lock key is tested even after the timeout branch.
        if (PropertyUtil.matches("jakarta.persistence.lock.timeout", key)) {
            def.lockMode = Integer.parseInt(String.valueOf(value));
            invalidate();
        }
        else if ("objectdb.result-fetch".equals(key)) {
            setLazyFetch("lazy".equalsIgnoreCase(String.valueOf(value)));
        }
        else if ("objectdb.query-language".equals(key)) {
            if ("jpql".equalsIgnoreCase(String.valueOf(value))) {
                def.mode = 2;
            }
            else if ("jdoql".equalsIgnoreCase(String.valueOf(value))) {
                def.mode = 1;
            }
            else {
                def.mode = 3;
            }
            invalidate();
        }
        else if ("objectdb.query-type-check".equals(key)) {
            // The flag becomes true only for the value "false"; any other value clears it.
            def.transactional = "false".equalsIgnoreCase(String.valueOf(value));
            invalidate();
        }
        else if ("objectdb.program-cache".equals(key)) {
            // Caching is skipped for every value other than "true", case insensitive.
            def.skipPlanCache = !"true".equalsIgnoreCase(String.valueOf(value));
            invalidate();
        }
        else if ("objectdb.result-cache".equals(key)) {
            def.skipResultCache = !"true".equalsIgnoreCase(String.valueOf(value));
            invalidate();
        }
        else if ("objectdb.query-plan-var-order".equals(key)) {
            // The split is on commas with no trimming, so spaces stay in the names.
            def.paramNames = Arrays.asList(String.valueOf(value).split(","));
            invalidate();
        }
        else if ("objectdb.query-plan-text".equals(key)) {
            def.hint = String.valueOf(value);
            invalidate();
        }
        else if ("objectdb.query-plan-pos".equals(key)) {
            def.batchSize = Integer.parseInt(String.valueOf(value));
            invalidate();
        }
    }
    
    /**
     * Sets the lazy result fetch flag, invalidating the query when it changes.
     * 
     * @param nonLocal true for lazy result fetch.
     */
    protected final void setLazyFetch(boolean nonLocal) {
        // Invalidation happens only on a real change, so repeated identical settings keep the
        // prepared state.
        if (def.nativeQuery != nonLocal) {
            def.nativeQuery = nonLocal;
            invalidate();
        }
    }
    
    /**
     * Stores the plan text of a query result.
     */
    public final void updatePlanText(QueryResult results) {
        this.planText = results.getText();
    }

    /**
     * Redirects the execution of diagnosis queries.
     *
     * @return The result of a diagnosis command, or this query
     *   if the query text is not such a command.
     */
    protected final Object getSpecialResult() {

        // Analyze the parameter
        String p = def.queryText;
        if (p == null) {
            return this;
        }
        if (p.startsWith("objectdb")) {
            // Eight characters are removed, the length of the "objectdb" prefix.
            p = StringUtil.substringFrom(p, 8).trim();
            if ("activation".equals(p) || "oem".equals(p)) {
                return this;
            }
            else if ("log".equals(p)) {
                return getThread().getLog();
            }
            else if ("exception".equals(p)) {
                Throwable e = getThread().getException();
                // Returns the stored exception or null.
                return e != null ? e : null;
            }
            else if ("stop".equals(p)) {
                getThread().stop();
                return null;
            }
            else if ("file-size".equals(p)) {
                MetamodelStore store = db.getStorage().getMetadata();
                return Long.valueOf((long) store.getPageSize() * store.getTotalPageCount());
            }
            else if ("object-count".equals(p)) {
                // The entries of the trees of the entity types (a tree per type, by its id)
                MetamodelStore store = db.getStorage().getMetadata();
                long count = 0;
                for (com.fenvedex.spi.OType type : db.getTypeManager().getAllTypes()) {
                    if (type.isEntity()) {
                        count += store.getEntryCount(type.getId(), -1L);
                    }
                }
                return Long.valueOf(count);
            }
            // Callbacks are looked up only when properties exist; getThread below needs properties
            // to be non-null.
            Runnable onUpdate = properties == null ? null : (Runnable)properties.get("onUpdate");
            Runnable onFinish = properties == null ? null : (Runnable)properties.get("onFinish");
            // Any other command name is looked up as a table, and an unknown name throws.
            ThreadInfo info = db.getStorage().getTable(p, properties);
            if (info == null) {
                throw Messages.UNKNOWN_COMMAND.create(p);
            }
            info.setOnUpdate(onUpdate);
            info.setOnFinish(onFinish);
            return info;
        }        
        return this;
    }
    
    ThreadInfo getThread() {
        ThreadInfo info = (properties == null) ? null : (ThreadInfo)properties.get("thread");
        if (info == null) {
            throw Messages.MISSING_PROPERTY.create("thread");
        }
        return info;
    }

    /**
     * Marks this query as non-prepared and clears the derived definition clone.
     */
    protected final void invalidate() {
        // Dropping the clone makes toQuery rebuild it from the current definition.
        cachedDef = null;
        prepared = false;
    }
    
    /**
     * Creates a query request according to the current member registers.
     * 
     * @param uniqueResult A unique-result flag.
     * @return A query request. 
     */
    protected final QueryRequest toQuery(Boolean uniqueResult) {
        if (cachedDef == null) {
            // The clone is reused by all requests until invalidate runs, so later changes to def
            // need invalidate to take effect.
            cachedDef = (QueryDefinition)def.clone();
        }
        return new QueryRequest(cachedDef, uniqueResult, db.getSessionId(), offset, limit, params);
    }
    
    /**
     * Aligns the session with the timestamp of a query result.
     */
    public void syncSessionSize(QueryResult results) {
        long sessionTimestamp = results.getTimestamp();
        if (sessionTimestamp > 0) {
            long sessionSize = db.getTransactionId();
            if (sessionSize != sessionTimestamp) {
                // A positive old id frees its page before the session takes the result's
                // timestamp.
                if (sessionSize > 0) {
                    db.getStorage().freePage(sessionSize);
                }
                db.setTransactionId(sessionTimestamp);
            }
        }       
    }
    
}
