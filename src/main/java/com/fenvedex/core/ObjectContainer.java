/*
 * Manages the entities of one manager over a storage engine: an entry table keyed by type id and
 * primary key maps keys to EntityId entries, and the lists of the state table record each entry's
 * lifecycle. Retrieval runs through retrieve, which either returns the cached instance via
 * retrieveCached or registers a hollow entry and passes a LoadRequest to executeRetrieve; that
 * method fills in the lock timeout and cache modes and hands the request to the EntityLoader.
 * flushLoads then processes whatever the loader left pending, unless bulk loading has suspended
 * it. Locks are written to storage under lockOwner, either one entity at a time or, between
 * beginPendingLocks and endPendingLocks, collected and written together by flushPendingLocks.
 * Objects that do not implement Trackable keep their tracker in a static registry that all
 * managers share.
 */
package com.fenvedex.core;

import com.fenvedex.spi.DetachedTracker;
import com.fenvedex.spi.Trackable;
import com.fenvedex.spi.TrackableSysType;
import com.fenvedex.spi.TrackableUserType;
import com.fenvedex.spi.Tracker;

import jakarta.persistence.CacheRetrieveMode;
import jakarta.persistence.CacheStoreMode;

import javax.jdo.FetchPlan;

/**
 * Base of the object managers: holds the storage, the entity table and the entity states,
 * and implements entity retrieval and locking.
 */
public abstract class ObjectContainer extends BaseSession implements ObjectSource, ServerSettings.ErrorHandler {

    /**
     * Read once at class load. When set, releaseObjects keeps all entries, isClosed always reports
     * false, and getCheckedEntity skips the owner check.
     */
    static final boolean noDetach = Boolean.getBoolean("objectdb.temp.no-detach");

    /**
     * Static, so every manager in the JVM shares it; setTracker and clearTracker make their
     * changes while holding the entity's manager as the lock.
     */
    static final TrackerRegistry trackerRegistry = new TrackerRegistry();

    protected final StorageEngine storage;

    /**
     * Identifies this manager as the lock holder in each storage.writeRange lock call made here.
     */
    protected final SessionId lockOwner = new SessionId();
    
    protected final TypeManager typeManager;

    /**
     * Taken from the engine when the manager is built.
     */
    protected int sizeLimit;

    /**
     * Stays null until getRootObject first runs.
     */
    protected ROM rootObjects;  // allocated on first use
    
    final QueryExecutor refRegistry;
    
    protected final int fetchDepth;
    
    final boolean trackChanges;
    
    final boolean eagerLoad;
        
    protected boolean closed;
    
    protected boolean active;     
        
    /**
     * Holds -1 until setTransactionId stores a value; getRootNames passes it to the
     * ResultCollector that gathers the root records.
     */
    protected long snapshotTime = -1;
    
    protected final EntityLoader loader;
    
    protected final DataCache context;
    
    /**
     * When false, executeRetrieve sets both cache modes to BYPASS for every load.
     */
    protected boolean cacheEnabled;
    
    protected FieldGroup defaultFetchGroup;        
    
    /**
     * Starts as the factory's shared plan; the first time getFetchPlan finds that its owner is not
     * this manager, it replaces the plan with a copy made by createFetchPlan.
     */
    protected FetchPlan2 fetchPlan;    
    
    /**
     * While true, flushLoads() does nothing. setBulkLoad returns the previous value so a caller
     * can restore it.
     */
    boolean flushSuspended;
    
    /**
     * Maps type ids and primary keys to the entity entries of this manager.
     */
    protected final EntryHashTable objectTable;
    
    protected final StateConstants stateTable;

    /**
     * Alias of stateTable.active, set once in the constructor.
     */
    protected EntityStateList activeState;
    
    protected EntityStateList deletedState;

    protected boolean autoLock;
    
    /**
     * Non-null only between beginPendingLocks and endPendingLocks; while it is set, applyLock
     * records the entity key here instead of writing to storage.
     */
    protected EntityVectorContext pendingLocks;    
    
