package com.fenvedex.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Properties;

/**
 * Records, in a file shared by the processes of one configuration, the embedded servers that
 * serve open database files: a process that cannot open a file held by another one finds there
 * the URL of the server in that process. A URL is handed out only for the user name and password
 * that opened the file.
 */
public final class ConnectionRegistry {

	final FilePath file;

	public ConnectionRegistry(FilePath file) {
		this.file = file;
	}

	/**
	 * Records the embedded server URL (null: none) of the database of the embedded connection,
	 * with the connection's user name and a hash of its password, and marks the connection registered. With no
	 * server URL an earlier entry of the file is removed, since the file is now held here. A
	 * client/server connection is only marked.
	 */
	public synchronized void register(ConnectionInfo info, String serverUrl) {
		// The flag is set before the embedded check, so a client/server connection is marked too,
		// although nothing is written for it.
		info.registered = true;
		if (!info.isEmbedded()) return;
		// Every entry and its "|user" and "|password" companions share this key, so all three are
		// set or removed together.
		String key = keyOf(info);
		Properties entries = read();
		if (serverUrl != null) {
			entries.setProperty(key, serverUrl);
			setOrRemove(entries, key + "|user", info.getUser());
			// A null user or password removes its companion entry, and lookup then matches only a
			// connection whose value is also null.
			setOrRemove(entries, key + "|password", hashOf(key, info.getPassword()));
		} else {
			entries.remove(key);
			entries.remove(key + "|user");
			entries.remove(key + "|password");
		}
		write(entries);
	}

	/**
	 * Returns the URL of the embedded server of the database of the connection, or null if none
	 * is recorded, the connection's user name and password differ from the registered ones or the
	 * connection is not embedded.
	 */
	public synchronized String lookup(ConnectionInfo info) {
		if (!info.isEmbedded()) return null;
		String key = keyOf(info);
		Properties entries = read();
		String url = entries.getProperty(key);
		if (url == null) return null;
		if (!equal(entries.getProperty(key + "|user"), info.getUser())) return null;
		// The stored hash is compared with a hash computed the same way, so the password itself is
		// never kept in the file.
		if (!equal(entries.getProperty(key + "|password"), hashOf(key, info.getPassword()))) return null;
		return url;
	}

	/**
	 * The full path of the database file, without a leading scheme ("name:") of the product.
	 */
	static String keyOf(ConnectionInfo info) {
		String path = info.getPath();
		String scheme = Config.NAME + ":";
		// Strips the product scheme, so "name:/data/db" and "/data/db" give the same key.
		if (path.startsWith(scheme)) path = path.substring(scheme.length());
		return new FilePath(path).getCanonicalPath();
	}

	Properties read() {
		Properties entries = new Properties();
		// A missing file reads as no entries.
		if (file.exists()) {
			try {
				entries.load(new ByteArrayInputStream(file.readAll()));
			} catch (IOException e) {
				throw file.toUserException(e);
			}
		}
		return entries;
	}

	void write(Properties entries) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			entries.store(out, null);
		} catch (IOException e) {
			throw file.toUserException(e);
		}
		// Creates the parent directories first, so the first registration also works in a
		// directory that does not exist yet.
		file.getParent().mkdirs();
		file.replaceContent(out.toByteArray());
	}

	static void setOrRemove(Properties entries, String key, String value) {
		if (value != null) entries.setProperty(key, value);
		else entries.remove(key);
	}

	static boolean equal(String a, String b) {
		// Null equals only null.
		return a == null ? b == null : a.equals(b);
	}

	private static String hashOf(String key, String password) {
		// A null password hashes to null, which removes the "|password" entry.
		if (password == null) return null;
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			md.update(key.getBytes(StandardCharsets.UTF_8));
			// The key and a zero byte come before the password, so one password gives a different
			// hash for each database file.
			md.update((byte) 0);
			return Base64.getEncoder().encodeToString(md.digest(password.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
