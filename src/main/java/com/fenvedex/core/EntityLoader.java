package com.fenvedex.core;

import com.fenvedex.spi.OType;
import com.fenvedex.spi.TrackableSysType;

import jakarta.persistence.CacheRetrieveMode;
import jakarta.persistence.CacheStoreMode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The main fetch plan runner.
 *
 */
public final class EntityLoader extends WriteContext implements FieldTable {

	final ObjectContainer database;
	final SessionId identity;
	final TypeManager typeRegistry;
	final StorageEngine storage;

	final DataCache entityCache;
	
	// The list of batch requests
	final ObjectList pendingRequests = new ObjectList(4);
	final ObjectHashMap requestsByType = new ObjectHashMap(31, 0.5f);
	final RequestSet requestSet = new RequestSet();

	// Trackable objects whose beforeAccess is triggered once pending loads complete
	final ObjectList trackables = new ObjectList(4);
        
	// Nesting depth of processPending calls
	int depth;
	
    // Current lockId, lockLevel and lockType for pending requests
    int currentLockId = -1;
    /**
     * The lock level is updated only when the lock id switches with an empty queue.
     */
    int lockLevel;
    int lockType = -1;
	
    // Current fetch plan
    FetchPlan2 fetchPlan;
	
    // Current nesting level to avoid loops in fetch plan. See usage of visited.
    int nestCount;
    final IndexHints visited = new IndexHints(11, 0.5f);
	
    // Objects (each followed by its type) whose state change is deferred
    // until the pending loads have been processed.
    ObjectList deferredItems = new ObjectList(4);
    
    // True while a fetch cascade is running; processPending does nothing meanwhile.
    boolean inCascade;

    // The entity object whose fetch callback is currently running, or null.
    Object cascadeRoot;
    
    // Counters of read and write operations.
    long readCount, writeCount;

    /**
     * Maximum number of pending field loads before they are flushed
     * (0 means no limit), set by a system property.
     */
    static int maxBulkFetch;
    static {
        String sz = System.getProperty("objectdb.temp.max-bulk-inv-fetch");
        if (sz != null) {
            // A non-numeric value makes parseInt throw during class initialization.
            maxBulkFetch = Integer.parseInt(sz);
        }
    }

    public EntityLoader(ObjectContainer database, DataCache entityCache) {
	    this.database = database;
        this.identity = database.getSessionId();
		this.typeRegistry = database.getTypeManager();
		this.storage = database.getStorage();
		this.entityCache = entityCache;
	}

    /**
     * Ends the fetch walks of a query: the objects visited are forgotten (the loads still
     * pending run with the next processPending).
     */
    public void reset() {
        visited.clear();
        nestCount = 0;
        cascadeRoot = null;
    }

    @Override
    public Object getCascadeRoot() {
        return cascadeRoot;
    }

    public void incReadCount() {
        readCount++;
    }

    public void incWriteCount() {
        writeCount++;
    }
    
    public long getReadCount() {
        return readCount;
    }

    public long getWriteCount() {
        return writeCount;
    }
    
    /**
     * Public entry point:
     * Loads the entity object of the request, from the request's read buffer,
     * from the data cache or from the storage.
     * 
     * @param request
     * @return the entity object
     */
    public Object loadEntity(final LoadRequest request) {
    	if (request.fetchPlan != null) {
    		// A depth of -1 never reaches 0 when it is decremented, so cascade keeps choosing the
    		// plan's callback for every persistable type rather than EmptyFetch.
    		request.depth = -1;
    	}
    	return loadEntityAtDepth(request);
    }

