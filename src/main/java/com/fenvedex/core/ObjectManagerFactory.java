/*
 * Creates object managers over one storage, which it opens lazily on the first request.
 * Configuration arrives first through the constructor, which loads the file configuration, and
 * through applyProperties, which routes persistence unit properties to setters. The first
 * createObjectManager call ends that phase, after which setters guarded by checkOpen fail. connect
 * opens an embedded or client storage, falls back to a server registered by another process,
 * builds the default type manager and may start an embedded server. Each manager gets its own
 * session and a type manager chosen by the thread's context class loader, and is tracked in
 * objectCache until releaseObjectManager removes it.
 */
package com.fenvedex.core;

import com.fenvedex.JEnhancerAgent;

import jakarta.persistence.LockModeType;
import jakarta.persistence.SharedCacheMode;
import jakarta.persistence.spi.PersistenceUnitInfo;
import jakarta.persistence.spi.PersistenceUnitTransactionType;

import java.io.File;
import java.lang.ref.ReferenceQueue;
import java.util.Map;
import java.util.TimeZone;
import java.util.WeakHashMap;

import javax.jdo.JDOHelper;

/**
 * Base class of the object manager factories. It holds the configuration,
 * the type managers and the storage, and creates ObjectManager instances.
 */
public abstract class ObjectManagerFactory extends ObjectManagerBase implements Explorable {

    static {
        // An older jakarta.persistence class without the NONE constant fails at link time with
        // NoSuchFieldError, which is caught to print where that class was loaded from.
        try {
            // Check that an old JPA jar is not in the classpath
            if (LockModeType.NONE.ordinal() != 7) throw new InternalException();
        }
        catch (NoSuchFieldError e) {
            String path;
            try {
                // getCodeSource or its location can be null, and the resulting
                // NullPointerException yields "unknown path".
                path = new File(LockModeType.class.getProtectionDomain().getCodeSource().getLocation().getFile()).getPath();
            }
            catch (NullPointerException e1) {
                path = "unknown path";
            }
            System.err.println("Old JPA jar (" + path + ") is in the classpath before objectdb.jar.");
        }
        // The same check for javax.jdo: a JDOHelper without getInstance raises NoSuchMethodError.
        try {
            // Check that an old JDO jar is not in the classpath
            if (JDOHelper.getInstance() == null) throw new InternalException();
        }
        catch (NoSuchMethodError e) {
            String path;
            try {
                path = new File(JDOHelper.class.getProtectionDomain().getCodeSource().getLocation().getFile()).getPath();
            }
            catch (NullPointerException e1) {
                path = "unknown path";
            }
            System.err.println("Old JDO jar (" + path + ") is in the classpath before objectdb.jar");
        }
    }

    protected transient PersistenceUnitInfo persistenceUnit = PersistenceUnitInfoImpl.DEFAULT;

    protected transient SessionFactory storage;
    /**
     * The loader the default type manager belongs to; connect resets it to the thread's context
     * loader, and createObjectManager compares against it to pick a type manager.
     */
    protected transient ClassLoader classLoader = TypeHelper.contextClassLoader();
    protected transient TypeManager defaultTypeManager;
    // For each classloader, hold a TypeManager instance
    protected transient Map<ClassLoader, TypeManager> loaderTypeManagers = new WeakHashMap<ClassLoader, TypeManager>();

    /**
     * Open object managers: added by createObjectManager, removed by releaseObjectManager, and
     * copied to an array for shutdown and the explorer.
     */
    final transient ObjectHashSet objectCache = new ObjectHashSet(11, 0.5F);

    /**
     * Given to the purger thread created in the constructor; getReferenceQueue exposes the same
     * queue.
     */
    final ReferenceQueue<? super Object> referenceQueue = new ReferenceQueue<Object>();
    final EntryHashTable.WeakRefPurger cleanupThread;

    boolean embeddedServerEnabled; // allows standalone embedded server
    DatabaseServer embeddedServer;
    Thread embeddedServerThread;

    protected final transient DataCache cacheConfig; // Cache configuration
    protected transient FetchPlan2 fetchPlan;
    protected transient FieldGroup rootFieldGroup;

    /**
     * Cleared by the first createObjectManager and never set back, so checkOpen rejects
     * configuration from then on.
     */
    boolean configurable = true;
    boolean closed;

