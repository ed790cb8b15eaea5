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

	/** The mode of the sessions of this connection (1 database, 2 files); connect sets it. */
	int mode;

	/** Makes the SSL sockets; made on the first SSL connection. */
	SslSupport ssl;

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
		this.mode = mode;
		try {
			final int port = Integer.parseInt(portStr);
			if (info.isSsl()) {
				if (ssl == null) ssl = new SslSupport(config.sslConfig);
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
			// Reads wait in steps of 2000 ms; readMessage keeps waiting after each step, so a slow
			// response is no reason to reconnect (only a lost connection is).
			socket.setSoTimeout(2000);
			input = new BufferedInputStream(socket.getInputStream(), 64*1024);
			output = new BufferedOutputStream(socket.getOutputStream(), 64*1024);
			// The magic bytes and the mode byte go first, before any request, so the server can
			// recognize the protocol and session mode.
			output.write(ProtocolConstants.MAGIC);
			output.write(mode);
			startSession();
			authenticate();
			onConnect();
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
			closeConnection();
			throw Messages.CONNECTION_FAILED.create(e, host, portStr, e.getMessage());
		}
		catch (final RuntimeException e) {
			closeConnection(); // e.g. a refused login
			throw e;
		}
	}

	/**
	 * Called on each new socket after the login, before the pending request (if any) is sent
	 * again: a subclass opens here what its session needs (e.g. the database file).
	 */
	protected void onConnect() {
	}

	/**
	 * Opens a new socket to the server that serverIndex selects, in the mode of the last connect.
	 */
	boolean openConnection() {
		closeConnection();
		connect(mode);
		return true;
	}

	public final void authenticate() {

		// Request code 2 carries the user and password of the current server entry. It must run on
		// every new socket because a session does not outlive its socket.
		beginMessage(2);

		final ConnectionInfo info = servers[serverIndex];
		writer.writeString(info.getUser());
		writer.writeString(info.getPassword());

		endMessage();
		// Read here, not by processRequest: a failed login is no reason to reconnect.
		try {
			receiveResponse();
		}
		catch (final IOException e) {
			throw Messages.CONNECTION_LOST.create(e);
		}
	}

	public void disconnect() {

		// Does nothing if never connected or already closed. The socket is closed even if the
		// goodbye request (code 3) fails.
		if (socket == null || socket.isClosed()) return;
		try {
			sendMessage(3, 0);
			receiveResponse();
		}
		catch (final IOException | UserException e) {
			// the server is gone already
		}
		finally {
			closeConnection();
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

		callCount++;

		// The request just sent (endMessage keeps its bytes in the writer); it is sent again
		// when the connection has to be made again.
		final byte[] rd = writer.getBuffer();
		pendingRequest = java.util.Arrays.copyOf(rd, ProtocolConstants.HEADER_SIZE + ByteReader.getInt(rd, 8));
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
			pendingRequest = null;
		}
	}

	/** The request that processRequest waits for the response of, or null. */
	byte[] pendingRequest;

	int reconnect(final boolean needToRepeat, final Throwable ex) {

		// Makes two attempts. With one server both go to index 0; with two or more, the first goes
		// to index 0 and the second to index 1. Attempts are 200 ms apart.
		final byte[] request = pendingRequest;
		for (int i = 0; i < 2; i++) {
			serverIndex = i % servers.length;
			try {
				if (!openConnection()) continue;
				if (!isIdle()) throw Messages.CONNECTION_LOST.create();
			}
			catch (final UserException e2) {
				SystemInfo.sleep(200);
				continue;
			}
			// When needToRepeat is true, the pending request is sent again on the new connection
			// (the login used the writer) and its response is read; an error that the server
			// answers with is the request's own.
			if (!needToRepeat || request == null) return 0;
			try {
				writer.setPosition(0);
				writer.write(request, 0, request.length);
				endMessage();
				final int code = receiveResponse();
				failed = false;
				return code;
			}
			catch (final IOException e) {
				throw Messages.CONNECTION_LOST.create(e);
			}
		}
		throw Messages.CONNECTION_LOST.create(ex);
	}

	public final int receiveResponse() throws IOException {
		final int code = readMessage();
		// A negative response code means the server sent back a serialized exception.
		if (code < 0) throwServerError(code);
		return code;
	}

	@Override
	protected int verifyMessage(final byte[] mh) {
		final byte[] rd = writer.getBuffer();
		// Bytes 6-7 of the response header hold the request code it answers (bytes 4-5 of the
		// request); otherwise the response belongs to another request. 0 answers no request.
		final short answered = ByteReader.getShort(mh, 6);
		if (answered != 0 && answered != ByteReader.getShort(rd, 4)) {
			throw new InternalException("Request: " + ByteReader.getShort(rd, 4) + ", Response: " + answered);
		}
		return ByteReader.getShort(mh, 4);
	}

	public static long getCallCount() {
		return callCount;
	}

	public final void throwServerError(final int code) {
		final Throwable ex = readException();
		getLogger("client").error(ex);
		// Runtime exceptions from the server are rethrown as they are. Any other throwable is
		// wrapped.
		if (ex instanceof RuntimeException) throw ((RuntimeException) ex);
		throw new InternalException("Unexpected Server Error", ex);
	}
}
