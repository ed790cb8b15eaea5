package com.fenvedex.core;

/**
 * One database location, parsed from a connection URL:
 * <ul>
 * <li>client/server: {@code scheme://host:port/path;user=..;password=..}</li>
 * <li>embedded: a file path, with optional options: {@code path;user=..;port=..}</li>
 * </ul>
 * The scheme is whatever stands before "://". Options follow the location, separated by ';',
 * each "key=value" or a bare key: user and password give the credentials, port (embedded only)
 * the port of an embedded server to start, ssl (client only) asks for an SSL socket.
 */
public final class ConnectionInfo {

	/** The URL up to its options (scheme, host, port and path). */
	final String location;
	/** The text after the first ';', or null. */
	final String options;
	/** The option tokens other than user and password (kept for the description). */
	final String[] otherOptions;

	final boolean embedded;
	final String host;
	final String port;
	final String path;

	String userName;
	String password;
	final int localPort;
	final boolean ssl;
	/** Whether a new file may be created at the path (the 5-argument form). */
	final boolean allowCreate;

	/** Set once registered in the connection registry. */
	boolean registered;

	/**
	 * Parses a connection URL.
	 */
	public ConnectionInfo(String url) {
		url = url.trim();
		// Only the first ';' ends the location, and every later ';' separates options.
		// "db/a.odb;user=u;password=p" gives location "db/a.odb" and options "user=u;password=p".
		int semi = url.indexOf(';');
		location = semi < 0 ? url : url.substring(0, semi);
		options = semi < 0 ? null : url.substring(semi + 1);

		int sep = location.indexOf("://");
		// Without "://" the whole location is the path, so a drive-letter colon is not taken as a
		// port.
		embedded = sep < 0;
		if (embedded) {
			host = null;
			port = null;
			path = location;
		} else {
			String rest = location.substring(sep + 3);
			int slash = rest.indexOf('/');
			String authority = slash < 0 ? rest : rest.substring(0, slash);
			path = slash < 0 ? "" : rest.substring(slash + 1);
			// The last colon splits host from port: "srv:6136" gives host "srv" and port "6136".
			// The port stays text and is not checked here.
			int colon = authority.lastIndexOf(':');
			host = colon < 0 ? authority : authority.substring(0, colon);
			port = colon < 0 ? null : authority.substring(colon + 1);
		}

		String user = null;
		String pw = null;
		String portOption = null;
		boolean sslOption = false;
		ObjectList<String> others = new ObjectList<String>(4);
		if (options != null) {
			for (String token : options.split(";")) {
				token = token.trim();
				if (token.isEmpty()) continue;
				int eq = token.indexOf('=');
				// Keys are trimmed and lower-cased, while values are only trimmed. A bare key has
				// a null value.
				String key = (eq < 0 ? token : token.substring(0, eq)).trim().toLowerCase();
				String value = eq < 0 ? null : token.substring(eq + 1).trim();
				// User and password are kept out of otherOptions, so getDescription adds them only
				// on request. A repeated key keeps its last value.
				if (key.equals("user")) {
					user = value;
					continue;
				}
				if (key.equals("password")) {
					pw = value;
					continue;
				}
				if (key.equals("port")) portOption = value;
				else if (key.equals("ssl")) sslOption = value == null || value.equalsIgnoreCase("true");
				others.add(token);
			}
		}
		otherOptions = new String[others.size()];
		others.toArray(otherOptions);
		userName = user;
		password = pw;
		ssl = sslOption;
		// URL-parsed locations always allow creating a new file.
		allowCreate = true;
		// The port option counts only for embedded URLs. For server URLs it is kept as text and
		// localPort stays 0.
		if (embedded && portOption != null) {
			try {
				localPort = Integer.parseInt(portOption);
			} catch (NumberFormatException e) {
				throw Messages.INVALID_VALUE.create(portOption, "a port number");
			}
		} else {
			localPort = 0;
		}
	}

	/**
	 * A server location given by its parts; host may carry the port ("host:port").
	 */
	public ConnectionInfo(String host, String path, String userName, String password, boolean allowCreate) {
		int colon = host.lastIndexOf(':');
		this.host = colon < 0 ? host : host.substring(0, colon);
		this.port = colon < 0 ? null : host.substring(colon + 1);
		this.path = path;
		this.userName = userName;
		this.password = password;
		this.allowCreate = allowCreate;
		// This location has no scheme, and the host part includes the port as given.
		location = host + "/" + path;
		options = null;
		otherOptions = TypeHelper.EMPTY_STRINGS;
		embedded = false;
		localPort = 0;
		ssl = false;
	}

	public boolean isEmbedded() {
		return embedded;
	}

	/** The host name of a server location (null when embedded). */
	public String getHost() {
		return host;
	}

	/** The port as written (null when not given). */
	public String getPort() {
		return port;
	}

	/** The file path: the whole location when embedded, else the part after the host. */
	public String getPath() {
		return path;
	}

	/** The options text after the first ';', or null. */
	public String getOptions() {
		return options;
	}

	/** The port of the embedded server requested by an embedded URL (0: none). */
	public int getLocalPort() {
		return localPort;
	}

	public boolean isSsl() {
		return ssl;
	}

	public String getUser() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public boolean isRegistered() {
		return registered;
	}

	/**
	 * The URL with its options; the user and the password are included only when asked for.
	 */
	public String getDescription(boolean withUser, boolean withPassword) {
		// Other options are written as their trimmed tokens in the original order, followed by
		// user and password when asked for.
		StringBuilder sb = new StringBuilder(location);
		for (String option : otherOptions) {
			sb.append(';').append(option);
		}
		if (withUser && userName != null) sb.append(";user=").append(userName);
		if (withPassword && password != null) sb.append(";password=").append(password);
		return sb.toString();
	}

	/**
	 * The URL without the password.
	 */
	@Override
	public String toString() {
		return getDescription(true, false);
	}
}
