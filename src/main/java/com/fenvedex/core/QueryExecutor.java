package com.fenvedex.core;

import com.fenvedex.spi.OType;
import com.fenvedex.spi.Tracker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * <p>Title: QueryExecutor</p>
 * 
 * <p>Description: Executes queries on behalf of a persistence session.</p>
 */
public final class QueryExecutor extends AbstractExecutor {

    // The session.
    final ObjectManager db;

    // The associated data store.
    final StorageEngine store;

    // A secondary query manager, created on first use.
    CachingQueryManager memoryExecutor;

    /**
     * Creates a new query executor for a specified session.
     * 
     * @param db The session to which the executor belongs.
     */
    public QueryExecutor(ObjectManager db) {
        // The store is captured once here; executeInMemory and execute read it again from the
        // session instead.
        this.db = db;
        this.store = db.getStorage();
    }

    public void execute(QueryDefinition definition) {
         // The loop retries compilation until it succeeds or handleUserException rethrows, so each
         // retry must follow a type registration that grew the type map.
         for (;;) {
            try {
                // Compile the query
                synchronized (db) {
                    // Compilation runs under the session lock because it reads the session's store
                    // and type manager.
                    new QueryCompiler2(definition, null, db.getStorage(), db.getTypeManager()).compile();
                }
                return;
            }
            catch (UserException e) {
                handleUserException(e);
            }
        }
       
    }

    /**
     * Executes a query and returns its result in the requested form.
     *  
     * @param query The issuing query, or null.
     * @param request A descriptor instance for the query to execute.
     * @param param An actual parameters value.
     * @param flushFirst A flag that skips the automatic flush unless the query requires it.
	 * @param fetchPlan Pointer to the fetch plan descriptor.
	 * @param type A type code for the preferred form of the results.
     * @return A result-set (or a single instance).
     */
	public Object fetch(AbstractQuery query, QueryRequest request, Object param,
						boolean flushFirst, FetchPlan2 fetchPlan, int type) {
                            
        // Non-transactional read only needs an open session; otherwise an active transaction is
        // required.
        if (db.getNontransactionalRead()) {
          db.checkOpen("execute a query");
        }
        else {
          db.checkActive("execute a query");
        }                        

        // A limit other than -1 means the query locks entity objects, which always needs an active
        // transaction.
        if (request.getQuery().limit != -1) {
            db.checkActive("lock an entity object by query");
        }

        // Prepare for query execution
        Object arg = prepareParams(param);
        QueryDefinition def = request.getQuery();
        // The flush runs when flushFirst is false or the query needs locks, so a locking query
        // flushes whatever flushFirst says.
        if (!flushFirst || def.requiresLock()) {
            try {
                db.autoFlush();
            } catch (UserException e) {
                // A failed flush is logged and rethrown
                db.getFactory().getLogger().error(e);
                throw e;
            }
        }                    
        // The request carries the transaction id read after the flush, since the flush may change
        // it.
        request.setTransactionId(db.getTransactionId());
        
        // Execute the query
        QueryResult queryResult;
        // Queries that allow non-local execution go to the in-memory manager and skip the session
        // size sync.
        if (def.allowNonLocal) {         
            queryResult = executeInMemory(request, arg);
        }
        else {
            queryResult = (QueryResult) fetchOne(request, arg);
            // The session timestamp is only synced for a caller query inside a transaction with a
            // positive id.
            if (query != null && db.getTransactionId() > 0) {
                query.syncSessionSize(queryResult);
            }
        }
        
        if (query != null) {
            query.updatePlanText(queryResult);
        }

        // Type 1 requests the query result itself.
        if (type == 1) {
            return queryResult;            
        }
        
        // A finished result, or one with no plan (the count of a bulk update), is returned directly.
        if (queryResult.isDone() || queryResult.getPlan() == null) {
            // A done result carries its final value, so no plan or fetch buffer is used.
            return queryResult.getSingleResult().toObject();
        }

        // Load related instances as needed.
        ValueList results = queryResult.getResults();
        ValueList fetchBuffer = queryResult.getFetchBuffer();
        // Every step from here to the finally block runs inside beginLoad; endLoad in the finally
        // balances it on all paths.
        db.beginLoad();
        ResultSetList resultList = null;
        int limit = def.limit;
        try {                 
            // loadObjects returns an array even for an empty buffer, so a null result is treated
            // as an internal error.
            InternalException.check(loadObjects(fetchBuffer, fetchPlan, limit) != null);

            // Bind the result plan
            ResultNode plan = queryResult.getPlan();
            // Children must be linked before readValue is called on the plan.
            plan.linkChildren(db.getTypeManager(), db.getLoader());

            if (queryResult.isSingle()) {
                // A single result is needed.
                Object res = plan.readValue(queryResult.getSingleResult(), db, true, fetchPlan, limit);
                return res;
            }              

            // Prepare and return a list of results
            if (!def.nativeQuery) {
                // Non-lazy results are fully materialized here, so the finally block still
                // releases the result values.
                return collectResults(results, plan, fetchPlan, type,limit);
            }

            // Create a lazy list for the columns, which takes over the result values
            try {
                resultList = new ResultSetList(db, fetchPlan, results, plan, limit);
                // Clearing results hands ownership of the value list to the lazy list, so the
                // finally block does not release it.
                results = null;
            }
            catch (Throwable e) {
                // On failure the reference is cleared as well, so the finally block never releases
                // values the lazy list may already hold.
                results = null;
                throw e;
            }
        }
        finally {
            // Cleanup order is loader reset, flush, lock release, then endLoad; the buffers are
            // released last.
            db.getLoader().reset();
            db.flushLoads();
            if (limit != -1) {
                db.releaseLocksOfMode(limit);
            }
            db.endLoad();
            if (results != null) {
                results.close();
            }
            if (fetchBuffer != null) {
                fetchBuffer.close();
            }
        }

        return resultList;
    }
    