    // Persistence unit configuration
    protected String mapping;
    String name;

    // JDO Persistence Manager Factory configuration
    TimeZone serverTimeZone;
    /**
     * Null means no URL was given, while an empty array set by applyProperties means set but
     * empty. connect rejects both, and setConnectionURL refuses any non-null value.
     */
    ConnectionInfo[] connectionUrls; // connection URLs (the first one is used in embedded mode)
    String connectionUserName;
    String connectionPassword;
    int maxPool = 50;

    // Extra configuration
    protected SslConfig sslConfig; // can be replaced by the persistence unit properties

    // Can be disabled by the com.fenvedex.AllowCreateNew property
    protected boolean allowCreateNew = true;

    /**
     * A per-process sequence number, 1 for the first factory, shown by describe.
     */
    protected long id;
    protected static long instanceCounter;

    public ObjectManagerFactory() {
        super(null); // null persistence configuration
        id = ++instanceCounter;
        config = Config.load(null);
        properties.put("objectdb.conf", config.getConfigPath());
        properties.put("objectdb.home", SystemInfo.objectdbHome);
        final String license = config.getLicense();
        if (license != null) properties.put("objectdb.license", license);
        loadAgentIfEnabled(config);
        // Default SSL settings from the configuration file; applyProperties replaces them when the
        // map yields its own.
        sslConfig = config.sslConfig;
        cacheConfig = new DataCache(config.cacheSettings);
        embeddedServerEnabled = config.embeddedServerEnabled;

        Explorer.register("OMF", this);
        // The raw cast fits the wildcard-typed queue to the purger's constructor; the thread is
        // started here and interrupted and joined by close.
        cleanupThread = new EntryHashTable.WeakRefPurger((ReferenceQueue) referenceQueue);
        cleanupThread.start();
    }

    public static void loadAgentIfEnabled(final Config config) {
        if (config.agentEnabled) {
            // Load the enhancer agent dynamically
            JEnhancerAgent.loadDynamic(config);
        }
    }

    /**
     * Set an error handler that is passed to new type managers.
     */
    public final void setErrorHandler(final ErrorHandler errorHandler) {
        this.errorHandler = errorHandler;
    }