    /**
     * Create a new ObjectContainer for the specified storage engine.
     */
    ObjectContainer(Config cfg, ObjectManagerFactory omf, StorageEngine engine, TypeManager typeManager, DataCache cache) {
        super(typeManager.getConfig());
        storage = engine;
        sizeLimit = engine.getSizeLimit();
        this.typeManager = typeManager;
                         
        // Because of this cast, a concrete subclass that is not an ObjectManager fails here with a
        // ClassCastException; readValue and retrieve make the same cast when they create entries.
        this.refRegistry = new QueryExecutor((ObjectManager) this);
        
        this.context = cache;
        this.cacheEnabled = context.isEnabled();
        // The loader is built with this manager and the data cache; every executeRetrieve,
        // prefetch and flushLoads goes through it.
        this.loader = new EntityLoader(this, context);
                
        this.defaultFetchGroup = omf.rootFieldGroup;
        this.fetchPlan = omf.fetchPlan;
                
        this.objectTable = new EntryHashTable(this);
        
        // The state table must exist before activeState and deletedState are set, because both
        // copy one of its lists.
        this.stateTable = new StateConstants(this);
        
        this.activeState = this.stateTable.active;
        
        this.deletedState = this.stateTable.deleted;
        
        // These three settings come from cfg, while the base session is configured from the type
        // manager's config.
        this.fetchDepth = cfg.fetchDepth;
        
        this.trackChanges = cfg.trackChanges;
        
        this.eagerLoad = cfg.eagerLoad;
    }
    
    public final void releaseObjects() {
        
        // With the no-detach property set, nothing is cleared, so instances and states stay
        // attached.
        if( noDetach ) {
            return;
        }
        
        // release all entity instances & states
        
        stateTable.clear();
        
        // Cleared after the state lists, which leaves the manager with no known entities.
        objectTable.clear();
    }

    public final StorageEngine getStorage() {
        return storage;
    }

    public final EntityLoader getLoader() {
        return loader;
    }

    public final QueryExecutor getRefRegistry() {
        return refRegistry;
    }
    
    public final SessionId getSessionId() {
        return this.lockOwner;
    }

    public final int getSizeLimit() {
        return sizeLimit;
    }

    @Override
    public final TypeManager getTypeManager() {
        return typeManager;
    }

    public final boolean isTrackChanges() {
        return trackChanges;
    }
    
    public final int getFetchDepth() {
        return fetchDepth;
    }
    
    public final boolean isClosed() {
        // Under the no-detach property a closed manager still reports itself open, so checkOpen
        // never throws the closed error.
        return this.closed && ! noDetach;
    }
        
    public final boolean isOpen() {
        return ! isClosed();
    }

    public final boolean isActive() {
        return active;
    }
    
    public final void setTransactionId(long l) {
        this.snapshotTime = l;
    }

    public final long getTransactionId() {
        return snapshotTime;
    }

    public final boolean isCacheEnabled() {
        return cacheEnabled;
    }

    public final DataCache getContext() {
        return context;
    }

    public final FetchPlan getFetchPlan() {
        // the shared plan is copied before it is handed out
        if (this.fetchPlan.getOwner() != this) {
            // The copy replaces the field, so currentFetchPlan and the load requests built later
            // here use it too.
            this.fetchPlan = createFetchPlan(this);
        }
        return this.fetchPlan;
    }
    
    public final FetchPlan2 createFetchPlan(Object o) {
        // copyFor receives the target object, this manager and the default fetch group;
        // getFetchPlan calls this with the manager itself as the target.
        return this.fetchPlan.copyFor(o, this, this.defaultFetchGroup);
    }

    public final FetchPlan2 currentFetchPlan() {
        return this.fetchPlan;
    }

    public final EntryHashTable getObjectTable() {
        return this.objectTable;
    }

    public final StateConstants getStateTable() {
        return this.stateTable;
    }

    public final EntityStateList getActiveState() {
        return this.activeState;
    }
    
    public final EntityStateList getDeletedState() {
        return this.deletedState;
    }

    public static void setTracker(Object next, EntityId ent) {
        // the global registry is synchronized on the manager instance
        if (next instanceof Trackable) {
            ((Trackable) next).__odbSetTracker(ent);
        } else {
            // An object that is not Trackable has its entry recorded in the shared registry; the
            // lock is the entry's manager, so registrations by different managers do not wait for
            // each other.
            synchronized (ent.getManager()) {
                trackerRegistry.add(ent);
            }
        }
    }
    
    public static void clearTracker(EntityId ent) {
        if (ent.usesRegistry()) {
            ObjectManager obm = ent.getManager();
            // An entry with no manager is removed without any lock, because there is no manager to
            // synchronize on.
            if (obm == null) {
                trackerRegistry.remove(ent);                
            } else {
                // the global registry is synchronized on the manager instance
                synchronized (obm) {
                    trackerRegistry.remove(ent);
                }
            }
        } else {
            Object next = ent.getObject();
            // An entry that is not in the registry keeps its tracker inside the object, and
            // clearing sets that tracker to null.
            if (next instanceof Trackable) {
                ((Trackable) next).__odbSetTracker(null);
            }                
        }
    }    