    /** Loads the entity of a request of a cascade, which keeps the fetch depth that it gives. */
    Object loadEntityAtDepth(final LoadRequest request) {
        if (LifecycleEvents.lockTypeOf(request.lockMode) != -1) {
            // A request that carries a lock type skips the data cache, so its state is read from
            // storage.
            request.retrieveMode = CacheRetrieveMode.BYPASS;
        }
        if (request.fetchPlan != null) {
            this.fetchPlan = request.fetchPlan;
        }
        final EntityId entity = request.entity;
        if (request.reader != null) {
            Object object = entity.getObject();
            storeEntity(request, request.reader, entity);
            if (object == null) {
                object = entity.getObject();
                ObjectContainer.setTracker(object, entity);
            }
            return object;
        } else if (request.retrieveMode == CacheRetrieveMode.USE) {
            DataCache.Item cache = entityCache.findByKey(entity, request.byKey);
        	if (cache != null) {
        		Object object = entity.getObject();
        		if (object == null) {
        			EntityType type = (EntityType)typeRegistry.getTypeById(cache.typeId);
        			if (!type.isRegistered()) {
        				object = type.newInstance();
        				entity.setType(type);
        				entity.setPrimaryKey(cache.getValue());
        				entity.setObject(object);
        				EntityCodec.attachObject(entity);
        				ObjectContainer.setTracker(object, entity);
        			}
        		}
        		ValueReader buff = new ValueReader(database, true);
        		buff.setBytes(cache.data, 0, cache.data.length);
        		// The reader is rewound to its mark after the fields are read, before it is passed
        		// on.
        		int index = buff.getPosition();
        		EntityCodec.readFields(entity, buff);
        		buff.setPosition(index);
        		applyLoadedState(entity, request, buff);
        		return object;
        	}
        }
        Object object = entity.getObject();
        if (object == null) {
           	// The previous loading flag is kept so that only the outermost load updates the entity
           	// reference.
           	boolean loading = request.loading;
            request.loading = true;
            enqueue(request);
        	processPending();
        	object = entity.getObject();
            if (!loading) {
            	entity.updateReference();
            }
        } else {
            // An object that already exists is only queued. It is loaded on the next
            // processPending.
            enqueue(request);
        }
        return object;
    }
    
    void enqueue(final LoadRequest request) {
        // A request already in the running batch is not queued again.
        if (requestSet.contains(request)) {
            return;
        }
		int lockId = request.lockMode;
		// If the lock id changes and nothing is queued, the new lock and level are taken at once.
		// If requests are queued and no batch is running, they are flushed under the old lock
		// first. While a batch runs, the request is queued under the current lock.
		if (lockId != currentLockId) {
			if (pendingRequests.isEmpty()) {
				applyLockType(lockId);
				this.lockLevel = request.lockLevel;
			} else if (requestSet.isEmpty()) {
				processPending();
				applyLockType(lockId);
			}
		}
        pendingRequests.add(request);
    }

    /*
     * FieldTable support.
     */
    
    @Override
    public void cascadeCollection(ClassProvider cp, OType prop, int fetchDepth,
            FetchCallback fc, FetchCallback nestedFetch) {
        if (prop.isCollection()) {
            if (cp.isNull()) return;
            for (Object oe : (Collection)cp) {
                loadReference(oe, fetchDepth, fc);
            }
        }
    }
    
    @Override
    public void registerCollectionLoad(ClassProvider cp, int fetchDepth,
            FetchCallback fc, FetchCallback nestedFetch) {
        if (cp.isNull()) return;
        CollectionLoad cl = new CollectionLoad();
        cl.provider = cp;
        cl.depth = fetchDepth;
        cl.callback = fc;
        cl.nestedCallback = nestedFetch;
        ObjectMember member = cp.getMember();
        addPending(cp.getOwner(), member, cl);
    }

	@Override
	public void registerFieldLoad(Object container, Object owner,
			ObjectMember member, int fetchDepth, FetchCallback nestedFetch) {
	    ObjectLoad cl = new ObjectLoad();
	    cl.object = container;
	    cl.holder = owner;
	    cl.member = member;
	    cl.depth = fetchDepth;
	    cl.callback = nestedFetch;
	    addPending(container, member, cl);
        // When the container is the owner itself, the owner's tracker is marked visited so
        // loadReference does not request it again.
        if (container == owner) {
            visited.add(ObjectContainer.getEntityTracker(owner));
        }
	}