    /**
     * Update this ObjectManagerFactory configuration with the specified map of
     * persistence unit properties by invoking appropriate set* methods.
     */
    @SuppressWarnings("rawtypes")
    protected void applyProperties(final Map map) {
        // All entries are kept in properties, recognised or not. For each pair of keys, the
        // jakarta.persistence key wins over the javax.jdo one when both are present.
        properties.putAll(map);
        // Attempt to configure the connection URL from the map of properties
        String url = (String) map.get("jakarta.persistence.jdbc.url");
        if (url == null) {
            url = (String) map.get("javax.jdo.option.ConnectionURL");
        }
        // With no URL key, a persistence unit whose name is itself a database URL supplies one.
        // Otherwise the empty array marks the URL as set, so a later setConnectionURL throws
        // URL_ALREADY_SET and connect reports a missing URL.
        if (url != null) {
            setConnectionURL(url);
        }
        else if (persistenceUnit != null) {
            final String persistenceUnitName = persistenceUnit.getPersistenceUnitName();
            if (PersistenceUnitRegistry.isObjectDbUrl(persistenceUnitName)) {
                // The name of the Persistence Unit is actually a database URL
                setConnectionURL(persistenceUnitName);
            }
            else {
                // Mark the connection URL as set but empty
                connectionUrls = new ConnectionInfo[0]; // see connect
            }
        }
        String userName = (String) map.get("jakarta.persistence.jdbc.user");
        if (userName == null) {
            userName = (String) map.get("javax.jdo.option.ConnectionUserName");
        }
        if (userName != null) {
            setConnectionUserName(userName);
        }
        String password = (String) map.get("jakarta.persistence.jdbc.password");
        if (password == null) {
            password = (String) map.get("javax.jdo.option.ConnectionPassword");
        }
        if (password != null) {
            setConnectionPassword(password);
        }
        final String optionName = (String) map.get("javax.jdo.option.Name");
        if (optionName != null) setName(optionName);

        // String.valueOf accepts an Integer or a string: 10 or "10" both set a pool of 10, while
        // "ten" raises INVALID_MAX_POOL naming the value and the key.
        final Object maxPoolValue = map.get("javax.jdo.option.MaxPool");
        if (maxPoolValue != null) {
            try {
                setMaxPool(Integer.parseInt(String.valueOf(maxPoolValue)));
            }
            catch (NumberFormatException e) {
                throw Messages.INVALID_MAX_POOL.create(String.valueOf(maxPoolValue), "javax.jdo.option.MaxPool");
            }
        }
        final Object sharedCacheModeValue = map.get("jakarta.persistence.sharedCache.mode");
        if (sharedCacheModeValue != null) {
            try {
                // Enum valueOf is case sensitive, so "ALL" is applied but "all" is ignored like
                // any unknown mode.
                cacheConfig.setMode(SharedCacheMode.valueOf(String.valueOf(sharedCacheModeValue)));
            }
            catch (IllegalArgumentException e) {
                // Ignore invalid values
            }
        }
        final Object lockTimeoutValue = PropertyUtil.get(map, "jakarta.persistence.lock.timeout");
        // A non-numeric timeout is not caught here, so its NumberFormatException reaches the
        // caller.
        if (lockTimeoutValue != null) lockTimeout = Integer.parseInt(String.valueOf(lockTimeoutValue));

        // These JDO values must be Strings, or the cast fails; any text other than "true", in any
        // case, sets the flag to false.
        final String readOnly = (String) map.get("javax.jdo.option.ReadOnly");
        if (readOnly != null) setReadOnly(readOnly.equalsIgnoreCase("true"));
        final String ignoreCache = (String) map.get("javax.jdo.option.IgnoreCache");
        if (ignoreCache != null) setIgnoreCache(ignoreCache.equalsIgnoreCase("true"));
        final String isolation = (String) map.get("javax.jdo.option.TransactionIsolationLevel");
        if (isolation != null) setTransactionIsolationLevel(isolation);
        final String optimistic = (String) map.get("javax.jdo.option.Optimistic");
        if (optimistic != null) setOptimistic(optimistic.equalsIgnoreCase("true"));
        final String retainValues = (String) map.get("javax.jdo.option.RetainValues");
        if (retainValues != null) setRetainValues(retainValues.equalsIgnoreCase("true"));
        final String restoreValues = (String) map.get("javax.jdo.option.RestoreValues");
        if (restoreValues != null) setRestoreValues(restoreValues.equalsIgnoreCase("true"));
        final String nontransactionalRead = (String) map.get("javax.jdo.option.NontransactionalRead");
        if (nontransactionalRead != null) setNontransactionalRead(nontransactionalRead.equalsIgnoreCase("true"));
        final String nontransactionalWrite = (String) map.get("javax.jdo.option.NontransactionalWrite");
        if (nontransactionalWrite != null) setNontransactionalWrite(nontransactionalWrite.equalsIgnoreCase("true"));
        final String transactionType = (String) map.get("javax.jdo.option.TransactionType");
        if (transactionType != null) setTransactionType(transactionType);
        final String detachAllOnCommit = (String) map.get("javax.jdo.option.DetachAllOnCommit");
        if (detachAllOnCommit != null) setDetachAllOnCommit(detachAllOnCommit.equalsIgnoreCase("true"));
        final String copyOnAttach = (String) map.get("javax.jdo.option.CopyOnAttach");
        if (copyOnAttach != null) setCopyOnAttach(copyOnAttach.equalsIgnoreCase("true"));
        // Non-Standard property
        final String serverTimeZoneId = (String) map.get("javax.jdo.option.ServerTimeZoneID");
        if (serverTimeZoneId != null) {
            setServerTimeZoneID(serverTimeZoneId);
        }
        // Non-Standard property
        mapping = (String) map.get("javax.jdo.option.Mapping");
        // ObjectDB property
        final String allowCreateNewValue = (String) map.get("com.fenvedex.AllowCreateNew");
        // Any value other than "true", such as "no" or "false", turns creation off, and nothing in
        // this method turns it back on.
        if (allowCreateNewValue != null && !"true".equalsIgnoreCase(allowCreateNewValue)) {
            allowCreateNew = false;
        }
        final SslConfig ssl = SslConfig.fromMap(map);
        if (ssl != null) {
            sslConfig = ssl;
        }
        // ObjectDB property (enable/disable object explorer)
        final Object explorerValue = map.get("objectdb.explorer");
        // Any value other than "true", in any case, disables the explorer.
        if (explorerValue != null) {
            explorerEnabled = "true".equalsIgnoreCase(String.valueOf(explorerValue));
        }
    }

