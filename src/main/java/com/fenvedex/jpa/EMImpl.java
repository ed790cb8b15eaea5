/*
 * Adapts the core ObjectManager to the Jakarta Persistence EntityManager and EntityTransaction
 * interfaces, and getTransaction and getDelegate both return the same object. Most public
 * operations assert non-null arguments, call checkOpen, delegate to a core operation
 * (EntityRemover, MergeOperation, DetachOperation, RefreshOperation, or a LoadRequest passed to
 * retrieve) and send runtime exceptions through onDbError. setProperty writes the shared
 * properties map and also updates the cacheRetrieveMode, cacheStoreMode and lockTimeout fields.
 * Per-call property maps and FindOption, LockOption and RefreshOption arrays are turned into the
 * same keys by hintsToMap and lockModeOf. JPQL, named and criteria select queries all become
 * JdoQuery instances, and core lifecycle callbacks forward numbered events to the type's
 * DescriptorSet.
 */
package com.fenvedex.jpa;

import com.fenvedex.jdo.JdoQuery;
import com.fenvedex.jpa.criteria.CriteriaQueryImpl;
import com.fenvedex.jpa.criteria.JpqlWriter;
import com.fenvedex.core.PropertyUtil;
import com.fenvedex.core.DescriptorSet;
import com.fenvedex.core.DetachOperation;
import com.fenvedex.core.MergeOperation;
import com.fenvedex.core.EntityId;
import com.fenvedex.core.RefreshOperation;
import com.fenvedex.core.EntityRemover;
import com.fenvedex.core.ErrorHandler;
import com.fenvedex.core.ObjectHashMap;
import com.fenvedex.core.JtaTransactionManager;
import com.fenvedex.core.LockModes;
import com.fenvedex.core.LoadRequest;
import com.fenvedex.core.Messages;
import com.fenvedex.core.ObjectManager;
import com.fenvedex.core.ObjectManagerFactory;
import com.fenvedex.core.NamedQuery;
import com.fenvedex.core.StorageEngine;
import com.fenvedex.core.TypeManager;
import com.fenvedex.core.EntityType;
import com.fenvedex.core.UserException;

import jakarta.persistence.CacheRetrieveMode;
import jakarta.persistence.CacheStoreMode;
import jakarta.persistence.ConnectionConsumer;
import jakarta.persistence.ConnectionFunction;
import jakarta.persistence.EntityGraph;
import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityManagerFactory;
import jakarta.persistence.EntityTransaction;
import jakarta.persistence.FindOption;
import jakarta.persistence.FlushModeType;
import jakarta.persistence.LockModeType;
import jakarta.persistence.LockOption;
import jakarta.persistence.PessimisticLockScope;
import jakarta.persistence.Query;
import jakarta.persistence.RefreshOption;
import jakarta.persistence.StoredProcedureQuery;
import jakarta.persistence.TypedQuery;
import jakarta.persistence.TypedQueryReference;
import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaDelete;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.CriteriaSelect;
import jakarta.persistence.criteria.CriteriaUpdate;
import jakarta.persistence.metamodel.Bindable;
import jakarta.persistence.metamodel.Metamodel;
import jakarta.persistence.spi.PersistenceUnitTransactionType;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as its own EntityTransaction, so begin, commit and rollback called on the object from
 * getTransaction run the methods below against this manager's core transaction.
 */