    void addPending(Object request, ObjectMember member, Object load) {
	    ObjectHashMap cmap = (ObjectHashMap) requestsByType.get(member);
		if (cmap == null) {
            requestsByType.put(member, cmap = new ObjectHashMap(11, 0.5f));
		}
		cmap.put(request, load);
        flushIfOverLimit();
    }

    void flushIfOverLimit() {
        // Processes the pending requests once their number exceeds the configured limit.
        if (maxBulkFetch > 0 && requestsByType.getSize() > maxBulkFetch) {
            processPending();
        }
    }

	/**
	 * Switches to the given lock id and derives the lock type to apply
	 * to the pending requests.
	 * 
	 * @param currentLockId the lock id of the new request
	 */
	void applyLockType(int currentLockId) {
		if (currentLockId != this.currentLockId) {
			this.currentLockId = currentLockId;
			if (currentLockId != -1) {
				this.lockType = LifecycleEvents.lockTypeOf(currentLockId);
                if (lockType != 7) {
                    database.checkActive("lock an entity object by retrieval");
                }
			} else {
				this.lockType = -1;
			}
		}
	}
    
    /**
     * Loads all pending entities and fields, including those added while
     * loading, and then handles the deferred state changes and trackables.
     * Does nothing when called from within a cascade or a running load.
     */
    public void processPending() {
        // Only the outermost call drains the queues. Calls made during a cascade or a running
        // batch return at once, and their requests stay queued for that outer call.
        if (inCascade || depth > 0) {
            return;
        }
        depth++;
        try {
            // Loading entities can register field loads, and loading fields can enqueue entities,
            // so the loop runs until both queues stay empty.
            while (!pendingRequests.isEmpty() || !requestsByType.isEmpty()) {
                if (!pendingRequests.isEmpty()) {
                    loadPendingEntities();
                }
                if (!requestsByType.isEmpty()) {
                    loadPendingFields();
                }
                ObjectList deferred = this.deferredItems;
                if (!deferred.isEmpty()) {
                    // The list is replaced before it is walked, so state changes deferred during
                    // onStateChange go into a fresh list and are handled by the next pass of the
                    // loop.
                    this.deferredItems = new ObjectList(4);
                    int index = deferred.size();
                    // The deferred list holds triples (object, type, eager), read from the end
                    // three slots at a time. With six items the triples start at indices 3 and 0.
                    // Each is applied with the eager flag of its fetch callback.
                    while ((index -= 3) >= 0) {
                        Object target = deferred.get(index);
                        EntityType et = (EntityType) deferred.get(index + 1);
                        database.onStateChange(target, et, (Boolean) deferred.get(index + 2));
                    }
                }
            }
            if (!trackables.isEmpty()) {
                int count = trackables.size();
                for (int i = 0; i < count; i++) {
                    TrackableSysType next = (TrackableSysType)trackables.get(i);
                    next.__odbBeforeAccess();
                }
                trackables.clear();
            }
        } finally {
            depth--;
            // Visited objects are forgotten only when the outermost call ends.
            if (depth == 0) visited.clear();
        }
    }