    public static EntityId getEntityTracker(Object o) {
        Tracker tracker;        
        // TrackableUserType is checked first; any other Trackable returns null without consulting
        // the registry, and a tracker that is not an EntityId, such as an EmptyTracker, also gives
        // null.
        if (o instanceof TrackableUserType) {
            tracker = ((TrackableUserType)o).__odbGetTracker();
        } else if (o instanceof Trackable) {
            return null;
        } else {
            tracker = trackerRegistry.get(o);
        }
        if (! (tracker instanceof EntityId) ) {
            return null;
        }
        return (EntityId) tracker;
    }
    
    public static EntityId findEntityTracker(Object o) {
        Tracker tracker;        
        // Unlike getEntityTracker, this reports the tracker of every Trackable, and it unwraps an
        // EmptyTracker to the entity it holds instead of returning null.
        if (o instanceof Trackable) {
            tracker = ((Trackable)o).__odbGetTracker();
        } else {
            tracker = trackerRegistry.get(o);
        }
        if (! (tracker instanceof EntityId) ) {
            if (tracker instanceof EmptyTracker) {
                tracker = ((EmptyTracker) tracker).getEntity();            
            } else {
                return null;        
            }
        }
        return (EntityId) tracker; 
    }  
    
    public static Tracker getTracker2(Object o) {
        // Returns the stored tracker of any kind, taken from the object itself or from the
        // registry.
        return o instanceof Trackable ? ((Trackable)o).__odbGetTracker() : trackerRegistry.get(o);
    }    
    
    public final EntityId getCheckedEntity(Object o) {
        EntityId ent = getEntityTracker(o);
        // The owner check is skipped under the no-detach property.
        if ( ent != null && ! noDetach) {
            checkOwner(o, ent);
        }
        return ent;
    }    
    
    public final void checkOwner(Object o, EntityId ent) {
        ObjectManager obm = ent.getManager();
        // A null manager passes, so every manager accepts entries that are not bound to a manager.
        if (obm == this || obm == null) {
            return;
        }        
        throw Messages.OBJECT_OF_ANOTHER_MANAGER.create(ent.toString()).withFailedObject(o);
    }          
    
    @Override
    public final RefValue getRecord(Object o) {
        EntityId ent = getEntityTracker(o);
        if (ent != null) {
            // Builds a new reference on each call; an untracked object gives null.
            return ent.newRef();
        }
        return null;
    }

    /**
     * Return a Tracker of an instance. 
     */
    @Override
    public final Tracker getTracker(Object o) {
        Tracker tracker = getTracker2(o);
        // An object with no tracker gets a new detached tracker built from its field values, or
        // null when the object has no value; an EmptyTracker is reported as no tracker at all.
        if (tracker == null) {
            tracker = createDetachedTracker(o, false);
        } else if (tracker instanceof EmptyTracker) {
            tracker = null;
        }
        return tracker;
    }
    
    /**
     * Create a new detached object tracker for the specified object.
     */
    public final DetachedTracker createDetachedTracker(Object o, boolean requireKey) {
        
        EntityType uty = (EntityType) typeManager.getTypeOfInstance(o);
        EntityMembers mmm = uty.getMembers();
        
        // An object with no value gets no tracker, and getTracker passes that on as null.
        if( ! mmm.hasValue(o) ) {
            return null;
        }
        
        // A type with no key members gets a null key, which is accepted unless requireKey is set.
        Value val = mmm.getKeyMembers().isEmpty() ? null : uty.getMembers().toValue(o);        
        if (requireKey && val == null) {
            throw newExceptionStateMismatch("invalid operation for a non enhanced type '" + uty.getName() + "' with no primary key", o);
        }
        
        ObjectMember umr = mmm.getVersionMember();
        // Without a version member the tracker records version 0.
        long version = umr != null ? umr.getNumericValue(o) : 0;
        
        return new DetachedTracker(uty, val, version, o, this);
    }    
    
    public final Object retrieveByKey(Object type0, Object key0, boolean forceRead) {

        // A null key is rejected before the type is resolved, because resolveType may need the
        // class of key0.
        if(key0 == null) {
            throw Messages.INVALID_VALUE.create("null", "a primary key"); 
        }
        
        EntityType uty = resolveType(type0, key0);
        
        Value val = computePrimaryKey(uty, key0);
                
        LoadRequest lrq = new LoadRequest();
        lrq.typeId = uty.getId();
        lrq.primaryKey = val;
        // byKey makes retrieve read the entity at once and throw ENTITY_NOT_FOUND when storage has
        // no such key, instead of returning an unloaded instance.
        lrq.byKey = true;
        lrq.forceLoad = forceRead;
        lrq.fetchPlan = this.fetchPlan;
                
        return retrieve(lrq);
    }

