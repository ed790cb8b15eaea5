package com.fenvedex.core;

import java.nio.charset.StandardCharsets;

/**
 * Global configuration, read from the XML configuration file, or from built-in defaults when
 * there is no such file. It sets up the log manager that its general/log settings describe.
 */
public final class Config {

	/** Root element name; with ".conf" also the file name and the system property key of its path. */
	static final String NAME = SystemInfo.productName.toLowerCase();
	/**
	 * Besides the file name, this is the system property key read by configPathOf.
	 */
	static final String FILE_NAME = NAME + ".conf";

	/** Configurations returned by load(), by configuration file path. */
	static final ObjectHashMap loaded = new ObjectHashMap(7, 0.5f);

	final String configPath;
	final XmlNode rootNode;
	final LogManager logManager;

	/** Folder of temporary files (general/temp path, resolved). */
	public final String tempDir;

	/** The temporary files of this configuration, under tempDir; made on first use. */
	TempFileManager tempFiles;

	/** The texts read by key; loaded on first use. */
	MessageCatalog messages;

	/** Runs the B-tree update tasks of the stores of this configuration; made on first use. */
	TreeScheduler treeScheduler;

	/**
	 * How type managers treat classes that are not enhanced (entities/enhancement "reflection"):
	 * error, warning, ignore or force.
	 */
	public final String reflectionMode;

	/** Whether persistable classes met at run time are registered (entities/auto-register). */
	public final boolean autoRegister;

	/** Whether the type managers trace their work (entities/trace). */
	public final boolean traceEnabled;

	/** Size limit in bytes of the shared entity cache of a factory (entities/cache size); 0: off. */
	public final long cacheSettings;

	/** Whether the enhancer agent is loaded by the factories (entities/enhancement agent). */
	public final boolean agentEnabled;

	/** Whether persist cascades to all references (entities/cascade-persist enabled). */
	public final boolean cascadeOnPersist;

	/** Whether updates check the versions (entities/optimistic-locking enabled). */
	public final boolean optimisticLocking;

	/** JDO (true) or JPA (false) object manager mode (entities/api jdo); null: by factory. */
	public final Boolean jdoMode;

	/** Whether factories of embedded databases start a server (embedded-server enabled). */
	public final boolean embeddedServerEnabled;

	/** The SSL settings of the javax.net.ssl.* system properties, or null. */
	public final SslConfig sslConfig;

	/** Milliseconds after which a client reconnects an idle server connection (client/connection idle seconds); 0: never. */
	public final long connectionIdleTimeout;

	/** The shared record of embedded servers; made on first use. */
	ConnectionRegistry connectionRegistry;

	/**
	 * How object managers hold their entity objects (entities/references mode): 0 strong, 1 soft,
	 * 2 weak, 3 tracked soft, 4 tracked weak (see EntityId.applyReferenceMode).
	 */
	public final int fetchDepth;

	/** Whether modified fields are marked as dirty when changed (entities/tracking enabled). */
	public final boolean trackChanges;

	/**
	 * Whether an entity of an enhanced type that is retrieved by reference may stay hollow until
	 * its first access (entities/eager-load enabled).
	 */
	public final boolean eagerLoad;

	/** Whether an entity marked as modified is written over its pending change (entities/update optimize-small). */
	public final boolean optimizeSmall;

	/** Size limit in bytes of the query result cache of a store (database/query-cache results); 0: off. */
	public final long resultCacheSize;

	/** The most compiled queries kept by the query plan cache of a store (database/query-cache programs); 0: off. */
	public final int planCacheSize;

	/** Whether the stores opened for sessions keep a journal of their commits (database/journal enabled). */
	public final boolean journalEnabled;

	/** The folder of the journals (database/journal path); ".": beside the database file. */
	public final String journalPath;

	/** Whether each journal record is forced to the disk (database/journal sync). */
	public final boolean journalSync;

	/** Whether the journal keeps every write record, not only the commits (database/journal all). */
	public final boolean journalAll;

