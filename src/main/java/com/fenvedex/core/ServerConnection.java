package com.fenvedex.core;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;

/**
 * Provides the client side of the connection between the client
 * and the server.
 */
public class ServerConnection extends NetworkSession {

	protected ConnectionInfo[] servers;

	protected int serverIndex;

	boolean failed;

	long lastUsedTime;

	final long idleTimeout;

	static long callCount;

	public ServerConnection(final Config cfg, final ConnectionInfo... servers) {
		super(cfg);
		this.servers = servers;
		this.idleTimeout = cfg.connectionIdleTimeout;
	}

	public ServerConnection(final ServerSettings settings) {
		this(settings.getConfig(), settings.servers);
	}

	public final boolean isFailed() {
		return failed;
	}

	// ========================================================================
	// Connection
	// ========================================================================

	public final void connect(final int mode) {

		// Uses the server selected by serverIndex; reconnect() changes it before calling
		// openConnection(), so a retry goes to whichever server it picked.
		final ConnectionInfo info = servers[serverIndex];
		final String host = info.getHost();
		final String portStr = info.getPort();
		try {
			final int port = Integer.parseInt(portStr);
			if (info.isSsl()) {
				final SSL ssl = config.ssl;
				if (ssl == null) throw Messages.SSL_ERROR.create(info.getDescription(false, false), "SSL is not set");
				socket = ssl.createSocket(host, port);
			}
			else {
				socket = new Socket();
				// Plain sockets get a 2000 ms connect timeout; the SSL path gets whatever timeout
				// the SSL helper applies.
				socket.connect(new InetSocketAddress(host, port), 2000);
			}
			lastUsedTime = System.currentTimeMillis();
			socket.setTcpNoDelay(true);
			socket.setSoLinger(false, 0);
			// Reads block for at most 2000 ms. A stalled server then raises an IOException, which
			// processRequest() turns into a reconnect.
			socket.setSoTimeout(2000);
			input = new BufferedInputStream(socket.getInputStream(), 64*1024);
			output = new BufferedOutputStream(socket.getOutputStream(), 64*1024);
			// The magic bytes and the mode byte go first, before any request, so the server can
			// recognize the protocol and session mode.
			output.write(ProtocolConstants.MAGIC);
			output.write(mode);
			startSession();
			authenticate();
		}
		catch (final NumberFormatException e) {
			// A malformed port string is reported as a connection failure that includes the bad
			// text, not as a raw parse error.
			throw Messages.CONNECTION_FAILED.create(host, portStr, "Invalid port specified: " + portStr);
		}
		catch (final GeneralSecurityException e) {
			throw Messages.CONNECTION_FAILED.create(e, host, portStr, "Security error");
		}
		catch (final IOException e) {
			throw Messages.CONNECTION_FAILED.create(e, host, portStr, e.getMessage());
		}
	}

	public final void authenticate() {

		// Request code 2 carries the user and password of the current server entry. It must run on
		// every new socket because a session does not outlive its socket.
		beginRequest(2);

		final ConnectionInfo info = servers[serverIndex];
		requestWriter.writeValue(info.getUser());
		requestWriter.writeValue(info.getPassword());

		flushRequest();
		processRequest();
	}

	public void disconnect() {

		// Does nothing if never connected or already closed. The socket is closed even if the
		// goodbye request (code 3) fails.
		if (socket == null || socket.isClosed()) return;
		try {
			sendRequest(3);
			processRequest();
		}
		finally {
			closeSocket();
		}
	}

	public boolean isDisconnected() {
		// Throws NullPointerException if connect() was never called.
		return socket.isClosed();
	}

	@Override
	public void checkConnection() {
		if (!isIdle()) reconnect(false, null);
	}

	@Override
	protected boolean isIdle() {

		// When connected to a server other than the first, after more than 1000 ms of no use this
		// tries to go back to index 0.
		if (serverIndex > 0 && lastUsedTime + 1000 < System.currentTimeMillis()) {
			reconnect(false, null);
			return true;
		}

		if (idleTimeout > 0) {
			final long time = System.currentTimeMillis();
			// An idle period longer than idleTimeout returns false, which makes callers reconnect.
			// A zero or negative timeout disables this check.
			if (lastActivityTime + idleTimeout < time) return false; // better reconnect now...
			lastActivityTime = time;
		}

		return super.isIdle();
	}

	// ========================================================================
	// Invocation
	// ========================================================================

	public final int processRequest() {

		// A 256-byte reader is created lazily on the first request.
		if (responseReader == null) responseReader = new ByteReader(new byte[256]);

		callCount++;

		try {
			final int code = receiveResponse();
			// Any successful response clears the failed flag.
			failed = false;
			return code;
		}
		catch (final IOException e) {
			return reconnect(true, e);
		}
		catch (final OutOfMemoryError e) {
			// An OutOfMemoryError while reading a response is handled like an I/O error: reconnect
			// and try to read again.
			return reconnect(true, e);
		}
		finally {
			// The request buffer is always cleared, even when the read fails.
			requestWriter.reset();
		}
	}

	int reconnect(final boolean needToRepeat, final Throwable ex) {

		// Makes two attempts. With one server both go to index 0; with two or more, the first goes
		// to index 0 and the second to index 1. Attempts are 200 ms apart.
		for (int i = 0; i < 2; i++) {
			serverIndex = i % servers.length;
			try {
				if (!openConnection()) continue;
				if (!isIdle()) throw Messages.CONNECTION_LOST.create();
				// When needToRepeat is true, the pending response is read again on the new
				// connection.
				if (!needToRepeat) return 0;
				try {
					return receiveResponse();
				}
				catch (final IOException e) {
					throw Messages.CONNECTION_LOST.create(e);
				}
			}
			catch (final UserException e2) {
				SystemInfo.sleep(200);
			}
		}
		throw Messages.CONNECTION_LOST.create(ex);
	}

	public final int receiveResponse() throws IOException {
		final int code = readResponseCode();
		// A negative response code means the server sent back a serialized exception.
		if (code < 0) throwServerError(code);
		return code;
	}

	@Override
	protected int verifyResponse(final byte[] mh) {
		final byte[] rd = requestWriter.getBuffer();
		// Bytes 6 and 7 of the response header must match the request buffer; otherwise the
		// response belongs to another request.
		if (mh[6] != rd[6] || mh[7] != rd[7]) {
			throw new InternalException("Request: " + ByteReader.getInt(rd, 6) + ", Response: " + ByteReader.getInt(mh, 6));
		}
		return ByteReader.getInt(mh, 4);
	}

	public static long getCallCount() {
		return callCount;
	}

	public final void throwServerError(final int code) {
		Throwable ex;
		try {
			ex = (Throwable) responseReader.readObject();
		}
		catch (final ClassLoadException e) { throw new InternalException(e); }
		catch (final UserException e) { throw new InternalException(e); }
		getLogger().getLogger("client").error(ex);
		// Runtime exceptions from the server are rethrown as they are. Any other throwable is
		// wrapped.
		if (ex instanceof RuntimeException) throw ((RuntimeException) ex);
		throw new InternalException("Unexpected Server Error", ex);
	}
}