    // Returns the SessionFactory instance
    public final SessionFactory getStorage() {
        return storage;
    }

    /**
     * The log of the factory (that of its configuration).
     */
    public final LogChannel getLogger() {
        return config.getLogger();
    }

    public final DataCache getCacheConfig() {
        return cacheConfig;
    }

    public final boolean isEmbedded() {
        // False while no storage is open and after connectEmbeddedClient has replaced it with a
        // client storage.
        return storage instanceof EmbeddedStorage;
    }

    // Indicates whether this factory is open or closed
    public final boolean isOpen() {
        return !closed;
    }

    public final boolean isClosed() {
        return closed;
    }

    public ReferenceQueue<? super Object> getReferenceQueue() {
        return referenceQueue;
    }

    /**
     * Set a name for this persistence unit or persistence manager factory.
     */
    public final void setName(final String name) {
        this.name = name;
    }

    public final String getName() {
        return name;
    }

    public final synchronized void setConnectionURL(final String url) {
        checkOpen();
        if (connectionUrls != null) throw Messages.URL_ALREADY_SET.create();

        final String[] urls = url.split("\\|"); // allow multiple urls
        connectionUrls = new ConnectionInfo[urls.length];
        for (int i = 0; i < urls.length; i++) {
            final String suffix = (i == 0) ? "" : String.valueOf(i + 1);
            final ConnectionInfo info = new ConnectionInfo(urls[i]);
            if (info.getHost() != null) properties.put("objectdb.connection.host" + suffix, info.getHost());
            if (info.getPort() != null) properties.put("objectdb.connection.port" + suffix, info.getPort());
            properties.put("objectdb.connection.path" + suffix, info.getPath());
            connectionUrls[i] = info;
        }
    }

    public final String getConnectionURL() {
        // Yields only the primary URL; none while it is not set or set empty.
        return connectionUrls != null && connectionUrls.length > 0 ? connectionUrls[0].toString() : null;
    }

    public final synchronized void setConnectionUserName(final String userName) {
        checkOpen();
        connectionUserName = userName;
    }

    public final String getConnectionUserName() {
        return connectionUserName;
    }

    public final synchronized void setConnectionPassword(final String password) {
        checkOpen();
        connectionPassword = password;
    }

    final String getConnectionPassword() {
        return connectionPassword;
    }

    public final synchronized void setMaxPool(final int maxPool) {
        checkOpen();
        this.maxPool = maxPool;
    }

    public final int getMaxPool() {
        return maxPool;
    }

    /**
     * Set the JTA or RESOURCE_LOCAL transactions type.
     */
    public final void setTransactionType(final String type) {
        try {
            // Matching ignores case; any other value, null included, raises ILLEGAL_STATE, which
            // is passed through onDbError.
            if ("JTA".equalsIgnoreCase(type)) {
                transactionType = PersistenceUnitTransactionType.JTA; // support external transactions (JTA)
            }
            else if ("RESOURCE_LOCAL".equalsIgnoreCase(type)) {
                transactionType = PersistenceUnitTransactionType.RESOURCE_LOCAL; // manage transactions internally
            }
            else {
                throw Messages.ILLEGAL_STATE.create(type);
            }
        }
        catch (final RuntimeException e) {
            throw onDbError(e);
        }
    }

    public final void setServerTimeZoneID(final String timeZoneId) {
        // TimeZone.getTimeZone returns GMT for an ID it does not recognise, so a misspelled ID is
        // not rejected.
        serverTimeZone = TimeZone.getTimeZone(timeZoneId);
    }

    public final TimeZone getServerTimeZone() {
        return serverTimeZone;
    }

    public final String getServerTimeZoneID() {
        return serverTimeZone.getID();
    }

    public final FieldGroup getRootFieldGroup() {
        // Reads under the factory lock that createObjectManager holds while connect assigns this
        // field.
        synchronized (this) {
            return rootFieldGroup;
        }
    }