    /**
     * Arguments are set and serialized again on every retry, after a missing type has been
     * registered.
     */
    Object fetchOne(QueryRequest request, Object arg) {
        for (;;) {
            try {                
                request.setArgs(arg, serialize(arg, db));                                     
                return store.executeQuery(request, db.getTypeManager());
            }
            catch (UserException e) {
                handleUserException(e);
            }
        }
    }

    // Loads the objects referenced by a fetch buffer into the session.
    Object[] loadObjects(ValueList values, FetchPlan2 fetchPlan, int limit) {
        // The size is cast to int; the loop assumes the buffer holds fewer than 2^31 entries.
        int size = (int)values.size();
        if (size == 0) {
            return TypeHelper.EMPTY_OBJECTS;
        }
        // Records are read with no owner tracker.
        ValueReader reader = new ValueReader(db, true);
        reader.setOwnerTracker(null);
        Object os[] = new Object [size];
        // The earlier bulk-load setting is saved and restored in the finally block, so nested
        // calls keep the outer setting.
        boolean previous = db.setBulkLoad(true);
        try {
            for (int i = 0; i < size; i++) {
                KeyDataValue entry = (KeyDataValue)values.valueAt(i);
                RefValue ref = (RefValue)entry.getKey();
                byte[] bs = entry.getData();
                reader.setBytes(bs, 0, bs.length);
                // Each entry pairs a reference key with the record bytes that are read into the
                // session.
                os[i] = db.readRecord(ref, false, false, reader, fetchPlan, limit);
            }
        }
        finally {
            db.setBulkLoad(previous);
            db.flushLoads();
        }
        return os;
    }
    
    // Executes a query through the lazily created secondary query manager.
    QueryResult executeInMemory(QueryRequest request, Object arg) {
        // The manager is created on the first call and reused afterwards; this is unsynchronized,
        // so callers are expected to hold the session lock as runQuery does.
        if (memoryExecutor == null) {
            memoryExecutor = new CachingQueryManager(db.getStorage(), db.getTypeManager());
        }
        // Arguments go in unserialized; the in-memory path never calls serialize.
        request.setArgs(arg, null);
        return (QueryResult)memoryExecutor.executeQuery(request, db);
    }

    /*
     * Converts the query arguments to their internal forms.
     */
    Object prepareParams(Object object) {
        if (object == null) {
            return null;
        }
        if (object instanceof Object[]) {
            // The array is converted in place, so the caller's array then holds the converted
            // values.
            Object args[] = (Object [])object;
            for (int i = args.length; i-- > 0;) {
                args[i] = toEntityRef(args[i]);
            }
            return args;
        }
        else if (object instanceof ObjectHashMap) {
            HashIterator iterator = new HashIterator((ObjectHashMap)object);
            ObjectHashMap.PropertyEntry entry;
            while ((entry = (ObjectHashMap.PropertyEntry)iterator.next()) != null) {
                // Map values are replaced in place; keys are left unchanged.
                entry.value = toEntityRef(entry.value);
            }
            return object;
        }
        return toEntityRef(object);
    }

    /*
     * Prepares the internal value for a query argument.
     */
    Object toEntityRef(Object value) {
        if (value == null) {
            return null;
        }
        else if (value instanceof Collection) {
            Collection c = (Collection)value;
            // Collections are copied into a new ArrayList, one level of conversion per element,
            // recursing into nested collections.
            List list = new ArrayList(c.size());
            for (Iterator it = c.iterator(); it.hasNext();) {
                list.add(toEntityRef(it.next()));
            }
            return list;
        }
        else {
            Tracker tracker = ObjectContainer.findEntityTracker(value);
            // A managed instance becomes a reference from its tracker.
            if (tracker != null) {
                value = tracker.newRef();
            }
            else {
                OType type = db.getTypeManager().getTypeOfInstance(value);
                if (type.isEntity()) {
                    EntityType entityType = (EntityType)type;
                    int id = entityType.getId();
                    EntityMembers members = entityType.getMembers();
                    // An unmanaged entity becomes a reference only when its type declares key
                    // fields; otherwise the instance itself is passed through.
                    if (members.getKeyMembers().toArray().length != 0) {
                        Value key = members.toValue(value);
                        value = new RefValue(id, key);
                    }
                }
            }
        }
        return value;
    }