	Config(String configPath, XmlNode rootNode) {
		this.configPath = configPath;
		this.rootNode = rootNode;
		// The temp path is read without a fallback. A file that leaves it out gets general/temp
		// from addDefaults before this runs.
		tempDir = SystemInfo.resolvePath(rootNode.findChildPath("general", "temp").getAttribute("path"));
		// LogManager receives this before the fields below are assigned, so it can rely only on
		// configPath, rootNode and tempDir being set.
		logManager = new LogManager(this);
		XmlNode entities = rootNode.findChildOrEmpty("entities");
		reflectionMode = entities.findChildOrEmpty("enhancement").getAttributeOr("reflection", "warning");
		// Settings tested with !"false" are on unless written as "false". Settings tested with
		// "true" are off unless written as "true". A missing attribute gives the default.
		autoRegister = !"false".equals(entities.findChildOrEmpty("auto-register").getAttribute("enabled"));
		traceEnabled = "true".equals(entities.findChildOrEmpty("trace").getAttribute("enabled"));
		cacheSettings = XmlNode.parseSize(entities.findChildOrEmpty("cache").getAttributeOr("size", "8mb"));
		agentEnabled = "true".equals(entities.findChildOrEmpty("enhancement").getAttribute("agent"));
		cascadeOnPersist = "true".equals(entities.findChildOrEmpty("cascade-persist").getAttribute("enabled"));
		optimisticLocking = !"false".equals(entities.findChildOrEmpty("optimistic-locking").getAttribute("enabled"));
		String jdo = entities.findChildOrEmpty("api").getAttribute("jdo");
		// A missing attribute leaves null. Any text other than "true" (in any case) gives false.
		jdoMode = jdo == null ? null : Boolean.valueOf(jdo);
		embeddedServerEnabled = "true".equals(rootNode.findChildOrEmpty("embedded-server").getAttribute("enabled"));
		sslConfig = SslConfig.fromMap(System.getProperties());
		// The idle time is given in seconds. Multiplying by 1000L works in long, so 3,000,000
		// seconds gives 3,000,000,000 ms without int overflow.
		connectionIdleTimeout = rootNode.findChildOrEmpty("client").findChildOrEmpty("connection").getIntOr("idle", 0) * 1000L;
		optimizeSmall = !"false".equals(entities.findChildOrEmpty("update").getAttribute("optimize-small"));
		// Any name other than the five listed throws.
		fetchDepth = referenceMode(entities.findChildOrEmpty("references").getAttributeOr("mode", "strong"));
		trackChanges = !"false".equals(entities.findChildOrEmpty("tracking").getAttribute("enabled"));
		eagerLoad = "true".equals(entities.findChildOrEmpty("eager-load").getAttribute("enabled"));
		XmlNode queryCache = rootNode.findChildOrEmpty("database").findChildOrEmpty("query-cache");
		resultCacheSize = XmlNode.parseSize(queryCache.getAttributeOr("results", "32mb"));
		// A programs value that is not an integer throws NumberFormatException.
		planCacheSize = Integer.parseInt(queryCache.getAttributeOr("programs", "500"));
		XmlNode journal = rootNode.findChildOrEmpty("database").findChildOrEmpty("journal");
		journalEnabled = "true".equals(journal.getAttribute("enabled"));
		journalPath = journal.getAttributeOr("path", ".");
		journalSync = "true".equals(journal.getAttribute("sync"));
		journalAll = "true".equals(journal.getAttribute("all"));
	}

	/**
	 * Returns the configuration of the given file (null: the default file), read once and then
	 * shared.
	 */
	public static Config load(String path) {
		String configPath = configPathOf(path);
		// The lookup and the read share one lock, so concurrent callers for the same path get one
		// Config and the file is read once. The key is the path after configPathOf, so different
		// spellings that give the same path share an entry.
		synchronized (loaded) {
			Config result = (Config) loaded.get(configPath);
			if (result == null) {
				result = read(configPath);
				loaded.put(configPath, result);
			}
			return result;
		}
	}

	/**
	 * Reads a new configuration from the given file (null: the default file).
	 */
	public static Config create(String path) {
		// The cache of load() is neither read nor updated here.
		return read(configPathOf(path));
	}

	/**
	 * The given path, else the path in the system property, else the file in the home folder.
	 */
	static String configPathOf(String path) {
		if (path == null)
			path = System.getProperty(FILE_NAME);
		if (path == null)
			return new FilePath(SystemInfo.objectdbHome, FILE_NAME).getPath();
		return new FilePath(path).getPath();
	}

	static Config read(String configPath) {
		FilePath file = new FilePath(configPath);
		// Without a file, the defaults themselves are the document and need no merging.
		XmlDocument document = file.exists()
			? new XmlDocument(new String(file.readAll(), StandardCharsets.UTF_8), file)
			: new XmlDocument(defaultContent(), FILE_NAME, 0L);
		XmlNode root = rootOf(document);
		if (file.exists())
			addDefaults(root, rootOf(new XmlDocument(defaultContent(), FILE_NAME, 0L)));
		return new Config(configPath, root);
	}

	static XmlNode rootOf(XmlDocument document) {
		XmlNode root = new XmlParser(document).parse().getFirstChild();
		// Skips leading nodes that are not elements to reach the root element.
		while (root.getType() != XmlNode.ELEMENT)
			root = root.getNextSibling();
		return root;
	}