    /**
     * Creates a new object manager, connecting first if needed.
     */
    public final synchronized ObjectManager createObjectManager(String user, String password) {
        if (closed) throw Messages.NOT_OPEN.create();
        configurable = false; // disallow further configuration

        // Credentials fall back in order: the arguments, then the factory's user name and
        // password, then those in the first URL, each filled only while still null.
        if (user == null) user = connectionUserName;
        if (password == null) password = connectionPassword;
        if (connectionUrls != null && connectionUrls.length > 0) {
            ConnectionInfo info = connectionUrls[0];
            if (user == null) user = info.getUser();
            if (password == null) password = info.getPassword();
        }
        // The first call connects; later calls reuse the storage until releaseObjectManager or a
        // failed connect sets it back to null.
        if (storage == null) connect(user, password);

        // Every manager gets its own session on the shared storage.
        StorageEngine sto = storage.openSession(user, password, allowCreateNew, true);

        TypeManager typeManager = defaultTypeManager;
        final ClassLoader loader = TypeHelper.contextClassLoader();
        // Threads whose context loader is the one used at connect share the default type manager.
        // Each other loader gets one type manager, built on the session of the first manager
        // created under it and then cached.
        if (classLoader != loader) {
            typeManager = loaderTypeManagers.get(loader);
            if (typeManager == null) {
                typeManager = createTypeManager(sto, loader);
                loaderTypeManagers.put(loader, typeManager);
            }
        }
        // A session whose metadata has no type manager yet is bound to the default one, not to the
        // per-loader one picked above.
        if (sto.getMetadata() != null && sto.getMetadata().getTypeManager() == null) {
            // Associate the storage types with the default type manager
            initStorageTypes(sto, defaultTypeManager);
        }
        ObjectManager obm = newObjectManager(sto, typeManager);

        if (sto instanceof ServerSettings) {
            ((ServerSettings) sto).setOwner(obm); // bind the storage to its object manager
        }
        // Tracked until releaseObjectManager removes it or shutdown closes it.
        objectCache.add(obm);
        return obm;
    }

    // Opens the storage and initializes the default type manager
    protected void connect(String user, String password) {
        try {
            // Reconnecting shuts the previous storage down without closing managers; shutdown sets
            // closed, which the end of this method clears again.
            if (storage != null) shutdown(false);

            // No URL configured, or one set empty:
            if (connectionUrls == null || connectionUrls.length == 0) {
                throw Messages.MISSING_CONNECTION_URL.create("", "Connection URL is not set");
            }
            ConnectionInfo info = connectionUrls[0];
            if (info.isEmbedded()) {
                String path = info.getPath();
                // A path given with the "objectdb:" scheme is stripped of it, and one the
                // configuration does not treat as absolute is made canonical. For example,
                // "objectdb:db/x.odb" becomes the canonical form of "db/x.odb".
                if (path.startsWith("objectdb:")) {
                    path = StringUtil.substringFrom(path, "objectdb:".length());
                }
                final FilePath filePath = new FilePath(path);
                if (!config.isAbsolutePath(filePath)) {
                    path = filePath.getCanonicalPath();
                }
                storage = EmbeddedStorage.create(config, CachingQueryManager.factory, path, info.getOptions());
            }
            else {
                // Client-server mode
                storage = new ClientStorage(config, connectionUrls, maxPool);
            }
            StorageEngine sto;
            try {
                if (user == null) user = connectionUserName;
                if (password == null) password = connectionPassword;
                sto = storage.openSession(user, password, allowCreateNew, true);
            }
            catch (UserException e) {
                // On a connection error, try a registered embedded server
                if (Messages.CONNECTION_FAILED.matches(e) || Messages.FILE_LOCKED.matches(e)) { // a file held by another process
                    // Only connection failures and locked files are retried, through a server that
                    // another process registered for this connection; with none registered, the
                    // original exception is rethrown.
                    sto = connectEmbeddedClient(info);
                    if (sto == null) throw e;
                }
                else {
                    throw e;
                }
            }
            // The default type manager is built for the loader current at connect time, which
            // createObjectManager later compares against.
            classLoader = TypeHelper.contextClassLoader();
            defaultTypeManager = createTypeManager(sto, classLoader);
            initStorageTypes(sto, defaultTypeManager);

            cacheConfig.setRegistry(defaultTypeManager);
            rootFieldGroup = new FieldGroup(null, defaultTypeManager);
            fetchPlan = new FetchPlan2(this, rootFieldGroup);

            // Start an embedded server if requested
            String embeddedUrl = null;
            // The URL stays null when no server starts, and is registered that way.
            if (sto.isOpen() && sto.getMetadata() != null) { // not for a client storage
                embeddedUrl = startEmbeddedServer(info.getLocalPort(), sto.getMetadata());
            }
            // Only a storage still embedded after the fallback above registers, and only when the
            // configuration provides a registry; the credentials used to connect are stored with
            // the entry.
            if (!info.isRegistered() && isEmbedded()) { // a client of another process's server leaves its entry
                final ConnectionRegistry registry = config.getConnectionRegistry();
                if (registry != null) {
                    if (user != null) info.setUserName(user);
                    if (password != null) info.setPassword(password);
                    registry.register(info, embeddedUrl);
                }
            }
            closed = false;
        }
        catch (final RuntimeException e) {
            // On any failure the new storage is shut down, ignoring further errors, and cleared,
            // so the next createObjectManager retries the whole connect; the original exception is
            // rethrown.
            try {
                if (storage != null) storage.shutdown();
            }
            catch (final RuntimeException ignored) {}
            storage = null;
            throw e;
        }
    }

