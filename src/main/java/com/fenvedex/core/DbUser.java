package com.fenvedex.core;

import java.util.UUID;

/**
 *  A representation of a database user and its capabilities.
 *  <p>
 *  An instance of this class represents (a) a concrete user or (b) an abstract
 *  base user (a username that starts with '$') that is inherited by other users.
 *  <p>
 *  A user holds:
 *  <ul>
 *  <li>Username and password.
 *  <li>Whether the user is an administrator.
 *  <li>Allowed IP addresses (optional).
 *  <li>Permissions by path, including permissions inherited from the base user.
 *  <li>Quotas for directories, files and disk space by path (optional).
 *  </ul>
 *  In paths of concrete users, '$user' is replaced by the username.
 */
public final class DbUser {

	/** Default user with no permissions and no quotas. */
	public static final DbUser DEFAULT = new DbUser();
	
	/** User identity. */
	final String username;
	/** User password. */
	final String password;
	/** Whether the user is an administrator. */
	final boolean admin;
	/** Allowed IP addresses, or null if any address is allowed. */
	final IpFilter addresses; 
	
	/** Permissions by path. */
	final ObjectHashMap permissions = new ObjectHashMap(11, 0.5f);
	/** Quota definitions by path. */
	final ObjectHashMap quota = new ObjectHashMap(11, 0.5f);
	/** Paths of the quotas of this user's own 'dir' elements. */
	final ObjectHashSet ownQuota = new ObjectHashSet(11, 0.5f);
	
	/**
	 *  Creates the default instance, with no permissions and no quotas.
	 */
	DbUser() {
		username = "$default";
		password = null;
		admin = false;
		addresses = null;
	}

	/**
	 *  Creates a user from its configuration node, inheriting from its base user.
	 */
	DbUser(XmlNode dnn, ServerConfig cfg) {
		
		// Load identity:
		username = dnn.getAttribute("username");
		
		// Locate base user:
		String objBase = dnn.getAttributeOr("base", "$default");
		// The base user must already be registered in the configuration, so base users have to be
		// defined before the users that inherit from them.
		DbUser dub = cfg.getUser(objBase);
		if (dub == null) {
			throw Messages.CONFIGURATION_ERROR.create("Base user '" + objBase + "' is not found in " + dnn.describeLocation());
		} else if (!dub.isAbstract()) {
			throw Messages.CONFIGURATION_ERROR.create("Base user '" + objBase + "' is not abstract in " + dnn.describeLocation());
		}
		
		// Load password and rights:
		password = dnn.getAttributeOr("password", dub.password);
		admin = dnn.getBooleanOr("admin", dub.admin);
		
		// Allowed client addresses:
		String objIP = dnn.getAttribute("ip");
		// An explicit 'ip' attribute replaces the base user's filter rather than adding to it;
		// without one, the base filter object is shared.
		if (objIP != null) {
			addresses = new IpFilter(dnn, objIP);
		} else {
			addresses = dub.addresses;
		}
		
		// Common setup for any user
		inheritConfig(dnn, dub, cfg);
	}
	
	/**
	 *  Creates a '$code' user with a random password and full access.
	 */
	public DbUser(DatabaseServer dbc) {
		
		// Load identity and password
		username = "$code";
		password = UUID.randomUUID().toString();
		admin = false;
		addresses = null;

		// Set allow all:
		permissions.put("/", Permission.ALLOW_ALL);
	}
	
	/**
	 * Inherited entries are copied first so that this user's own 'dir' children, loaded
	 * afterwards, override them for the same path.
	 */
	void inheritConfig(XmlNode dnn, DbUser dub, ServerConfig cfg) {

		// Load inherited permissions paths:
		ObjectHashMap.PropertyEntry[] arrIn = new ObjectHashMap.PropertyEntry[dub.permissions.getSize()];
		dub.permissions.copyEntries(arrIn);
		for (ObjectHashMap.PropertyEntry me : arrIn) {
			String strPath = expandUser((String) me.key);
			Permission premCurr = (Permission) me.value;
			permissions.put(strPath, premCurr);
		}
		
		// Load inherited quota path:
		ObjectHashMap.PropertyEntry[] arrInQuota = new ObjectHashMap.PropertyEntry[dub.quota.getSize()];
		dub.quota.copyEntries(arrInQuota);
		for (ObjectHashMap.PropertyEntry me : arrInQuota) {
			String strPath = expandUser((String) me.key);
			// Each user gets its own quota copy, so usage counted for one user does not leak into
			// the base user or its other heirs; it counts the folder of the expanded path.
			Quota quoBase = (Quota) me.value;
			Quota quoCurr = new Quota(cfg.getFilePath(strPath).getPath(), quoBase.maxDirs, quoBase.maxFiles, quoBase.maxSpace);
			quota.put(strPath, quoCurr);
			// Apply the quota only for a concrete user:
			if (!isAbstract()) {
				cfg.applyQuota(strPath, quoCurr, null);
			}
		}

		//-- Load permissions paths and their quota:
		XmlNode[] dirs = dnn.findChildren("dir");
		for (XmlNode objPath : dirs) {
			loadPath(objPath, cfg);
		}
	}
	