    /**
     * Executes all pending entity requests in the waiting channel.
     */
    void loadPendingEntities() {
        // Every batch must start with an empty request set. The failure path and the enlist step
        // below both clear it.
        InternalException.check(requestSet.isEmpty());
        final int size = pendingRequests.size();
        if (size == 0) return;
        if (OverrideRegistry.traceEnabled) {
            OverrideRegistry.traceRequests(pendingRequests);
        }
        try {
            // A single request uses a keyed put. Several requests go through a change set that is
            // closed whatever the outcome.
            if (size == 1) {
                LoadRequest lr = (LoadRequest) pendingRequests.get(0);
                requestSet.add(lr);
                pendingRequests.clear();
                EntityId e = lr.entity;
                // A lookup by key also searches the trees of the subtypes of the type, one at a
                // time until the record is found (the tree found tells its type):
                final KeyChain kb = lr.byKey ? e.getType().getExtentKeys(true) : e.getType().getKeyBts(false);
                for (KeyChain k = kb; k != null && requestSet.contains(lr); k = k.getNext()) {
                    requestSet.setLookupTree(k.getValue());
                    storage.putValue(k.getNext() == null ? k : new KeyChain(k.getValue(), false, null), e.getPrimaryKey(), this);
                }
                requestSet.lookupTree = false;
            } else {
                ObjectList pending = pendingRequests;
                final RequestSet bl = requestSet;
                // Requests are added in reverse queue order.
                for (int i = size; i-- > 0; ) {
                    bl.add((LoadRequest) pending.get(i));
                }
                pending.clear();
                EntityVectorContext ctx = new EntityVectorContext(database.getConfig(), true, "EntityLoader_");
                try {
                    bl.writeTo(ctx);
                    ChangeSet cs = ctx.getChanges();
                    try {
                        storage.removeValues(cs, this);
                    } finally {
                        cs.close();
                    }
                } finally {
                    ctx.close();
                }
            }
        } catch (RuntimeException ex) {
            // The set is cleared on failure so that the next batch passes the empty-set check.
            requestSet.clear();
            throw ex;
        } finally {
            incReadCount();
        }
        // Requests still in the set after the storage call are enlisted and the set is cleared.
        // This happens only at the outermost depth.
        if (depth <= 1 && !requestSet.isEmpty()) {
            // 1 is the depth of this particular loadPendingEntities call,
            // higher levels indicate nested calls.
            // All remaining requests are enlisted.
            final RequestSet bl = requestSet;
            HashIterator iterator = new HashIterator(bl);
            bl.clear();
            for (HashEntry he; (he = iterator.next()) != null; ) {
                ((LoadRequest)he).entity.enlist(database);
            }
        }
    }
    
    /**
     * Executes the batched loads of all pending fields.
     */
    void loadPendingFields() {
        // The map is copied and cleared before loading, so fields registered while these loads run
        // land in a new map for the next pass of processPending.
        ObjectHashMap.PropertyEntry[] list = new ObjectHashMap.PropertyEntry[requestsByType.getSize()];
        requestsByType.copyEntries(list);
        requestsByType.clear();
        // entries in list are (ObjectMember) -> (FieldLoadMap)
        if (OverrideRegistry.traceEnabled) {
            OverrideRegistry.traceFields(list);
        }
        for (ObjectHashMap.PropertyEntry pe : list) {
            ObjectMember cmd = (ObjectMember) pe.key;
            ObjectHashMap cl = (ObjectHashMap) pe.value;
            if (cmd.getType().isMulti()) {
            	loadMultiField(cmd, cl);
            } else {
            	loadSingleField(cmd, cl);
            }
        }
    }

	/**
     * Executes the batched load of a multi-valued (collection or map) field
     * for all its pending owners.
     */
    void loadMultiField(ObjectMember cmd, ObjectHashMap cl) {
    	// Extract load requests
        int count = cl.getSize();
        CollectionLoad[] loads = new CollectionLoad[count];
        cl.copyValues(loads);
        // Create a map for finding collection state after load
        ObjectHashMap clMap = new ObjectHashMap((count << 1) + 1, 0.5f);
        // Fill a list of owners of target collections
        Collection ownerList = new ArrayList(count);
        for (CollectionLoad cload : loads) {
            ClassProvider cp = cload.provider;
            // Each owner's field is replaced by a new empty container: HashMap for maps, HashSet
            // for Set types, ArrayList otherwise.
            if (cmd.getType().isMap()) {
                cp.initValue(new HashMap());
            } else {
                Class type = cmd.getType().getSysType();
                if (Set.class.isAssignableFrom(type)) {
                    cp.initValue(new HashSet());
                } else {
                    cp.initValue(new ArrayList());
                }
            }
            Object owner = cp.getOwner();
            ownerList.add(owner);
            clMap.put(owner, cload);
        }
        ResultSetList coll = (ResultSetList)cmd.newLazyObjectValue(ownerList, database.getRefRegistry());
        coll.detach();
        // Results are walked in order, so list targets receive entries in result order.
        for (int index = 0, rows = coll.size(); index < rows; index++) {
            Object[] next = (Object[])coll.get(index);
            // Each row is entry, owner, and an optional map key in slot 2. Without a key, the key
            // is the primary key of the entry.
            Object entry = next[0];
            // Find the CollectionLoad previously registered for entry.owner
            CollectionLoad cload = (CollectionLoad) clMap.get(next[1]);
            int fetchDepth = cload.depth;
            FetchCallback nestedFetch = cload.callback;
            ClassProvider cp = cload.provider;
            loadReference(entry, fetchDepth, nestedFetch);
            // Fill entry into collection or map
            final Object target = cp.getValue();
            if (target instanceof Collection) {
                ((Collection)target).add(entry);
            } else {
            	Object key;
            	if (next.length == 3) {
                    key = next[2];
                } else { 
                    key = ObjectContainer.getEntityTracker(entry).obtainKeyObject();
                }
            	((Map)target).put(key, entry);
            }
	    }
	}