    // Types manager factory method
    protected final TypeManager createTypeManager(final StorageEngine sto, final ClassLoader loader) {
        final ClassScanner scm = new ClassScanner(config, persistenceUnit, loader);
        return new TypeManager(sto, loader, scm, persistenceUnit, mapping, errorHandler, false);
    }

    // Associate the storage types to the given type-manager and activate it
    protected final void initStorageTypes(final StorageEngine sto, final TypeManager tym) {
        final MetamodelStore mst = sto.getMetadata();
        if (mst != null) {
            mst.setTypeManager(tym);
            mst.activate();
        }
    }

    // ObjectManager factory method
    protected abstract ObjectManager newObjectManager(StorageEngine sto, TypeManager typeManager);

    public final synchronized void releaseObjectManager(final ObjectManager obm) {
        objectCache.remove(obm);
        // In embedded mode a released manager's session stays open here. Only when the last
        // manager goes and maxPool is 0 are the server and storage stopped.
        if (isEmbedded()) {
            if (objectCache.isEmpty() && maxPool == 0) {
                stopEmbeddedServer();
                storage.shutdown();
                storage = null; // reopen when the next OM will be created
            }
        }
        else { // client mode
            // In client mode the session is unbound from the manager and returned to the storage.
            final StorageEngine sto = obm.getStorage();
            if (sto instanceof ServerSettings) {
                ((ServerSettings) sto).setOwner(null);
            }
            storage.closeSession(sto);
        }
    }

    public final synchronized void close() {
        shutdown(true);
        // Stop the reference cleanup thread
        cleanupThread.interrupt();
        try {
            // Waits at most 2000 ms for the thread to end; an interrupt while waiting just ends
            // the wait.
            cleanupThread.join(2000L); // 2 sec
        }
        catch (final InterruptedException e) {
            // If interrupted, proceed closing the OMF
        }
    }

    void shutdown(final boolean closeObjects) {
        try {
            Explorer.unregister("OMF", this);
            ObjectList errors = null;
            // A snapshot of the open managers; with closeObjects false, as from connect, none are
            // closed.
            ObjectManager[] obms = new ObjectManager[objectCache.getSize()];
            objectCache.copyKeys(obms);
            if (closeObjects) {
                for (final ObjectManager obm : obms) {
                    try {
                        obm.close();
                    }
                    catch (final RuntimeException e) {
                        // Failures are collected so each manager still gets a close attempt.
                        if (errors == null) errors = new ObjectList(4);
                        errors.add(e);
                    }
                }
            }
            // If any close failed, the combined error is thrown here, before the server and
            // storage are stopped and before closed is set.
            if (errors != null) {
                final RuntimeException[] exceptions = new RuntimeException[errors.size()];
                errors.toArray(exceptions);
                throw Messages.CLOSE_ERRORS.create(exceptions);
            }
            stopEmbeddedServer();
            if (defaultTypeManager != null && storage != null) {
                // Closes the session that the default type manager's metadata refers to before
                // shutting down the storage itself.
                storage.closeSession((StorageEngine) defaultTypeManager.getMetadata());
            }
            if (storage != null) {
                storage.shutdown();
            }
            closed = true;
        }
        catch (final RuntimeException e) {
            throw onDbError(e);
        }
    }

