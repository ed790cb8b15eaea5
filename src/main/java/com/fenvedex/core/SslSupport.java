package com.fenvedex.core;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * SSL sockets of the server (its identity from the key store) and of clients (the servers they
 * trust from the trust store), made from the key store and trust store settings of an SslConfig.
 * A setting that is not given (or no SslConfig) leaves the JVM's default in force; a server
 * without a key store has no certificate to offer. The SSL context is made on
 * first use.
 */
public final class SslSupport {

	final SslConfig settings;

	SSLContext context;

	public SslSupport(SslConfig settings) {
		this.settings = settings;
	}

	/**
	 * Opens an SSL server socket on the port (0: any free port) with the given backlog of
	 * pending connections.
	 */
	public ServerSocket createServerSocket(int port, int backlog) throws IOException, GeneralSecurityException {
		return getContext().getServerSocketFactory().createServerSocket(port, backlog);
	}

	/**
	 * Opens an SSL connection to a server.
	 */
	public Socket createSocket(String host, int port) throws IOException, GeneralSecurityException {
		return getContext().getSocketFactory().createSocket(host, port);
	}

	/**
	 * Synchronized so that concurrent first calls build one context. If building fails, context
	 * stays null and the next call tries again.
	 */
	synchronized SSLContext getContext() throws IOException, GeneralSecurityException {
		if (context == null) {
			KeyManager[] keys = null;
			if (settings != null && settings.keyStore != null) {
				char[] password = chars(settings.keyStorePassword);
				KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				// The key store password also unlocks the keys in it.
				factory.init(load(settings.keyStore, password), password);
				keys = factory.getKeyManagers();
			}
			TrustManager[] trust = null;
			if (settings != null && settings.trustStore != null) {
				TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				// The trust store password may be null.
				factory.init(load(settings.trustStore, chars(settings.trustStorePassword)));
				trust = factory.getTrustManagers();
			}
			SSLContext ssl = SSLContext.getInstance("TLS");
			// Null key or trust managers make SSLContext use its defaults, and a null SecureRandom
			// uses the default source.
			ssl.init(keys, trust, null);
			context = ssl;
		}
		return context;
	}

	static KeyStore load(String path, char[] password) throws IOException, GeneralSecurityException {
		KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
		// The file is closed even when load fails.
		try (InputStream in = new FileInputStream(SystemInfo.resolvePath(path))) {
			store.load(in, password);
		}
		return store;
	}

	static char[] chars(String password) {
		return password != null ? password.toCharArray() : null;
	}
}