public class EMImpl extends ObjectManager
                    implements EntityManager, EntityTransaction {

    Object pendingValue;


    /**
     * Builds the core manager from the factory's config, then calls joinTransaction(true). That
     * call enlists in JTA only when a registrable JTA manager exists, and otherwise returns
     * quietly instead of throwing.
     */
    public EMImpl(ObjectManagerFactory managerFactory,
                  StorageEngine storage, TypeManager types) {
        super(managerFactory.getConfig(), managerFactory, storage, types);
        joinTransaction(true);
    }


    @Override
    public final void setProperty(String key, Object value) {
        ErrorHandler.assertNotNull(key);
        ErrorHandler.assertNotNull(value);

        // The raw value is stored before any field is updated, so getProperties and the cache-mode
        // getters also see values given under the special keys handled below.
        properties.put(key, value);

        // A value whose string form is "true" in any letter case turns the mode on. Any other
        // value, such as Boolean.FALSE or "yes", turns it off.
        if ("objectdb.cascade-persist.always".equals(key))
            setMode("true".equalsIgnoreCase(String.valueOf(value)));

        if ("objectdb.user.classes".equals(key) && value instanceof Class[]) {
            for (Class type : (Class[])value) typeManager.getTypeOf(type);
        }

        // PropertyUtil.matches is used instead of equals, so key variants accepted there also
        // apply. The value must already be a CacheRetrieveMode, or a ClassCastException follows.
        if (PropertyUtil.matches("jakarta.persistence.cache.retrieveMode", key))
            cacheRetrieveMode = (CacheRetrieveMode)value;

        if (PropertyUtil.matches("jakarta.persistence.cache.storeMode", key))
            cacheStoreMode = (CacheStoreMode)value;

        if (PropertyUtil.matches("jakarta.persistence.lock.timeout", key))
            lockTimeout = Integer.parseInt(String.valueOf(value));
    }

    @Override
    public final Map<String, Object> getProperties() {
        // Returns a shallow copy, so changes a caller makes to the returned map do not reach the
        // manager's own properties.
        return new HashMap<>(properties);
    }

    @Override
    public final void setFlushMode(FlushModeType value) {
        // The flush mode is held only as the ignoreCache flag. COMMIT sets the flag, while AUTO or
        // null clears it, and getFlushMode maps the flag back to a mode.
        setIgnoreCache(value == FlushModeType.COMMIT);
    }

    @Override
    public final FlushModeType getFlushMode() {
        return ignoreCache ? FlushModeType.COMMIT : FlushModeType.AUTO;
    }

    @Override
    public final EntityManagerFactory getEntityManagerFactory() {
        // Assumes the factory passed to the constructor implements EntityManagerFactory; any other
        // factory gives a ClassCastException here.
        return (EntityManagerFactory)factory;
    }

    @Override
    public final Object getDelegate() {
        return this;
    }

    @Override
    public final <T> T unwrap(Class<T> type) {
      // Only types this object already is succeed, such as EMImpl, EntityManager or
      // EntityTransaction. The unwrapFailed exception thrown for any other type is also passed
      // through onDbError by the catch below.
      try {
        ErrorHandler.assertNotNull(type);
        if (type.isInstance(this))
            return (T)this;
        throw Messages.unwrapFailed.create(type.getName(), "EntityManager");
      }
      catch (RuntimeException e) {
          throw onDbError(e);
      }
    }

    @Override
    public final EntityTransaction getTransaction() {
        return this;
    }

    @Override
    public final Metamodel getMetamodel() {
        // checkOpen runs outside the try, so an exception it throws is not sent through onDbError,
        // unlike failures from the factory call.
        checkOpen("access Metamodel");
        try {
            return getEntityManagerFactory().getMetamodel();
        }
        catch (RuntimeException e) {
            throw onDbError(e);
        }
    }

    @Override
    public final CriteriaBuilder getCriteriaBuilder() {
        checkOpen("access CriteriaBuilder");
        try {
            return getEntityManagerFactory().getCriteriaBuilder();
        }
        catch (RuntimeException e) {
            throw onDbError(e);
        }
    }


    //
    // EntityTransaction
    //

    
    @Override
    public final void begin() {
        try {
            beginTransaction();
        }
        catch (RuntimeException e) {
            throw onDbError(e);
        }
    }
    
    @Override
    public final void commit() {
        // Catches Throwable, including Errors, and wraps it in commitFailed with the original
        // message, so any commit failure reaches the caller as a single converted exception.
        try {
            commitTransaction();
        }
        catch (Throwable e) {
            throw onDbError(Messages.commitFailed.create(e, e.getMessage()));
        }
    }

    @Override
    public final void rollback() {
        try {
            rollbackTransaction();
        }
        catch (RuntimeException e) {
            throw onDbError(e);
        }
    }

    @Override
    public final void joinTransaction() {
        joinTransaction(false);
    }

    /**
     * With forcely false (an explicit joinTransaction call), a missing JTA manager is an error.
     * The message is chosen by the factory's transaction type: RESOURCE_LOCAL gives
     * cannotJoinResourceLocal, and any other type gives noJtaManager. With forcely true (the
     * constructor), a missing or non-registrable manager just returns. A factory that is not an
     * EMF does nothing in either mode.
     */
    void joinTransaction(boolean forcely) {
        if (factory instanceof EMF) try {
            JtaTransactionManager transactionManager = ((EMF)factory).getJtaManager();
            if (transactionManager == null) {
                if (forcely) return;
                throw ((EMF)factory).getTransactionType() == jakarta.persistence.PersistenceUnitTransactionType.RESOURCE_LOCAL
                      ? Messages.cannotJoinResourceLocal.create()
                      : Messages.noJtaManager.create();
            }
            else {
                if (forcely && !transactionManager.isRegistrable()) return;
                // Enlists before beginning, so the core transaction started next is the one that
                // the beforeCompletion and afterCompletion callbacks later flush and finish.
                transactionManager.enlist(this);
                beginTransaction(); // Start new transaction in the context
            }
        }
        catch (RuntimeException e) {
            throw onDbError(e);
        }
    }

    @Override
    public boolean isJoinedToTransaction() {
        throw new UnsupportedOperationException();
    }


    //
    // Synchronization
    //

    public final void beforeCompletion() {
        try {
            // Flushes pending changes through commitOrFlush(false), then sets closing. closing
            // stays true until afterCompletion clears it, and afterCompletion then runs any close
            // flagged by closePending in the meantime.
            commitOrFlush(false); closing = true;
        }
        catch (RuntimeException e) {
            throw onDbError(e);
        }
    }

    public final void afterCompletion(int status) {
        try {
            // Any status other than 3, including values not defined by the JTA status set, rolls
            // back the core transaction.
            if (status == 3) commitTransaction(); // 3 = committed
            else             rollbackTransaction();
            
            closing = false;
            // closePending is cleared before close() runs.
            if (closePending) { closePending = false; close(); }
        }
        catch (RuntimeException e) {
            throw onDbError(e);
        }
    }


    /**
     * Synchronized on this manager, like remove, clear, merge, the full find, getReference,
     * contains, the full refresh and the full lock. detach and getLockMode are not synchronized.
     */
    @Override
    public final synchronized void persist(Object entity) {
        ErrorHandler.assertNotNull(entity);
        try {
            super.persistObject(entity, 2);
        }
        catch (RuntimeException e) {
            throw onDbError(e);
        }
    }

    @Override
    public final synchronized void remove(Object entity) {
        ErrorHandler.assertNotNull(entity);
        try {
            checkOpen("remove an entity object");
            new EntityRemover(this).remove(entity);
        }
        catch (RuntimeException e) {
            throw onDbError(e);
        }
    }

    @Override
    public final synchronized void clear() {
        try {
            releaseObjects();
        }
        catch (RuntimeException e) {
            throw onDbError(e);
        }
    }

    /**
     * detach neither calls checkOpen nor synchronizes; DetachOperation alone decides what happens
     * to the entity.
     */
    @Override
    public final void detach(Object entity) {
        ErrorHandler.assertNotNull(entity);
        try {
            new DetachOperation(this).apply(entity);
        }
        catch (RuntimeException e) {
            throw onDbError(e);
        }
    }

    @Override
    public final synchronized <T> T merge(T entity) {
        ErrorHandler.assertNotNull(entity);
        try {
            checkOpen("merge an entity object");
            // Returns the object produced by MergeOperation, which the caller should use instead
            // of the argument.
            return (T)new MergeOperation(this).mergeObject(entity);
        }
        catch (RuntimeException e) {
            throw onDbError(e);
        }
    }


    //
    // Find
    //

    @Override
    public final <T> T find(Class<T> entityClass, Object key) {
        return find(entityClass, key, null, null);
    }

    @Override
    public final <T> T find(Class<T> entityClass, Object key,
                            Map<String, Object> properties) {
        return find(entityClass, key, null, properties);
    }

    @Override
    public final <T> T find(Class<T> cls, Object key, LockModeType mode) {
        return find(cls, key, mode, null);
    }

    @Override
    public final synchronized <T>
    T find(Class<T> entityClass, Object key, LockModeType mode,
                                       Map<String, Object> properties) {
        ErrorHandler.assertNotNull(entityClass);
        ErrorHandler.assertNotNull(key);

        try {
            checkOpen("find an entity object");

            if (key == null)
                throw Messages.INVALID_VALUE.create("null", "a primary key");

            LoadRequest rqt = new LoadRequest();

            // resolveType looks up the stored type for the class and key. Its id, together with
            // the key converted by computePrimaryKey, selects the object to load by key.
            EntityType entityType = resolveType(entityClass, key);

            if (entityClass == key) return null;

            rqt.typeId = entityType.getId();
            rqt.primaryKey = computePrimaryKey(entityType, key);
            rqt.byKey   = true;

            // Without a map, the request's retrieveMode, storeMode and lockTimeout are not set
            // here, so the manager's cacheRetrieveMode, cacheStoreMode and lockTimeout fields are
            // not copied in. With a map that has no timeout key, lockTimeout becomes -1.
            if (properties != null) {
                rqt.retrieveMode
                          = (CacheRetrieveMode)PropertyUtil.
                                  get(properties, "jakarta.persistence.cache.retrieveMode");
                rqt.storeMode
                          = (CacheStoreMode)PropertyUtil.
                                  get(properties, "jakarta.persistence.cache.storeMode");
                rqt.lockTimeout
                          = getLockTimeout(properties);
            }

            rqt.lockMode = LockModes.toLockValue(mode);

            return (T)retrieve(rqt);
        }
        catch (UserException e) {
            // A not-found UserException becomes a null result, as find is expected to return for a
            // missing entity. Other user errors still go through onDbError.
            if (Messages.ENTITY_NOT_FOUND.matches(e)) return null;
            throw onDbError(e);
        }
        catch (RuntimeException e) {
            throw onDbError(e);
        }
    }

    /**
     * Reads the timeout from a per-call map only, returning -1 when there is no map or no key. An
     * Integer 2000 or the String "2000" both give 2000; a non-numeric value throws
     * NumberFormatException. Used by find, refresh and lock.
     */
    int getLockTimeout(Map<String, Object> properties) {
        if (properties != null) {
            Object value = PropertyUtil.get(properties, "jakarta.persistence.lock.timeout");
            if (value != null)  return Integer.parseInt(String.valueOf(value));
        }
        return -1;
    }


    //
    // getReference
    //

    @Override
    public final synchronized <T>
    T getReference(Class<T> entityClass, Object key) {
        ErrorHandler.assertNotNull(entityClass);
        ErrorHandler.assertNotNull(key);
        try {
            checkOpen("find an entity object");
            // Both arguments were asserted non-null above. The reference itself is built by the
            // core createReference.
            return (T)super.createReference(entityClass, key, false);
        }
        catch (RuntimeException e) {
            throw onDbError(e);
        }
    }


    //
    // Contains
    //

    @Override
    public final synchronized boolean contains(Object entity) {
        ErrorHandler.assertNotNull(entity);
        try {
            // getEntityTracker returns null for an object this manager does not track, and the
            // checks below then give false.
            EntityId entry = getEntityTracker(entity);
            // Only an entry owned by this manager counts; an object known through another manager
            // gives false.
            // A removed entity is not contained either:
            if (entry != null && entry.getState() != null && entry.getState().isRemoved()) return false;
            return entry != null && entry.getManager() == this;
        }
        catch (RuntimeException e) {
            throw onDbError(e);
        }
    }


    //
    // Refresh
    //

    @Override
    public void refresh(Object entity) {
        refresh(entity, null, null);
    }

    @Override
    public final void refresh(Object entity, LockModeType mode) {
        refresh(entity, mode, null);
    }

    @Override
    public final void refresh(Object entity, Map<String, Object> properties) {
        refresh(entity, null, properties);
    }

    @Override
    public final synchronized
    void refresh(Object entity, LockModeType mode,
                 Map<String, Object> properties) {

        ErrorHandler.assertNotNull(entity);

        try {
            checkOpen("refresh an entity object");
            
            // Starts from the manager's cacheStoreMode, and a storeMode in the per-call map
            // overrides it. The lock timeout, by contrast, comes only from the map (-1 without
            // one), not from the manager's lockTimeout field.
            CacheStoreMode storeMode = cacheStoreMode;
            if (properties != null) {
                Object value = PropertyUtil.get(properties, "jakarta.persistence.cache.storeMode");
                if (value != null) storeMode = (CacheStoreMode)value;
            }
            
            int lock = getLockTimeout(properties);
            
            new RefreshOperation(this, LockModes.toLockValue(mode), lock, storeMode).apply(entity);
        }
        catch (RuntimeException e) {
            throw onDbError(e);
        }
    }


    //
    // Lock
    //

    @Override
    public final void lock(Object entity, LockModeType mode) {
        lock(entity, mode, (Map<String, Object>) null);
    }

    @Override
    public final synchronized
    void lock(Object entity, LockModeType mode, Map<String, Object> properties) {
        ErrorHandler.assertNotNull(entity);

        try {
            // Only a tracked object whose type is not embeddable can be locked. Anything else
            // gives a state-mismatch exception that names the object.
            EntityId entry = getCheckedEntity(entity);
            if (entry == null || entry.getType().isEmbeddable())
                throw newExceptionStateMismatch("lock a non entity object", entity);

            int lock = getLockTimeout(properties);

            // The timeout comes only from the per-call map, so lock(entity, mode) passes -1.
            lockEntity(entry, LockModes.toLockValue(mode), lock);
        }
        catch (RuntimeException e) {
            throw onDbError(e);
        }
    }


    //
    // getLockMode
    //

    @Override
    public final LockModeType getLockMode(Object entity) {
        ErrorHandler.assertNotNull(entity);

        try {
            EntityId entry = getCheckedEntity(entity);
            if (entry == null)
                throw Messages.notManaged.create("get lock mode").withFailedObject(entity);

            // The reported mode is derived from the entry's lifecycle state by LockModes, not from
            // a lock mode recorded for this manager.
            return LockModes.toLockModeType(entry.getLifecycleState());
        }
        catch (RuntimeException e) {
            e.printStackTrace(); throw onDbError(e);
        }
    }
    

    //
    // Create Queries
    //

    @Override
    public final synchronized Query createNamedQuery(String name) {
        checkOpen("create a query");
        ErrorHandler.assertNotNull(name);
        // Passes Object.class as the result type, so loadResultType skips registration because the
        // class name starts with "java".
        return createNamedQuery(name, Object.class);
    }

    @Override
    public final <X> TypedQuery<X> createNamedQuery(String name, Class<X> cls) {
        checkOpen("create a query");
        ErrorHandler.assertNotNull(name);
        ErrorHandler.assertNotNull(cls);

        try {
            loadResultType(cls);
            NamedQuery queryDef = typeManager.getQuery(name, null);

            JdoQuery query = new JdoQuery(queryDef.getText(), this, cls);
            // Hints from the named query definition are copied onto the new query only when there
            // is at least one.
            ObjectHashMap hints = queryDef.getHints();
            if (hints != null && !hints.isEmpty())
                query.setHints(hints);

            return query;
        }
        catch (RuntimeException e) {
            throw onDbError(e);
        }
    }

    @Override
    public final synchronized Query createQuery(String jpql) {
        checkOpen("create a query");
        ErrorHandler.assertNotNull(jpql);
        return createQuery(jpql, Object.class);
    }

    @Override
    public final <X> TypedQuery<X> createQuery(String jpql, Class<X> cls) {
        checkOpen("create a query");
        ErrorHandler.assertNotNull(jpql);
        ErrorHandler.assertNotNull(cls);
        try {
            loadResultType(cls);
            return new JdoQuery(jpql, this, cls);
        }
        catch (RuntimeException e) {
            throw onDbError(e);
        }
    }

    /**
     * Classes whose names start with "java" skip type registration; this covers java.lang.Long,
     * and also any javax or javafx class. A class such as com.example.Person is registered with
     * typeManager before its query is built.
     */
    void loadResultType(Class resultClass){
        if (!resultClass.getName().startsWith("java"))
                typeManager.getTypeOf(resultClass);
    }

    @Override
    public final <T> TypedQuery<T> createQuery(CriteriaQuery<T> criteriaQuery) {
        checkOpen("create a query");
        ErrorHandler.assertNotNull(criteriaQuery);

        // The argument is cast to CriteriaQueryImpl, so criteria queries from another
        // implementation throw ClassCastException. Exceptions in this method are not routed
        // through onDbError.
        JpqlWriter w = new JpqlWriter(true, true);
        ((CriteriaQueryImpl)criteriaQuery).writeJpql(w);

        String jpql = w.toString();
        JdoQuery<T> result = new JdoQuery(jpql, this, criteriaQuery.getResultType());
        Object[] literals = w.getLiterals();
        // Each literal collected while writing the JPQL is bound in order under a generated name:
        // literals[0] becomes $$cmlp1 and literals[1] becomes $$cmlp2.
        if (literals != null)
            for (int i = 0; i < literals.length; i++)
                result.setLiteralParameter("$$cmlp" + (i + 1), literals[i]);

        return result;
    }

    @Override
    public final Query createNativeQuery(String sqlString) {
        // Native SQL queries are not offered. The UnsupportedOperationException still passes
        // through onDbError, as in the other converted methods.
        try {
            throw new UnsupportedOperationException();
        }
        catch (RuntimeException e) {
            throw onDbError(e);
        }
    }

    @Override
    public final Query createNativeQuery(String sqlString, String resultSetMapping) {
        try {
            throw new UnsupportedOperationException();
        }
        catch (RuntimeException e) {
            throw onDbError(e);
        }
    }

    @Override
    public final Query createNativeQuery(String sqlString, Class resultClass) {
        try {
            throw new UnsupportedOperationException();
        }
        catch (RuntimeException e) {
            throw onDbError(e);
        }
    }


    //
    // Listeners
    //

    void notifyListener(int event, Object entity, EntityType entityType) {
        try {
            // Synthetic types (stored types without their class) and types without descriptors
            // skip event delivery.
            if (!entityType.isSyntheticType()) {
                    DescriptorSet descriptors = entityType.getFieldState();
                    if (descriptors != null) descriptors.notifyEvent(event, entity);
            }
        }
        catch (RuntimeException e) {
            // A listener failure marks an active transaction rollback-only, so it cannot commit.
            // The exception is then rethrown unchanged rather than converted by onDbError.
            if (isActive())
                setRollbackOnly();
            throw e;
        }
    }

    @Override
    public void onPrePersist(Object entity, EntityType entityType) {
        // Event numbers sent to listeners: 1 pre-persist, 2 post-persist, 3 pre-remove, 4
        // post-remove, 5 pre-update, 6 post-update and post-store, 7 post-load.
        notifyListener(1, entity, entityType);
    }

    @Override
    public void onPostPersist(Object entity, EntityType entityType) {
        notifyListener(2, entity, entityType);
    }

    @Override
    public void onPreRemove(Object entity, EntityType entityType) {
        notifyListener(3, entity, entityType);
    }

    @Override
    public void onPostRemove(Object entity, EntityType entityType) {
        notifyListener(4, entity, entityType);
    }

    @Override
    public void onPreUpdate(Object entity, EntityType entityType) {
        notifyListener(5, entity, entityType);
    }

    /**
     * Dirty notifications are not forwarded to listeners.
     */
    @Override
    public void onPreDirty(Object entity, EntityType entityType) {
    }

    @Override
    public void onPostUpdate(Object entity, EntityType entityType) {
        notifyListener(6, entity, entityType);
    }

    @Override
    public void onPostDirty(Object entity, EntityType entityType) {
    }

    @Override
    public void onPostStore(Object entity, EntityType entityType) {
        notifyListener(6, entity, entityType);
    }

    @Override
    public void onPostLoad(Object entity, EntityType entityType, boolean cascaded) {
        // The cascaded flag is not passed on, so listeners receive post-load the same way whether
        // or not the load was cascaded.
        notifyListener(7, entity, entityType);
    }

    @Override
    public Query createQuery(CriteriaUpdate updateQuery) {
        // These interface methods throw UnsupportedOperationException directly, without passing
        // through onDbError.
        throw new UnsupportedOperationException();
    }

    @Override
    public Query createQuery(CriteriaDelete deleteQuery) {
        throw new UnsupportedOperationException();
    }

    @Override
    public StoredProcedureQuery createNamedStoredProcedureQuery(String name) {
        throw new UnsupportedOperationException();
    }

    @Override
    public StoredProcedureQuery createStoredProcedureQuery(String procedureName) {
        throw new UnsupportedOperationException();
    }
    
    @Override
    public StoredProcedureQuery createStoredProcedureQuery(String procedureName, Class... resultClasses) {
        throw new UnsupportedOperationException();
    }

    @Override
    public StoredProcedureQuery createStoredProcedureQuery(String procedureName, String... resultSetMappings) {
        throw new UnsupportedOperationException();
    }

    @Override
    public <T> EntityGraph<T> createEntityGraph(Class<T> rootType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public EntityGraph<?> createEntityGraph(String graphName) {
        throw new UnsupportedOperationException();
    }

    @Override
    public EntityGraph<?> getEntityGraph(String graphName) {
        throw new UnsupportedOperationException();
    }

    @Override
    public <T> List<EntityGraph<? super T>> getEntityGraphs(Class<T> entityClass) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setTimeout(Integer value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Integer getTimeout() {
        throw new UnsupportedOperationException();
    }

    @Override
    public <T> T find(Class<T> entityClass, Object key, FindOption ...options) {
        // Even with no options, hintsToMap returns a non-null empty map, so the full find takes
        // its properties branch and sets the request's lock timeout to -1.
        return find(entityClass, key, lockModeOf(options), hintsToMap(options));
    }

    /** The lock mode among the options (the last one given), or null. */
    static LockModeType lockModeOf(Object[] options) {
        LockModeType mode = null;
        if (options != null)
            for (Object option : options)
                if (option instanceof LockModeType) mode = (LockModeType) option;
        return mode;
    }

    @Override
    public <T> T find(EntityGraph<T> graph, Object key, FindOption ...options) {
        if (graph == null) {
            throw new IllegalArgumentException("EntityGraph cannot be null");
        }
        // Copies into a new HashMap because hintsToMap may return the immutable
        // Collections.emptyMap, where put would throw UnsupportedOperationException.
        Map<String, Object> props = new HashMap<>(hintsToMap(options));
        props.put("jakarta.persistence.fetchgraph", graph);

        // The graph must also implement Bindable to supply the entity class, or the cast throws
        // ClassCastException.
        return find(((Bindable<T>) graph).getBindableJavaType(), key, lockModeOf(options), props);
    }

    @Override
    public <T> T getReference(T entity) {
        if (entity == null) {
            throw new IllegalArgumentException("Entity cannot be null");
        }
        // The identifier comes from the factory's PersistenceUnitUtil. A null identifier is
        // rejected with IllegalArgumentException before any lookup takes place.
        Object id = getEntityManagerFactory().getPersistenceUnitUtil().getIdentifier(entity);
        if (id == null) {
            throw new IllegalArgumentException("Entity has no ID or is transient");
        }
        return (T) getReference(getEntityManagerFactory().getPersistenceUnitUtil().getClass(entity), id);
    }

    @Override
    public void lock(Object entity, LockModeType lockMode, LockOption... options) {
        // hintsToMap records no timeout key, so getLockTimeout yields -1 on this path. The lock
        // mode is passed separately as lockMode.
        lock(entity, lockMode, hintsToMap(options));
    }

    @Override
    public void refresh(Object entity, RefreshOption... options) {
        // The lock mode is taken from the options by lockModeOf, and the rest go through
        // hintsToMap, as in the FindOption form of find.
        refresh(entity, lockModeOf(options), hintsToMap(options));
    }

    @Override
    public void setCacheRetrieveMode(CacheRetrieveMode cacheRetrieveMode) {
        // Goes through setProperty so the properties map and the cacheRetrieveMode field stay in
        // step. A null mode is rejected there by assertNotNull.
        setProperty("jakarta.persistence.cache.retrieveMode", cacheRetrieveMode);
    }

    @Override
    public void setCacheStoreMode(CacheStoreMode cacheStoreMode) {
        setProperty("jakarta.persistence.cache.storeMode", cacheStoreMode);
    }

    @Override
    public CacheRetrieveMode getCacheRetrieveMode() {
        // Reads a copy of the properties map. A String value such as "BYPASS" is converted with
        // valueOf, and a name that is not an enum constant throws IllegalArgumentException. When
        // the key was never set, the result is null rather than a default mode.
        Map<String, Object> props = getProperties();
        Object mode = props.get("jakarta.persistence.cache.retrieveMode");
        if (mode instanceof CacheRetrieveMode) {
            return (CacheRetrieveMode) mode;
        } else if (mode instanceof String) {
            return CacheRetrieveMode.valueOf((String) mode);
        }
        return null;
    }

    @Override
    public CacheStoreMode getCacheStoreMode() {
        Map<String, Object> props = getProperties();
        Object mode = props.get("jakarta.persistence.cache.storeMode");
        if (mode instanceof CacheStoreMode) {
            return (CacheStoreMode) mode;
        } else if (mode instanceof String) {
            return CacheStoreMode.valueOf((String) mode);
        }
        return null;
    }

    /**
     * A null or empty array gives the immutable empty map, and null entries are skipped. Only
     * cache retrieve mode, cache store mode and pessimistic lock scope become keys; other option
     * types, such as LockModeType, are left for lockModeOf. When a kind repeats, the later entry
     * overwrites the earlier one.
     */
    Map<String, Object> hintsToMap(Object[] hints) {
        if (hints == null || hints.length == 0) {
            return Collections.emptyMap();
        }
        Map<String, Object> props = new HashMap<>();
        for (Object hint : hints) {
            if (hint == null) {
                continue;
            }
            if (hint instanceof CacheRetrieveMode) {
                props.put("jakarta.persistence.cache.retrieveMode", hint);
            } else
            if (hint instanceof CacheStoreMode) {
                props.put("jakarta.persistence.cache.storeMode", hint);
            } else
            if (hint instanceof PessimisticLockScope) {
                props.put("jakarta.persistence.lock.scope", hint);
            }
        }
        return props;
    }

    @Override
    public <T> TypedQuery<T> createQuery(CriteriaSelect<T> criteriaSelect) {
        // Only a CriteriaSelect that is also a CriteriaQuery is accepted, and it takes the
        // criteria path above. Any other implementation is rejected, with its class name in the
        // message.
        if (criteriaSelect instanceof CriteriaQuery) {
            return createQuery((CriteriaQuery<T>) criteriaSelect);
        }
        throw new IllegalArgumentException("Unknown CriteriaSelect implementation: " +
                criteriaSelect.getClass().getName());
    }

    @Override
    public <T> TypedQuery<T> createQuery(TypedQueryReference<T> reference) {
        throw new UnsupportedOperationException();
    }

    @Override
    public <C> void runWithConnection(ConnectionConsumer<C> consumer) {
        throw new UnsupportedOperationException();
    }

    @Override
    public <C, T> T callWithConnection(ConnectionFunction<C, T> function) {
        throw new UnsupportedOperationException();
    }

}