    // Serializes a query argument.
    public static byte[] serialize(Object value, ObjectSource source) {   
        if (value == null) {
            return null;
        }
        // The layout is a count, a named flag, then elements, each preceded by its name in the map
        // form; a single value is written as a count of 1.
        ObjectWriter writer = new ObjectWriter(source, true, false);
        writer.begin();              
        // Member flags are set to 64 before any element is written.
        writer.setMemberFlags(64);
        EntityType rootType = source.getTypeManager().getRootType();
        if (value instanceof Object[]) {
            Object [] array = (Object[])value;
            writer.writeInt(array.length);
            writer.writeBoolean(false);
            for (Object temp : array) {
                writer.writeElement(rootType, temp);
            }
        }
        else if (value instanceof ObjectHashMap) {
            ObjectHashMap map = (ObjectHashMap)value;
            writer.writeInt(map.getSize());
            // A true flag marks named arguments, so each element is preceded by its string key.
            writer.writeBoolean(true);
            HashIterator iterator = new HashIterator(map);
            ObjectHashMap.PropertyEntry entry;
            while ((entry = (ObjectHashMap.PropertyEntry)iterator.next()) != null) {
                writer.writeString((String)entry.key);
                writer.writeElement(rootType, entry.value);
            }
        }
        else {
            writer.writeInt(1);
            writer.writeBoolean(false);
            writer.writeElement(rootType, value);
        }

        return writer.toByteArray();
    }

    // Combines query results using the specified plan.
    Object collectResults(ValueList values, ResultNode plan, FetchPlan2 fetchPlan, int type, int limit) {
        // Sizes beyond int range would truncate in the int count used below.
        long size = values.size();
        int count = (int)size;
        // Type 2: the first result, or null if there is none.
        if (type == 2) {
            if (size == 0) {
                return null;
            }
            return plan.readValue(values.valueAt(0), db, true, fetchPlan, limit);
        }
         
        // Type 5: a hash-map result.
        else if (type == 5) {
            // The capacity is count*3/2 at load factor 0.75, so 10 results give 15 buckets and no
            // rehash.
            Map map = new HashMap(count * 3 / 2, 0.75f);
            for (int i = 0; i < count; i++) {
                Object o = plan.readValue(values.valueAt(i), db, true, fetchPlan, limit);
                if (o instanceof Object[]) {
                    // An array row maps element 1 to element 0, so the second column is the key.
                    map.put(((Object[])o)[1], ((Object[])o)[0]);
                }
                else {
                    // map the object's key to the object
                    map.put(db.getTracker(o).obtainKeyObject(), o);
                }
            }
            return map;
        }

        // Type 3 (list) or type 4 (set): a collection result.
        Collection collection;
        if (type == 3) {
            collection = new ArrayList(count);
        }
        else {
            // Only types 3 and 4 reach this point; any other code fails the internal check.
            InternalException.check(type == 4);
            collection = new HashSet(count * 3 / 2, 0.75f);
        }
        for (int i = 0; i < count; i++) {
            collection.add(plan.readValue(values.valueAt(i), db, true, fetchPlan, limit));
        }
        return collection;
    }

    void handleUserException(UserException e) {
        try {
            // Errors with no typeName property are rethrown unchanged.
            String property = (String)e.getProperty("typeName");
            if (property == null) {
                throw e;
            }
            // Register the missing type; retry only if the type count grew
            TypeManager types = db.getTypeManager();
            int before = types.getTypeIdMap().size();
            types.initializeOnce(property);
            // An unchanged type count means registration did nothing, so rethrowing here keeps the
            // caller's retry loop from repeating forever.
            if (before == types.getTypeIdMap().size()) {
                if (e.getCause() != null) {
                    // The cause is cast to RuntimeException; a checked cause would fail the cast,
                    // and the catch below then rethrows the original exception.
                    throw (RuntimeException)e.getCause();
                }
                throw e;
            }
        }
        catch (RuntimeException e1) {
            // Any other runtime failure in this handler surfaces as the original exception; the
            // deliberate rethrows pass.
            throw (e1 == e.getCause()) ? e1 : e;
        }
    }

    @Override
    public Object runQuery(Object definition, Object param, int type) {
        // The whole fetch runs under the session lock.
        synchronized (db) {
            // A list (type 3) is given lazily, as the ResultSetList that the entity loader detaches.
            QueryDefinition def = new QueryDefinition((String) definition);
            def.nativeQuery = (type == 3);
            // An offset of -1 and a limit of Long.MAX_VALUE mean no paging.
            return fetch(null, new QueryRequest(def,
                Boolean.FALSE, db.getSessionId(), -1, Long.MAX_VALUE, null),
                param, db.getIgnoreCache(), db.currentFetchPlan(), type);
        }
    }

}