    /**
     * Returns the instance of an entity by its type and key without reading it first: the
     * instance of this manager if it has one, else a new instance whose content is loaded later
     * (on access, or with the next loads); forceLoad loads it at once.
     */
    public final Object createReference(Object type0, Object key0, boolean forceLoad) {
        if(key0 == null) {
            throw Messages.INVALID_VALUE.create("null", "a primary key"); 
        }
        EntityType uty = resolveType(type0, key0);
        LoadRequest lrq = new LoadRequest();
        lrq.typeId = uty.getId();
        lrq.primaryKey = computePrimaryKey(uty, key0);
        // byKey is not set here, unlike retrieveByKey, so for a type that is not registered
        // retrieve can return a new instance without reading it.
        lrq.forceLoad = forceLoad;
        // The first access of an instance of a class that is not enhanced cannot be seen: it is
        // loaded at once (a missing entity fails here).
        if (!uty.hasDelegate()) lrq.forceLoad = true;
        return retrieve(lrq);
    }

    protected final EntityType resolveType(Object type0,	Object key0) {
		EntityType uty;
        // Takes an EntityType as it is, resolves any other type reference through the type
        // manager, and with no type uses the entity type of the key's class.
        if (type0 instanceof EntityType) {
        	uty = (EntityType) type0;         	
        } else if (type0 != null) {
        	uty = (EntityType) typeManager.getTypeOf(type0);
        } else {
        	uty = typeManager.getEntityTypeOf(key0.getClass(), true);
        }
        if( ! uty.isEntity() ) {
            throw Messages.NOT_ENTITY_TYPE.create(uty.getName());
        }
		return uty;
	}
    
    protected final Value computePrimaryKey(EntityType uty, Object key0) {
		try {
            // Any RuntimeException while converting the key becomes an INVALID_VALUE error that
            // keeps the original exception as its cause.
            return uty.getMembers().toValues(key0);
        } catch (RuntimeException ex) {
            throw Messages.INVALID_VALUE.create(ex, key0.toString(), "a primary key");
        }       
	}

    /**
     * Load and return a root object with a given name.
     */
    public final Object getRootObject(String name) {
        checkOpen("retrieve a root object by its name");
        // checkOpen runs first, so a closed manager never creates the root map.
        if( rootObjects == null ) {
            rootObjects = new ROM(this);
        }
        return rootObjects.getRoot(name);
    }       
    
    /**
     * Reload a specified entity using the current fetch plan.
     */
    public final void reloadEntity(EntityId ent) {
        
        // Goes around retrieve, so there is no entry-table lookup and autoLock is not applied;
        // flushLoads completes the load unless bulk loading is suspended.
        LoadRequest lrq = new LoadRequest(ent);
        lrq.fetchPlan = this.fetchPlan;
        
        executeRetrieve(lrq);
                
        flushLoads();
    }

    @Override
    public final Object readRecord(RefValue vref, boolean forceLoad, boolean readOnly, ValueReader ref, FetchPlan fetchPlan, int lockMode) {

        LoadRequest lrq = new LoadRequest();
        lrq.typeId = vref.getType();
        lrq.primaryKey = vref.getKey();
        lrq.forceLoad = forceLoad;
        lrq.readOnly = readOnly;
        lrq.reader = ref;
        lrq.fetchPlan = (FetchPlan2)fetchPlan;
        // In the lazy path of retrieve, a caller's fetch plan together with a nonzero loadMode
        // starts executeRetrieve even when eagerLoad is on; allowRemoved lets an entity removed in
        // this transaction be returned.
        lrq.loadMode = 1;
        lrq.lockMode = lockMode;
        lrq.allowRemoved = true;

        return retrieve(lrq);
    }

    @Override
    public final Object readField(int cmp, Value compact, boolean forceLoad) {
        
        LoadRequest lrq = new LoadRequest();
        lrq.typeId = cmp;
        lrq.primaryKey = compact;
        // Without the extended-ref property, only forceLoad sends this read to storage at once;
        // otherwise a type that is not registered gets an unloaded instance.
        lrq.byKey = extendedRefRetrieval || forceLoad;
        lrq.fetchPlan = this.fetchPlan;
        lrq.allowRemoved = true;
        
        return retrieve(lrq);
    }

    /**
     * Read once at class load, like noDetach.
     */
    static final boolean extendedRefRetrieval = Boolean.getBoolean("objectdb.temp.extended-ref-retrieval");

    @Override
    public final Object readValue(int cmp, Value key) {
        // Looks up without byKey; on a miss it creates and registers an entry with a new empty
        // instance, but assigns no state, sets no tracker and reads nothing.
        EntityId ent = objectTable.findEntry(cmp, key, false);
        if( ent == null ) {
            EntityType uty = (EntityType)typeManager.getTypeById(cmp);
            ent = new EntityId((ObjectManager) this, uty);
            ent.setPrimaryKey(key);
            ent.setObject(uty.newInstance());
            EntityCodec.attachObject(ent);
            objectTable.putEntry(ent);
        }        
        return ent.getObject();
    }
    
