package com.fenvedex.core;

/**
 * The settings of a database server, read from the 'server' element of the configuration:
 * <ul>
 * <li>connection: max (most connections at once, also the backlog of pending connections; 0: no
 * limit), idle (seconds after which an idle connection is closed; 0: never);</li>
 * <li>ssl: enabled (SSL sockets, with the key store and trust store of the configuration);</li>
 * <li>data: path (the folder of the databases and files that clients reach by server paths);</li>
 * <li>replication (any number): url (a master database that the server keeps a copy of);</li>
 * <li>user (any number): the users, read by DbUser; a user may inherit from a base user
 * ('$' name) defined before it.</li>
 * </ul>
 * Server paths start with '/' at the data folder. The server's connection handlers log users in
 * through this object.
 */
public final class ServerConfig implements UserStore {

	final Config config;

	final int maxConnections;

	/** In milliseconds (0: no limit). */
	final long idleTimeout;

	/** The SSL sockets, or null for plain ones. */
	final SslSupport ssl;

	/** The folder of server path "/". */
	final FilePath dataDir;

	final ConnectionInfo[] replications;

	/** Users by name, the base users ('$' names) included. */
	final ObjectHashMap users = new ObjectHashMap(11, 0.5f);

	/** The quotas in force, by server path. */
	final ObjectHashMap quotas = new ObjectHashMap(11, 0.5f);

	/**
	 * Reads the server settings of the configuration; the port is the server's own (not part of
	 * the settings read here).
	 */
	public ServerConfig(Config config, int port) {
		this.config = config;
		XmlNode server = config.getRootNode().findChildOrEmpty("server");
		XmlNode connection = server.findChildOrEmpty("connection");
		// A missing attribute gives 0, which means no limit.
		maxConnections = connection.getIntOr("max", 0);
		// Seconds are turned into milliseconds in long arithmetic (1000L), so a large value does
		// not overflow an int.
		idleTimeout = connection.getIntOr("idle", 0) * 1000L;
		ssl = server.findChildOrEmpty("ssl").getBoolean("enabled") ? new SslSupport(config.sslConfig) : null;
		String data = server.findChildOrEmpty("data").getAttribute("path");
		// Without a data path, databases are under "db" in the home folder.
		dataDir = data != null ? new FilePath(data) : new FilePath(SystemInfo.objectdbHome, "db");
		XmlNode[] nodes = server.findChildren("replication");
		replications = new ConnectionInfo[nodes.length];
		for (int i = 0; i < nodes.length; i++) {
			replications[i] = new ConnectionInfo(nodes[i].getAttribute("url"));
		}
		// The default user goes in first, so a configured user of the same name replaces it.
		users.put(DbUser.DEFAULT.getUsername(), DbUser.DEFAULT);
		// Users are added one at a time, in document order. A user can find only the base users of
		// earlier elements through this object.
		for (XmlNode node : server.findChildren("user")) {
			DbUser user = new DbUser(node, this);
			users.put(user.getUsername(), user);
		}
	}

	/** Returns the SSL sockets of the server, or null if it uses plain sockets. */
	public SslSupport getSsl() {
		return ssl;
	}

	public int getMaxConnections() {
		return maxConnections;
	}

	/** Returns the time in milliseconds after which an idle connection is closed (0: never). */
	public long getIdleTimeout() {
		return idleTimeout;
	}

	/** Returns the master databases that the server keeps copies of. */
	public ConnectionInfo[] getReplications() {
		return replications;
	}

	/**
	 * Returns the user of the given name, base users included, or null.
	 */
	public DbUser getUser(String username) {
		return (DbUser) users.get(username);
	}

	/**
	 * Returns the user that may log in with the given name; base users ('$' names) never log in.
	 */
	@Override
	public DbUser findUser(String username) {
		DbUser user = getUser(username);
		// Base users are filtered out here, while getUser still returns them for inheritance.
		return user != null && !user.isAbstract() ? user : null;
	}

	/**
	 * Returns the file of a server path (in the data folder).
	 */
	public FilePath getFilePath(String path) {
		// The normalized path always starts with '/', and substring(1) drops it. "/" maps to the
		// data folder itself, and ".." cannot reach above it.
		return new FilePath(dataDir.getPath(), normalizePath(path).substring(1));
	}

	/**
	 * Returns the file of a path of the server's own, which may start with a path variable:
	 * $replication (the folder of the database copies, "replication" in the home folder) or a
	 * variable of SystemInfo.resolvePath.
	 */
	public FilePath getFile(String path) {
		String variable = "$replication/";
		if (path.startsWith(variable)) {
			return new FilePath(SystemInfo.objectdbHome, "replication/" + path.substring(variable.length()));
		}
		// Only the "$replication/" prefix is handled here. Any other path goes to FilePath as
		// given.
		return new FilePath(path);
	}

	/**
	 * Puts the quota in force for the server path, in place of an earlier one of the path. The
	 * node is the quota's element, or null for a quota inherited from a base user.
	 */
	public void applyQuota(String path, Quota quota, XmlNode node) {
		// Only the map update is locked. The log message is written outside the lock.
		synchronized (quotas) {
			quotas.put(path, quota);
		}
		LogChannel log = config.getLogger("server");
		if (log.isLoggable(100)) {
			log.debug("Quota " + quota + " on " + path + " ("
				+ (node != null ? node.describeLocation() : "inherited") + ")");
		}
	}

	/**
	 * Returns the quotas that a change at the server path counts against: those of the path and
	 * of its parent paths, the nearest first.
	 */
	public Quota[] findQuotas(String path) {
		ObjectList<Quota> found = new ObjectList<Quota>(4);
		synchronized (quotas) {
			// For "/a/b" this looks up "/a/b", "/a" and "/", then stops when the parent is null.
			for (String p = normalizePath(path); p != null; p = getParentPath(p)) {
				Quota quota = (Quota) quotas.get(p);
				if (quota != null) {
					found.add(quota);
				}
			}
		}
		return found.toArray(new Quota[found.size()]);
	}

	/**
	 * Returns a server path in its one form: '/' separators, a leading '/', no trailing '/',
	 * no empty, "." or ".." steps ("a\\b/../c/" gives "/a/c"; ".." never leaves the root).
	 */
	public static String normalizePath(String path) {
		ObjectList<String> steps = new ObjectList<String>(8);
		// Backslashes count as separators. Empty steps from leading, doubled or trailing slashes
		// are skipped.
		for (String step : path.replace('\\', '/').split("/")) {
			if (step.equals("..")) {
				if (!steps.isEmpty()) steps.pop();
			} else if (!step.isEmpty() && !step.equals(".")) {
				steps.add(step);
			}
		}
		StringBuilder sb = new StringBuilder(path.length() + 1);
		for (int i = 0; i < steps.size(); i++) {
			sb.append('/').append(steps.get(i));
		}
		// A path with no steps left (for example "", "/" or "..") becomes the root "/".
		return sb.length() == 0 ? "/" : sb.toString();
	}

	/**
	 * Returns the parent of a normalized server path ("/a/b" gives "/a", "/a" gives "/"), or null
	 * for the root.
	 */
	public static String getParentPath(String path) {
		int pos = path.lastIndexOf('/');
		// A path with no '/' (not normalized) also has no parent.
		if (pos < 0 || path.equals("/")) return null;
		return pos == 0 ? "/" : path.substring(0, pos);
	}
}