    /**
	 * Executes the batched load of a single-valued reference field
	 * for all its pending owners.
	 */
    void loadSingleField(ObjectMember cmd, ObjectHashMap cl) {
    	// Extract load requests
        int count = cl.getSize();
        ObjectLoad[] loads = new ObjectLoad[count];
        cl.copyValues(loads);
        ObjectHashMap clMap = new ObjectHashMap((count << 1) + 1, 0.5f);
        // Fill a list of owners of the field
        Collection ownerList = new ArrayList(count);
        for (ObjectLoad cload : loads) {
        	Object target = cload.object;
        	ownerList.add(target);
        	clMap.put(target, cload);
        }
        ResultSetList list = (ResultSetList)cmd.newLazyObjectValue(ownerList, database.getRefRegistry());
        list.detach();
        int index = list.size();
        while (index-- > 0) {
            Object[] next = (Object[])list.get(index);
            Object entry = next[0];
            // Find the ObjectLoad previously registered for entry.owner
            ObjectLoad oload = (ObjectLoad) clMap.get(next[1]);
            loadReference(entry, oload.depth, oload.callback);
            // Now actually fill entry as field value
            cmd.setReferenceValue(oload.holder, entry);
	    }
	}

	public void addTrackable(TrackableSysType obj) {
        trackables.add(obj);
    }

    @Override
    public ByteReader createReader() {
        return new ValueReader(database, false);
    }

    @Override
    public void acceptValue(int seqno, Value primKey, ByteReader buffer) {
        // Record callbacks are serialized on this loader.
        synchronized (this) {
            int typeId = requestSet.getTypeId(seqno);
            LoadRequest he = requestSet.find(typeId, primKey);
            // A record that matches no pending request is logged and ignored, not thrown.
            if (he == null) {
            	// No pending request matches the loaded type and primary key.
            	OType type = typeRegistry.getTypeById(typeId);
                InternalException x = new InternalException("Unexpected request " + type.getName() + ":" + primKey);
            	LogChannel log = database.getConfig().getLogger("load");
            	log.log(x);
            	log.log("Request set: " + requestSet.toString());
                return;
            }
            // A request whose record is found leaves the set (those left are enlisted):
            requestSet.removeEntry(he);
            EntityId entity = he.entity;
            // An entity detached while its load was pending (its manager closing) is not loaded.
            if (entity.getManager() == null) {
                return;
            }
            // The type id of the stored record replaces the type of the request.
            if (entity.getTypeId() != typeId) {
                entity.setType((EntityType)typeRegistry.getTypeById(typeId));
            }
            entity.setPrimaryKey(primKey);
            if (entity.getObject() == null) {
                Object object = entity.getType().newInstance();
            	entity.setObject(object);
                EntityCodec.attachObject(entity);
                ObjectContainer.setTracker(object, entity);
            }
            storeEntity(he, buffer, entity);
        }
    }