    public final Object retrieveRef(RefValue rfv) {
        LoadRequest lrq = new LoadRequest();
        lrq.typeId = rfv.getType();
        lrq.primaryKey = rfv.getKey();
        return retrieve(lrq);
    }        
    
    public final String[] getRootNames() {

        // The collector is built with the snapshot time and filled by the storage with up to
        // Integer.MAX_VALUE records; each record key is then turned into a Java object and cast to
        // String.
        ResultCollector dcn = new ResultCollector(snapshotTime);
        KeyChain bts = new KeyChain(-2, false, null);
        storage.putValueAt(bts, NullValue.INSTANCE, false, Integer.MAX_VALUE, dcn);
        KeyDataValue[] records = dcn.getRecords();
        int length = records.length;
        String[] names = new String[length];
        for(int i = 0; i < length; i++ ) {
            names[i] = (String) records[i].getKey().toObject();
        }
        return names;
    }
    
    // retrieval

    /**
     * Main system level retrieve method.
     */
    public final Object retrieve(LoadRequest lrq) {

        int cmp = lrq.typeId;
        Value key = lrq.primaryKey;
        boolean byKey = lrq.byKey;
        
        applyAutoLock(lrq); // applied before accessing the object table
        
        // Lock modes 4 and 5, including the 4 that applyAutoLock sets, skip the cached instance
        // below and force the read path.
        EntityId entry = objectTable.findEntry(cmp, key, byKey);
        
        if( entry != null ) {
        	
            EntityStateList s;
            // A removed entity fails unless allowRemoved is set, as readRecord and readField set
            // it.
            if ( ! lrq.allowRemoved && (s = entry.getState()) != null && s.isRemoved() ) {
                throw Messages.ENTITY_NOT_FOUND.create(entry.toString()).withFailedObject(entry.getObject()).append(" (removed in current transaction)");
            }
            
            Object instance = entry.getObject();
            lrq.entity = entry;
            
            // Example: with autoLock on and no lock mode requested, lockMode becomes 4, so even a
            // loaded cached instance is read again through the path below.
            if (entry.getState() != null && instance != null
            		&& lrq.lockMode != 4
            		&& lrq.lockMode != 5) {
            	
                return retrieveCached(lrq, instance, entry);
            }
        }
        
        EntityType uty = (EntityType) typeManager.getTypeById(cmp);
                
        // An entry that still belongs to a manager is reused and marked unloaded; otherwise a new
        // entry replaces it in the table, after the old one leaves its state list.
        if( entry != null && entry.getManager() != null) {
            entry.setType(uty);
            entry.markUnloaded();
            
        } else {
        	if( entry != null && entry.getState() != null ) {
        	    entry.getState().remove(entry);
        	}
            entry = new EntityId((ObjectManager) this, uty);
            lrq.entity = entry;
            entry.setPrimaryKey(key);
            objectTable.putEntry(entry);            
        }
        
        // Every path below starts from hollow, whether the entity is then read at once or left for
        // later.
        entry.changeState(stateTable.hollow); // unloaded
        
        Object next;
        
        // Key lookups and registered types are read at once; a missing entity throws
        // ENTITY_NOT_FOUND, and flushLoads runs before checkEnlisted.
        if (byKey || uty.isRegistered() ) {

            // A pessimistic lock mode takes its storage lock before the read, as lockEntity does:
            int lock = LifecycleEvents.lockTypeOf(lrq.lockMode);
            if (lock == 4 || lock == 5) {
                checkActive("lock an entity object");
                applyLock(entry, lock, lrq.lockTimeout);
            }
            // On this path the manager's current plan replaces any fetch plan the caller set.
            lrq.fetchPlan = this.fetchPlan;
            next = executeRetrieve(lrq);
            if( next == null ) {
                throw Messages.ENTITY_NOT_FOUND.create(entry.toString());
            }
            
            flushLoads();
            
            entry.checkEnlisted();
            
        } else {
        
            // The instance is created and tracked before any read, so it can be returned unloaded.
            next = uty.newInstance();
            entry.setObject(next);
            entry.updateReference();
            
            EntityCodec.attachObject(entry);
            
            setTracker(next, entry);

            boolean flushNeeded = lrq.forceLoad || lrq.lockMode != -1;
            
            // Example: with eagerLoad on, no forceLoad, lockMode -1, no reader, a delegate
            // present, and either no fetch plan or loadMode 0, executeRetrieve is skipped and a
            // hollow instance is returned; if any one of these differs, the load starts.
            if (flushNeeded || ! eagerLoad || lrq.reader != null || ! uty.hasDelegate() || lrq.fetchPlan != null && lrq.loadMode != 0) {
                executeRetrieve(lrq);
                
                // Only forced or locked retrievals flush here; otherwise anything executeRetrieve
                // leaves pending waits for a later flushLoads.
                if ( flushNeeded ) {
                    flushLoads();

                    entry.checkEnlisted();
                }
            }
        }
        
        return next;
    }
    