	/**
	 * Gives a node the elements of the defaults that it leaves out (by name), at every level.
	 */
	static void addDefaults(XmlNode node, XmlNode defaults) {
		for (XmlNode element : defaults.findChildren(null)) {
			XmlNode own = node.findChild(element.getName());
			// Only element children of the defaults are merged. Other nodes are never copied.
			if (element.getType() != XmlNode.ELEMENT) {
				continue;
			} else if (own != null) {
				addDefaults(own, element);
			} else {
				// The default node is moved, not copied. Its link to the next default sibling is
				// cleared first so that the following siblings do not come along with it.
				element.nextSibling = null;
				node.appendChild(element);
			}
		}
	}

	/**
	 * The settings that apply when there is no configuration file, or that it leaves out.
	 */
	static String defaultContent() {
		String home = "$" + NAME;
		return "<" + NAME + ">\n"
			+ "  <general>\n"
			+ "    <temp path=\"$temp\" />\n"
			+ "    <log path=\"" + home + "/log/\" max=\"8mb\" stdout=\"false\" stderr=\"false\" />\n"
			+ "    <log-archive path=\"" + home + "/log/archive/\" retain=\"90\" />\n"
			+ "    <logger name=\"*\" level=\"info\" />\n"
			+ "  </general>\n"
			+ "</" + NAME + ">\n";
	}

	//============================================================
	// Access
	//============================================================

	public String getConfigPath() {
		return configPath;
	}

	public XmlNode getRootNode() {
		return rootNode;
	}

	/**
	 * The reference mode of a name (entities/references mode).
	 */
	static int referenceMode(String mode) {
		// Names match exactly and are case-sensitive. The caller passes "strong" when the
		// attribute is missing.
		switch (mode) {
			case "soft": return 1;
			case "weak": return 2;
			case "tracked-soft": return 3;
			case "tracked-weak": return 4;
			case "strong": return 0;
			default: throw Messages.INVALID_VALUE.create(mode, "strong, soft, weak, tracked-soft or tracked-weak");
		}
	}

	/**
	 * Tells whether a path is absolute; relative paths are resolved against the current folder.
	 */
	public boolean isAbsolutePath(FilePath path) {
		return new java.io.File(path.getPath()).isAbsolute();
	}

	/**
	 * Returns the record of embedded servers shared by the processes that use this configuration
	 * (a file in the temporary folder), made on first use.
	 */
	public ConnectionRegistry getConnectionRegistry() {
		// The lazily made members are guarded by this Config's monitor, so each is created once
		// per configuration.
		synchronized (this) {
			if (connectionRegistry == null)
				connectionRegistry = new ConnectionRegistry(new FilePath(tempDir, NAME + "-servers.properties"));
			return connectionRegistry;
		}
	}

	/**
	 * The file of a storage kept by the configuration in its temporary folder, by name and file
	 * extension (the unit's metamodel before the factory connects).
	 */
	public FilePath getStorage(String name, String extension) {
		return new FilePath(tempDir, NAME + "-" + name + extension);
	}

	/**
	 * The license key of the configuration (license key), or null.
	 */
	public String getLicense() {
		return rootNode.findChildOrEmpty("license").getAttribute("key");
	}

	/**
	 * Whether the enhancer marks the classes it enhances as signed types, whose checksum is mixed
	 * (entities/enhancement signed).
	 */
	public boolean useSignedTypes() {
		return "true".equals(rootNode.findChildOrEmpty("entities").findChildOrEmpty("enhancement").getAttribute("signed"));
	}

	public LogChannel getLogger() {
		return logManager.getRootLogger();
	}

	public LogChannel getLogger(String name) {
		return logManager.getLogger(name);
	}

	/**
	 * Returns the catalogue of the texts that are read by key, loaded on first use.
	 */
	public MessageCatalog getMessages() {
		synchronized (this) {
			if (messages == null)
				messages = new MessageCatalog();
			return messages;
		}
	}

	/**
	 * Returns the manager of the temporary files of this configuration, creating it (and its
	 * folder) on first use.
	 */
	public TempFileManager getTempFiles() {
		synchronized (this) {
			if (tempFiles == null)
				tempFiles = new TempFileManager(this);
			return tempFiles;
		}
	}

	/**
	 * Returns the scheduler that runs the tasks of B-tree updates, shared by the stores of this
	 * configuration, with a thread per processor; it is created on first use.
	 */
	public TreeScheduler getTreeScheduler() {
		synchronized (this) {
			if (treeScheduler == null)
				treeScheduler = new TreeScheduler(Runtime.getRuntime().availableProcessors());
			return treeScheduler;
		}
	}
}
