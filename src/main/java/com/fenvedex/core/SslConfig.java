package com.fenvedex.core;

import java.util.Map;

/**
 * Key store and trust store settings of SSL connections, named by the standard
 * javax.net.ssl.* keys (as system properties, or as persistence unit properties that replace
 * them for one factory).
 */
public final class SslConfig {

	static final String KEY_STORE = "javax.net.ssl.keyStore";
	static final String KEY_STORE_PASSWORD = "javax.net.ssl.keyStorePassword";
	static final String TRUST_STORE = "javax.net.ssl.trustStore";
	static final String TRUST_STORE_PASSWORD = "javax.net.ssl.trustStorePassword";

	public final String keyStore;
	public final String keyStorePassword;
	public final String trustStore;
	public final String trustStorePassword;

	SslConfig(String keyStore, String keyStorePassword, String trustStore, String trustStorePassword) {
		this.keyStore = keyStore;
		this.keyStorePassword = keyStorePassword;
		this.trustStore = trustStore;
		this.trustStorePassword = trustStorePassword;
	}

	/**
	 * Returns the settings given in the map, or null if it names neither a key store nor a
	 * trust store.
	 */
	@SuppressWarnings("rawtypes")
	public static SslConfig fromMap(Map map) {
		String keyStore = stringOf(map.get(KEY_STORE));
		String trustStore = stringOf(map.get(TRUST_STORE));
		// Passwords given without a store still give null.
		if (keyStore == null && trustStore == null) return null;
		return new SslConfig(keyStore, stringOf(map.get(KEY_STORE_PASSWORD)),
			trustStore, stringOf(map.get(TRUST_STORE_PASSWORD)));
	}

	static String stringOf(Object value) {
		// The null check keeps a missing setting null, because String.valueOf would turn it into
		// "null".
		return value != null ? String.valueOf(value) : null;
	}
}