    /**
     * Return an existing object; can take also the force reload flag.
     */
    Object retrieveCached(LoadRequest lrq, Object o, EntityId ent) {
    	
        EntityStateList s = ent.getState();
        
        // The entity is read again when a read-only or autoLock request meets a non-detached
        // entity, or when forceLoad meets a flushed one; byKey is cleared for that read.
        if ( (lrq.readOnly || autoLock ) && ! s.isDetached() || lrq.forceLoad && s.isFlushed() ) { 
            lrq.byKey = false;
            
            executeRetrieve(lrq);
            
            if ( lrq.forceLoad ) {
            	flushLoads();
            	
            	ent.checkEnlisted();
            }
            
        } else {
        	// Otherwise the cached instance is returned as it is, and a requested lock is taken
        	// only for a pending entity inside an active transaction.
        	if (lrq.lockMode != -1 && s.isPending() && active) { 
        		lockEntity(ent, lrq.lockMode, lrq.lockTimeout);
        	}        	
            return o; // cached instance is used
        }
        
        return o; 
    }      
    
    /**
     * Low level retrieve method.
     */
    public final Object executeRetrieve(LoadRequest lrq) {
    	
        // A read needs an active transaction unless nontransactional reads are enabled; the error
        // is built from lrq.entity, so callers set it first.
        if ( ! active && ! nontransactionalRead) {
            throw lrq.entity.createStateError("read object with no active transaction and Nontransactional disabled");
        }
               
        // A negative timeout takes the manager default, while 0 is kept as given.
        if(lrq.lockTimeout < 0) {
            lrq.lockTimeout = lockTimeout;
        }
        
        if(isCacheEnabled()) {
        	// Only modes the caller left null take the manager defaults; with the cache disabled,
        	// both are set to BYPASS whatever the caller chose.
        	if (lrq.retrieveMode == null) {
        		lrq.retrieveMode = cacheRetrieveMode;
        	}
        	if (lrq.storeMode == null) {
        		lrq.storeMode = cacheStoreMode;
        	}
        } else {
        	lrq.retrieveMode = CacheRetrieveMode.BYPASS;        	
        	lrq.storeMode = CacheStoreMode.BYPASS;
        }
                
        return this.loader.loadEntity(lrq);
    }
    
    public final void prefetch(Object o) {
        if (o != null) {
            // Loads the object's fields down to the plan's maximum fetch depth.
            this.loader.loadField(o, this.fetchPlan, this.fetchPlan.getMaxFetchDepth(), null);
        }
    }    
    
    @Override
    public final void addTrackable(TrackableSysType c) {
        loader.addTrackable(c);
    }

    @Override
    public final void flushLoads() {
        // While loading is suspended, the pending loads stay with the loader.
        if (! flushSuspended) {
            this.loader.processPending();
        }
    }

    public final boolean setBulkLoad(boolean b) {
        // Example: an outer setBulkLoad(true) returns false; a nested setBulkLoad(true) returns
        // true, so restoring that value keeps loading suspended, and only the outer restore to
        // false lets flushLoads work again.
        boolean t = flushSuspended;
        flushSuspended = b;
        return t;
    }

    public void refresh(Object o) {

		checkOpen("refresh an object");

        // A null object is ignored, but only after the open check.
        if( o == null ) {
            return;
        }
        
        EntityId ent = getCheckedEntity(o);
        // Only entities in a transactional state can be refreshed; untracked objects fail with the
        // same error.
        if ( ent == null || ! (ent.getState()).isTransactional() ) {
            throw newExceptionStateMismatch("refresh a transient object", o);
        }
        
        EntityStateList sta = ent.getState();
        if ( sta.isDirty() || sta.isRemoved() ) {  // dirty and removed objects are not reloaded
            return;
        }

        LoadRequest lrq = new LoadRequest(ent);
        
        // processPending is called directly, so it runs even under setBulkLoad; earlier pending
        // loads finish before the refresh read, and the refresh's own load finishes after it.
        loader.processPending();

        lrq.fetchPlan = this.fetchPlan;
        // BYPASS makes the read skip the data cache, so the stored state is read.
        lrq.retrieveMode = CacheRetrieveMode.BYPASS;
        executeRetrieve(lrq);

        loader.processPending();
    }
        
    public final boolean isAutoLock() {
        return autoLock;
    }