    /**
     * External entry point to apply a fetch plan to an entity object,
     * submitting a load request when its state is flushed.
     * 
     * @param obj the entity object
     * @param fetchPlan a new plan
     * @param depth the fetch depth
     * @param callback callback to apply on the object
     */
    public void loadField(Object obj, FetchPlan2 fetchPlan, int depth, FetchCallback callback) {
        EntityId be = ObjectContainer.getEntityTracker(obj);
        if (be != null) {
            be.isObjectAlive();
            if (be.getState().isFlushed()) {
                submitRequest(new LoadRequest(be), fetchPlan, depth, callback);
            } else {
                this.fetchPlan = fetchPlan;
                cascadeOnce(obj, be.getType(), depth, callback);
            }
        }
    }

    /**
     * Executes a cascaded fetch on an object that has not been visited yet.
     */
    void cascadeOnce(Object obj, OType type, int fetchDepth, FetchCallback callback) {
        // Cycles are cut by visited. The set is cleared when the outermost cascadeOnce returns.
        if (visited.add(obj)) {
            nestCount++;
            cascade(obj, type, fetchDepth, callback, true);
            if (--nestCount == 0) {
                visited.clear();
            }
        }
    }
    
    void cascade(Object obj, OType type, int fetchDepth, FetchCallback callback, boolean store) {
    	boolean outerCascade = this.inCascade;
    	try {
    		// While this is set, processPending returns at once, so loads triggered by callbacks
    		// are only queued.
    		this.inCascade = true;
	        if (callback != null) {
	            callback.apply(obj, type, fetchDepth, this);
	        } else if (type.isMulti()) {
	            if (type.isCollection()) {
	                CollectionFetch.INSTANCE.fetch(obj, type, fetchDepth, this);
	            } else if (type.isMap()) {
	                MapFetch.INSTANCE.fetch(obj, type, fetchDepth, this);
	            } else if (type.isArray()) {
	                ArrayFetch.INSTANCE.fetch(obj, type, fetchDepth, this);
	            }
	        }
	        if (type.isPersistable()) {
	            FetchCallback defCallback;
				// At depth 0 no further fields are fetched. The callback is applied with one level
				// less.
				if (fetchDepth != 0) {
		            defCallback = fetchPlan.forType((EntityType)type);
				} else {
					defCallback = EmptyFetch.INSTANCE;
				}
	            if (store) {
	                deferOrLoad(obj, (EntityType)type, defCallback.isEager());
	            }
	            if (type.isEntity()) {
                    // The root is saved and restored so nested entity cascades report their own
                    // root.
                    Object prev = this.cascadeRoot;
                    this.cascadeRoot = obj;
                    defCallback.apply(obj, type, fetchDepth - 1, this);
                    this.cascadeRoot = prev;
	            } else {
	                defCallback.apply(obj, type, fetchDepth - 1, this);
	            }
	        }
    	} finally {
    		this.inCascade = outerCascade;
    	}
    }

    /**
     * Adds the object to the deferred list while pending loads are processed,
     * or applies its state change at once otherwise.
     */
    void deferOrLoad(Object obj, EntityType et, boolean eager) {
        // Inside processPending the state change is deferred as an (object, type, eager) triple.
        if (depth > 0) {
            // defer until processPending handles the deferred items
            deferredItems.add(obj);
            deferredItems.add(et);
            deferredItems.add(Boolean.valueOf(eager));
        } else {
            database.onStateChange(obj, et, eager);
        }
    }

    @Override
    public void loadReference(Object obj, int fetchDepth, FetchCallback callback) {
        if (obj == null) return;
        EntityId be = ObjectContainer.getEntityTracker(obj);
        if (be != null) {
            loadEntityRef(be, fetchDepth, callback);
        } else {
            cascadeNonEntity(obj, fetchDepth, callback);
        }
    }

    void loadEntityRef(EntityId be, int fetchDepth, FetchCallback callback) {
        // Each tracker is handled at most once until visited is cleared.
        if (!visited.add(be)) return;
        if (be.getState().isFlushed()) {
            LoadRequest request = new LoadRequest(be);
            if (!requestSet.contains(request)) {
                submitRequest(request, this.fetchPlan, fetchDepth, callback);
            }
        } else {
            cascade(be.getObject(), be.getType(), fetchDepth, callback, false);
        }
    }