	void loadPath(XmlNode tc, ServerConfig cfg) {
		String strPath = expandUser(tc.getAttribute("path"));
		Permission prmCurr = new Permission(tc);
		permissions.put(strPath, prmCurr);
		
		//-- Add quota entry if set:
		XmlNode objQuo = tc.findChild("quota");
		if (objQuo != null) {
			long lngDir = objQuo.getLong("directories");
			long lngFl = objQuo.getLong("files");
			long lngSp = objQuo.getLong("disk-space");
			FilePath objDirPath = cfg.getFilePath(strPath);
			Quota quoCurr = new Quota(objDirPath.getPath(), lngDir, lngFl, lngSp);
			// A repeated quota for the same path in one user is a configuration error, but a quota
			// inherited from the base user is silently replaced.
			quota.put(strPath, quoCurr);
			if (ownQuota.add(strPath) != null) {
				throw Messages.CONFIGURATION_ERROR.create("Duplicate quota definition for path '" + strPath + "' in " + objQuo.describeLocation());
			}
			if (!isAbstract()) {
				cfg.applyQuota(strPath, quoCurr, objQuo);
			}
		}
	}
	
	/**
	 * For user "bob", "/home/$user/$user" becomes "/home/bob/bob"; every occurrence is replaced
	 * after the path is normalized.
	 */
	String expandUser(String path) {
		String strPath = ServerConfig.normalizePath(path);
		
		//-- Replace any strings of '$user' with actual user name:
		// For an abstract user '$user' is left as it is.
		if (!isAbstract()) {
			int intBase;
			while ((intBase = strPath.indexOf("$user")) >= 0) {
				strPath = StringUtil.truncate(strPath, intBase) +
						username + 
						StringUtil.substringFrom(strPath, 
								intBase + "$user".length());
			}
		}
		
		return strPath;		
	}
	
	/** Returns the username. */
	public String getUsername() {
		return username;
	}
	
	/** Returns the password. */
	public String getPassword() {
		return password;
	}
	
	/** Returns whether the user is an administrator. */
	public boolean isAdmin() {
		return admin;
	} 

	/** Returns whether this is an abstract (base) user definition. */
	public boolean isAbstract() {
		// Special users such as "$default" and "$code" also count as abstract, so their paths are
		// never expanded.
		return username.startsWith("$");
	}
	
	/**
	 *  Returns whether this user profile allows access by the provided IP address. 
	 */
	public boolean allowsAddress(byte[] puar) {
		// A null filter means no restriction, so every address is accepted.
		return (addresses != null) ? addresses.accepts(puar) : true;
	}
	
	/** Returns the permissions by path. */
	public ObjectHashMap getPermissions() {
		return permissions;
	}

	/**
	 *  Finds the permissions applied for the provided path, by checking the path
	 *  and then its parent paths up to the root.
	 */
	public Permission findPermission(String dbp) {
		// Walks up from the given path, e.g. "/a/b" then "/a" then "/"; returns null when even the
		// root has no entry.
		Permission premCurr;
		while (true) {
			premCurr = (Permission) permissions.get(dbp);
			if (premCurr != null) {
				return premCurr;
			}
			if (dbp.equals("/")) {
				break;
			}
			dbp = ServerConfig.getParentPath(dbp);
		}
		return premCurr;
	}

	/** Returns a string representation of this object that used for diagnosis. */
	@Override
	public String toString() {
		StringBuilder sz = new StringBuilder(128);
		sz.append("username: ").append(username);
		sz.append(", password: ").append(password != null ? "****" : "null");
		if (addresses != null) {
			sz.append(", addresses: ").append(addresses);
		}
		if (permissions != null) {
			sz.append(", permissions: ").append(permissions);
		}
		if (quota != null) {
			sz.append(", quota: ").append(quota);
		}
		return sz.toString();
	}

}