    public final void applyAutoLock(LoadRequest lrq) {
        // Only requests with no lock mode (-1) are changed, so an explicit mode is kept.
        if (autoLock && lrq.lockMode == -1) { 
            lrq.lockMode = 4;
        }
    }
    
    protected final void lockEntity(EntityId ent, int lockMode, int timeout) {

        // Locking needs an active transaction and a pending entity that is not cascaded; new
        // entities that are not yet stored fail.
        checkActive("lock an entity object");	        

        if( ! ent.getState().isPending() ) {
            throw newExceptionStateMismatch("lock a new (non stored yet) entity object", ent.getObject());
        }

        if( ent.getState().isCascaded() ) {
            throw newExceptionStateMismatch("lock a detached entity object", ent.getObject());
        }

        // Modes 0 to 3 and 7 take storage lock 7 at most once and then record the mode; 4 goes to
        // lockShared, 5 and 6 go to lockExclusive, and any other value is ignored.
        switch( lockMode ) {
        case 0:
        case 1:
        case 2:
        case 3:
        case 7:
            if (ent.getLifecycleEvent() != 7 ) {  // apply if not locked yet
            	applyLock(ent, 7, 0);
            }
            ent.setLifecycleState(lockMode);
            break;

        case 4:
            lockShared(ent, timeout);
            break;

        case 5:
        case 6:
            lockExclusive(ent, lockMode, timeout);
            break;

        default:
            break;
        }
    }    
    
    public final void unlockEntity(EntityId ent) {
        // Only an entity with a recorded lock event is touched: lock 7 is written for it and its
        // state is reset to -1.
        if (ent.getLifecycleEvent() != -1) {
		    applyLock(ent, 7, 0);
            ent.setLifecycleState(-1);
        }
    }
    
    /**
     * Release all shared and exclusive locks.
     */
    @Override
    public final void releaseLocks() {
        releaseAllLocks();
    }    
    
    public final void releaseAllLocks() {
        // Mode 5 locks are released before mode 4 locks, each mode in its own batch.
        releaseLocksOfMode(5);
        releaseLocksOfMode(4);
    }
    
    public final void releaseLocksOfMode(int mode) {
        // While the context exists, applyLock only collects keys, so each mode costs one storage
        // write; the finally block ends collection even when the write fails.
        beginPendingLocks();
        try {

        HashEntry[] hles = objectTable.getTable();
        for( int i = 0, length = hles.length; i < length; i++ ) {
            HashEntry next = hles[i];
            while( next != null ) {
                EntityId ent = (EntityId) next;                        
                // Every entry of every hash chain is checked.
                if( ent.getLifecycleEvent() == mode ) {
                    applyLock(ent, mode, 0);
                    // released: a later lock of the entity goes to the storage again
                    ent.setLifecycleState(-1);
                }
                next = next.getNext();
            }
        }
        flushPendingLocks(mode);
        } finally {
            endPendingLocks();
        }
    }   
    
    /**
     * Mark an instance for shared locking.
     */
    public final void lockShared(EntityId ent, int timeout) {

        // The state moves to its locked variant before the lock, and a hollow entity is loaded
        // first.
        refreshState(ent);

        if( ent.getLifecycleEvent() != 4 ) {
            applyLock(ent, 4, timeout);
        }
        ent.setLifecycleState(4);
    }
    
    /**
     * Mark an instance for exclusive locking.
     */
    public final void lockExclusive(EntityId ent, int lockMode, int timeout) {            

        refreshState(ent);
        
        // A repeated request skips storage only when the recorded event is already 5; either way
        // the state is then set to the requested mode.
        if( ent.getLifecycleEvent() != 5 ) {
            applyLock(ent, 5, timeout);
        }
        
        ent.setLifecycleState(lockMode);
    }    
    
    /**
     * Move an entity to the matching locked state before an explicit lock.
     */
    public final void refreshState(EntityId ent) {

        EntityStateList sta = ent.getState();
            
        // Detached entities are left as they are; states other than those listed keep their list.
        if ( ! sta.isDetached() ) {
            if( sta == stateTable.active ) {
                ent.changeState(stateTable.activeLocked);
            } else if( sta == stateTable.deleted ) {
                ent.changeState(stateTable.deletedLocked);
            } else if( sta == stateTable.stored ) {
                ent.changeState(stateTable.storedLocked);
            } else if( sta == stateTable.storedDirty ) {
                ent.changeState(stateTable.storedDirtyLocked);
            } else if( sta == stateTable.hollow ) {  // load the attributes
                ent.beforeAccess(-1);
            }		    
        }            	    		            
    }    
    