    void submitRequest(LoadRequest request, FetchPlan2 fetchPlan, int fetchDepth,
            FetchCallback callback) {
        request.fetchPlan = fetchPlan;
        request.depth = fetchDepth;
    	request.callback = callback;
        database.applyAutoLock(request);
        loadEntityAtDepth(request);
    }

    void cascadeNonEntity(Object obj, int fetchDepth, FetchCallback callback) {
        OType type = typeRegistry.getTypeOfInstance(obj);
        if (type.isContainer() || type.isMulti()) {
            if (visited.add(obj)) {
                if (type.isEmbeddable()) {
                    // Embeddable values get depth 1, one more level, whatever depth was passed.
                    fetchDepth = 1;
                }
                cascade(obj, type, fetchDepth, callback, false);
            }
        }
    }

    @Override
    public SessionId getSessionId() {
        return identity;
    }

    /**
     * Returns the snapshot time reference for this runner.
     */
    @Override
    public long getTransactionId() {
    	return this.database.getTransactionId();
    }

    public boolean isLoadable() {
    	return true;
    }
    
    @Override
    public int getTypeCode() {
		return this.lockType;
	}

	@Override
	public int getContextId() {
		return this.lockLevel;
	}

    /**
     * Stores the loaded data in the data cache if enabled, reads it into the
     * entity and applies the resulting state.
     */
	void storeEntity(final LoadRequest request, final ByteReader buffer, final EntityId be) {
        if (entityCache.isEnabled() && request.storeMode != CacheStoreMode.BYPASS) {
	        EntityType type = be.getType();
            Value primKey = be.getPrimaryKey();
			// REFRESH overwrites the cached entry. Otherwise an entry is stored only when the
			// cache has none.
			if (request.storeMode == CacheStoreMode.REFRESH
	        ||  !entityCache.contains(type.getSysType(), primKey)) {
	            entityCache.putEntry(type, primKey, buffer.toByteArray(), true);
	        }
        }
        // The reader is rewound to its mark after the fields are read, before the state is
        // applied.
        int index = buffer.getPosition();
        EntityCodec.readFields(be, (ValueReader) buffer);
        buffer.setPosition(index);
        applyLoadedState(be, request, buffer);
        // Visited is cleared only when no processPending call is running.
        if (depth == 0) {
    		visited.clear();
        }
	}

    /**
     * Sets the resulting state and lock of a loaded entity, saves its
     * snapshot when needed and runs the request's fetch plan.
     */
	void applyLoadedState(final EntityId e, final LoadRequest request, final ByteReader reader) {
        Object object = e.getObject();
		EntityStateList newState = resolveStateType(e, request);
		e.changeState(newState);
        int lockId = request.lockMode;
        if (lockId != -1) {
            // A lifecycle state is set only for requests that carry a lock.
            e.setLifecycleState(lockId);
        }
        e.unenlist();
        if (request.loading) {
            e.isObjectAlive();
        }
        // A snapshot is kept for tracked entities, or when restore values is enabled.
        if (e.isTrackedFlag() || database.getRestoreValues()) {
	        e.saveSnapshot(reader != null ? reader.toByteArray() : null, true);
        }
        if (request.fetchPlan != null) {
            cascade(object, e.getType(), request.depth, request.callback, true);
        }
    }

	EntityStateList resolveStateType(final EntityId e, LoadRequest request) {
		EntityStateList type = request.state;
		StateConstants states = database.getStateTable();
		// A request without a state takes the database's active state.
		if (type == null) {
			type = database.getActiveState(); 
		}
		boolean ls = e.isTrackedFlag();
		// When the lazy flag differs from the tracked flag, the state is replaced by the table's
		// state whose lazy flag is the tracked flag, with the same detached flag.
		if (type.isLazy() != ls) {
			if (ls) {
				if (type.isDetached()) {
					type = states.lazyDetached;
				} else {
					type = states.lazyAttached;
				}
			} else {
				if (type.isDetached()) {
					type = states.eagerDetached;
				} else {
					type = states.eagerAttached;
				}
			}
		}
		return type;
	}
	
}