    String startEmbeddedServer(final int requestedPort, final MetamodelStore mst) {
        // A positive requested port starts the server even when the configuration leaves it
        // disabled; otherwise the configuration decides, and a null result means no server.
        if (requestedPort > 0 || embeddedServerEnabled) { // if requested port, enable server anyway
            embeddedServer = new DatabaseServer(config, requestedPort, mst, true, true);
            embeddedServer.cache = cacheConfig; // emptied by the commits of the server's clients
            embeddedServerThread = new Thread(embeddedServer, "ODB-Embedded-Server");
            // A daemon thread does not keep the JVM alive.
            embeddedServerThread.setDaemon(true);
            embeddedServerThread.start();
            // Polls in 100 ms waits under the server's lock until the socket is open with a
            // non-zero port, or until getState() reaches 2 or more; an interrupt ends the wait
            // early.
            synchronized (embeddedServer.lock) {
                try {
                    // Waits until the server has opened its socket (and read its port) or has ended.
                    while ((embeddedServer.serverSocket == null || embeddedServer.getPort() == 0) && embeddedServer.getState() < 2)
                        embeddedServer.lock.wait(100L);
                }
                catch (final InterruptedException ignored) {}
            }
            final int actualPort = embeddedServer.getPort();
            final String password = embeddedServer.getUserHandler().getPassword();
            properties.put("embedded-server-port", actualPort);
            return "objectdb://127.0.0.1:" + actualPort + "/;user=$code;password=" + password;
        }
        return null;
    }

    void stopEmbeddedServer() {
        if (embeddedServer != null) {
            embeddedServer.stop();
            embeddedServer = null;
            embeddedServerThread = null;
        }
    }

    StorageEngine connectEmbeddedClient(final ConnectionInfo info) {
        final ConnectionRegistry registry = config.getConnectionRegistry();
        // Returns null, leaving storage unchanged, when no URL is registered for this connection.
        final String url = registry.lookup(info);
        if (url == null) return null;

        ConnectionInfo clientInfo = new ConnectionInfo(url);
        properties.put("embedded-client-port", Integer.valueOf(clientInfo.getPort()));
        // Replaces storage with a client storage for the registered URL alone, so isEmbedded
        // becomes false; the session opens with null user and password.
        storage = new ClientStorage(config, new ConnectionInfo[]{clientInfo}, maxPool);

        return storage.openSession(null, null, allowCreateNew, true);
    }

    protected final void checkNotClosed() {
        try {
            // Unlike checkOpen, this still passes after configuration has been frozen.
            if (closed) throw Messages.ILLEGAL_STATE.create();
        }
        catch (final RuntimeException e) {
            throw onDbError(e);
        }
    }

    @Override
    protected void checkOpen() {
        try {
            // Configuration setters fail once the first manager has been created and on a closed
            // factory; errors pass through onDbError.
            if (!configurable) throw Messages.NOT_CONFIGURABLE.create();
            if (closed) throw Messages.ILLEGAL_STATE.create();
        }
        catch (final RuntimeException e) {
            throw onDbError(e);
        }
    }

    /**
     * Explorer integration methods
     */
    @Override
    public final void describe(final ObjectHashMap hmp) {
        hmp.put("name", "OMF");
        hmp.put("id", String.valueOf(id));
    }

    @Override
    public final void visitStore(final String type, final ObjectHashMap hmp, final ObjectList als) {
        // Only the "OM" type is served: open managers matching the explorer criteria in hmp are
        // added to als, and other types add nothing.
        if ("OM".equals(type)) {
            final ObjectManager[] obms = new ObjectManager[objectCache.getSize()];
            objectCache.copyKeys(obms);
            for (final ObjectManager obm : obms) {
                if (Explorer.matches(obm, hmp)) als.add(obm);
            }
        }
    }
}