    public final void applyLock(EntityId ent, int lock, int timeout) {

        // Only the type id and key are queued; this call's lock and timeout are not kept, because
        // flushPendingLocks writes one lock for the whole batch.
        if( pendingLocks != null ) { // collected and applied together later
            pendingLocks.add(ent.getTypeId(), ent.getPrimaryKey());
            
        } else {
            try {
                // A negative timeout takes the manager default.
                if( timeout < 0 ) {
                    timeout = lockTimeout;
                }

                storage.writeRange(lockOwner, 0L, ent.getTypeId(), ent.getPrimaryKey(), lock, timeout);
                
            } catch(UserException ex) {
                // Lock failures get the entity's object attached; every UserException is rethrown.
                if( Messages.LOCK_FAILED.matches(ex) ) {
                    ex.withFailedObject(ent.getObject());
                }
                throw ex;
            }                
        }
    }
    
    public final void beginPendingLocks() {
        // Starts a new collection context in place of the previous field value.
        pendingLocks = new EntityVectorContext(settings, false, "PendingLocks_");
    }    
    
    public final void flushPendingLocks(int lock) {

        if( pendingLocks == null ) {
            return;
        }
        
        // Nothing is written when there is no context or no keys were collected.
        ChangeSet vls = pendingLocks.getChanges();
        if( vls == null ) {
            return;
        }

        ValueList[] vlts = vls.getLists();
        
        if( vlts != null && vlts.length > 0 ) {            
            try {
                // The batch is written with the manager's timeout, and the change set is closed
                // even when the write throws.
                storage.writeRange(lockOwner, 0L, vls, lock, lockTimeout);
                
            } finally {            
                vls.close();
            }
        }
    }    
    
    public final void endPendingLocks() {
        if( pendingLocks != null ) {
            // Clearing the field sends applyLock back to writing directly.
            pendingLocks.close();
            pendingLocks = null;
        }
    }
    
    // lifecycle callbacks, empty by default

    public void onCreate(Object pObject) { }

    public void onRead(Object pObject, EntityType uty) { }
    
    public void onWrite(Object pObject, EntityType uty) { }
    
    public void onDelete(Object pObject) { }

    public void onPostLoad(Object pObject) { }

    public void onPostStore(Object pObject) { }

    public void onLink(Object a, Object b) { }
    
    public void onEvict(Object a) { }
    
    public void onMove(Object a, Object b) { }
    
    public void onUpdate(Object pObject, EntityType type) { }
    
    public void onAccess(Object pObject, EntityType type) { }
    
    public void onRemove(Object pObject, EntityType type) { }

    public void onAttach(Object a, EntityType uty) { }
    
    public void onDetach(Object a, EntityType uty) { }
    
    public void onSave(Object a, EntityType uty) { }
    
    public void onFlush(Object a, EntityType uty) { }

    public void onStateChange(Object instance, EntityType uty, boolean applied) { }
    
    public static UserException newExceptionStateMismatch(String msg, Object instance) {
        // Returns the exception, with the instance attached, for the caller to throw.
        return Messages.STATE_MISMATCH.create(msg).withFailedObject(instance);
    }

    public final void checkOpen(String op) {
        if (isClosed()) {
            throw Messages.MANAGER_CLOSED.create(op).withFailedObject(this);
        }
    }
    
    public final void checkActive(String op) {
        if ( ! active ) {
            // A closed manager reports MANAGER_CLOSED first; only an open one reports the missing
            // transaction.
            checkOpen(op);
            throw Messages.NO_ACTIVE_TRANSACTION.create(op).withFailedObject(this);
        }
    }
    
    @Override
    protected void checkInactive(String op) {
        if (active) {
            throw Messages.ACTIVE_TRANSACTION.create(op).withFailedObject(this);
        }
    }

    protected final void checkEntity(Object instance) {
        if ( ! typeManager.getTypeOfInstance(instance).isEntity() ) {
            throw Messages.NOT_ENTITY_OBJECT.create();
        }
    }
    
    // attaches the failed entity (when known) to the exception
    @Override
    public final RuntimeException onDbError(RuntimeException ex) {
        if (ex instanceof UserException) {
            UserException uex = (UserException) ex;
            Value vtype = (Value) uex.getProperty("typeId");
            Value vpk = (Value) uex.getProperty("pk");
            // Both properties are needed; readField looks the entity up without forceLoad, and any
            // failure is ignored so the original error is still returned.
            if (vtype != null && vpk != null) {
                try {
                    uex.setProperty("entity", readField(vtype.intValue(), vpk, false));
                } catch(RuntimeException rex) {
                    // ignore
                }                
            }
        }
        // With no error handler (a factory of no API) the error is passed unchanged.
        return errorHandler != null ? errorHandler.wrap(ex) : ex; 
    }
    
}
