package com.fenvedex.core;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StreamCorruptedException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.IdentityHashMap;

/**
 * One end of a connection between a client and the server: the common base of the client's
 * ServerConnection and the server's ConnectionHandler. Both ends exchange messages of one form
 * (see ProtocolConstants): a 12-byte header (MAGIC, a short code, a short with the request code
 * that a reply answers, an int body length) and the body. A request has its request code and 0;
 * a reply has its status (0 done, -1 an error follows, other values as the request defines) and
 * the code of the request it answers; a message that answers no request (a task's progress, a
 * replication record) has 0 there.
 * <p>
 * The writer holds the outgoing message (MAGIC stays at its start); the reader holds the last
 * incoming message whole, header included, positioned at its body.
 */
public abstract class NetworkSession {

	protected Config config;

	protected Socket socket;

	protected InputStream input;

	protected OutputStream output;

	/** The outgoing message. */
	protected final RQW writer = new RQW();

	/** The last incoming message, from its header to its end (the limit). */
	protected final ByteReader reader = new ByteReader();

	/** The bytes of the last incoming message. */
	byte[] inBuffer = new byte[256];

	/** When a message was last sent or received (milliseconds). */
	protected volatile long lastActivityTime;

	protected NetworkSession(Config config) {
		this.config = config;
	}

	public RQW getWriter() {
		return writer;
	}

	public ByteReader getReader() {
		return reader;
	}

	/**
	 * Returns the socket while it is open, or null once the connection is closed.
	 */
	public Socket getConnection() {
		// The socket is read once, so a concurrent close or replacement cannot split the null test
		// from the isClosed test.
		Socket s = socket;
		return (s != null && !s.isClosed()) ? s : null;
	}

	public LogChannel getLogger(String name) {
		return config.getLogger(name);
	}

	/**
	 * Records activity now (see lastActivityTime).
	 */
	public void touch() {
		lastActivityTime = SystemInfo.currentMillis();
	}

	/**
	 * Prepares a new socket for the first message: no part of a message built for an earlier
	 * socket is sent on it.
	 */
	protected void startSession() {
		synchronized (this) {
			// A message left half built for an earlier socket is dropped; the body restarts right
			// after MAGIC.
			writer.setPosition(MAGIC_SIZE);
		}
		touch();
	}

	/**
	 * True when the connection is open for the next message.
	 */
	protected boolean isIdle() {
		return getConnection() != null;
	}

	/**
	 * Throws CONNECTION_LOST when the connection cannot take the next message.
	 */
	public void checkConnection() {
		if (!isIdle()) {
			throw Messages.CONNECTION_LOST.create();
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Outgoing messages
	// ---------------------------------------------------------------------------------------------

	/**
	 * Starts a request (or a record) with the code; its body is then written to the writer.
	 */
	public void beginMessage(int code) {
		beginMessage(code, 0);
	}

	/**
	 * Starts a message with the code (a reply: its status) that answers the request code
	 * (0: none); the body is then written to the writer and endMessage sends it.
	 */
	public synchronized void beginMessage(int code, int answered) {
		writer.beginMessage(code);
		byte[] buf = writer.getBuffer();
		// The answered code goes in bytes 6-7, low byte first, keeping only its low 16 bits. For
		// example, 0x0102 gives buf[6] = 0x02 and buf[7] = 0x01.
		buf[6] = (byte) answered;
		buf[7] = (byte) (answered >> 8);
	}

	/**
	 * Sends the message in the writer, if there is one: sets its length and writes it to the
	 * socket. A message that the writer holds whole (a record written at position 0) is sent as
	 * it is. A failure to write is CONNECTION_LOST.
	 */
	public synchronized void endMessage() {
		int length = writer.getLength();
		// Only MAGIC is present: no message was begun, or it was already sent. A second endMessage
		// therefore sends nothing.
		if (length <= MAGIC_SIZE) {
			return; // nothing pending
		}
		// The writer is reset before writing, so a message whose write fails is not sent again by
		// a later endMessage.
		writer.setPosition(MAGIC_SIZE);
		byte[] buf = writer.getBuffer();
		// The length field counts the body only. For example, a 20-byte message gets 8 (20 minus
		// the 12-byte header).
		ByteWriter.putInt(buf, 8, length - ProtocolConstants.HEADER_SIZE);
		OutputStream out = output;
		if (out == null) {
			throw Messages.CONNECTION_LOST.create(); // never connected
		}
		try {
			out.write(buf, 0, length);
			out.flush();
		} catch (IOException e) {
			throw Messages.CONNECTION_LOST.create(e);
		}
		touch();
	}

	/**
	 * Sends a message with no body.
	 */
	public synchronized void sendMessage(int code, int answered) {
		// Holding the lock across both calls keeps another thread's message from being built or
		// sent between them.
		beginMessage(code, answered);
		endMessage();
	}

	/**
	 * Writes an exception to the body of the message: the name of its message in Messages (""
	 * when it is not made from one), its class name, its message text, and the details of a
	 * UserException when they are values (the component class name of the array, an int count
	 * and the values; else a null string). readException makes it again on the other side.
	 */
	public void writeException(Throwable t) {
		String name = "";
		if (t instanceof UserException) {
			// A UserException whose MSG is not a public static field of Messages goes out with the
			// name "".
			String found = messageNames().get(((UserException) t).msg);
			if (found != null) {
				name = found;
			}
		}
		writer.writeString(name);
		writer.writeString(t.getClass().getName());
		writer.writeString(t.getMessage());
		// The details of a UserException when they are values (the failures of a commit):
		Object[] details = (t instanceof UserException) ? ((UserException) t).getDetails() : null;
		boolean values = details != null;
		// values stays true only if every detail is a Value. An empty array counts, and is sent as
		// its type and a count of 0.
		for (int i = 0; values && i < details.length; i++) {
			values = details[i] instanceof Value;
		}
		if (values) {
			// The component type lets readException rebuild an array of the same type.
			writer.writeString(details.getClass().getComponentType().getName());
			writer.writeInt(details.length);
			for (Object detail : details) {
				((Value) detail).writeTo(writer);
			}
		} else {
			// A null string marks that no details follow; readException tests for it.
			writer.writeString(null);
		}
	}

	/**
	 * Reads an exception written by writeException: a UserException of the same message (so
	 * that MSG.matches holds), an instance of the same RuntimeException class with the same text
	 * when it has a String constructor, or else an InternalException with the class name and text.
	 */
	public RuntimeException readException() {
		// The reads must keep the order of writeException: name, class name, text, then details.
		String name = reader.readString();
		String className = reader.readString();
		String text = reader.readString();
		Object[] details = null;
		String detailType = reader.readString();
		if (detailType != null) {
			int n = reader.readInt();
			Class<?> type = Value.class;
			try {
				// If the class is unknown on this side, the array stays a Value[].
				type = Class.forName(detailType);
			} catch (ClassNotFoundException e) {
				// a value class of the other side only
			}
			details = (Object[]) java.lang.reflect.Array.newInstance(type, n);
			for (int i = 0; i < n; i++) {
				details[i] = ValueUtil.readValue(reader);
			}
		}
		if (name != null && name.length() > 0) {
			for (java.util.Map.Entry<MSG, String> e : messageNames().entrySet()) {
				if (e.getValue().equals(name)) {
					UserException ue = e.getKey().create();
					ue.text = (text != null) ? text : "";
					// The details are not formatted into the text again, because the text arrived
					// complete.
					ue.details = details; // the text has them already
					return ue;
				}
			}
		}
		try {
			Class<?> c = Class.forName(className);
			// A plain UserException without a catalogue name ends as an InternalException rather
			// than a new UserException.
			if (RuntimeException.class.isAssignableFrom(c) && c != UserException.class) {
				return (RuntimeException) c.getConstructor(String.class).newInstance(text);
			}
		} catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
			// not a class of this side, or no (String) constructor
		}
		return new InternalException(className + ": " + text);
	}

	static IdentityHashMap<MSG, String> msgNames;

	/**
	 * The names of the messages of the Messages catalogue, by message.
	 */
	static synchronized IdentityHashMap<MSG, String> messageNames() {
		// The map is built once, under the class lock. getFields sees only public fields. Keys are
		// compared by identity.
		if (msgNames == null) {
			IdentityHashMap<MSG, String> names = new IdentityHashMap<>(256);
			for (Field f : Messages.class.getFields()) {
				if (Modifier.isStatic(f.getModifiers()) && f.getType() == MSG.class) {
					try {
						names.put((MSG) f.get(null), f.getName());
					} catch (IllegalAccessException e) {
						throw new InternalException(e);
					}
				}
			}
			msgNames = names;
		}
		return msgNames;
	}

	// ---------------------------------------------------------------------------------------------
	// Incoming messages
	// ---------------------------------------------------------------------------------------------

	/**
	 * Reads the next message whole into the reader (positioned at its body, limited at its end)
	 * and returns what verifyMessage makes of its header: by default its code (a request code,
	 * or a reply's status). Waits as long as the peer takes: a read timeout of the socket only
	 * bounds one wait. A header without MAGIC is a StreamCorruptedException, the end of the stream
	 * an EOFException.
	 */
	public int readMessage() throws IOException {
		readFully(inBuffer, 0, ProtocolConstants.HEADER_SIZE);
		// The length is read before the header check, but a bad header replaces it with -1, so
		// both failures take one path.
		int length = ByteReader.getInt(inBuffer, 8);
		try {
			ProtocolConstants.checkHeader(inBuffer, 0);
		} catch (UserException e) {
			length = -1;
		}
		if (length < 0) { // the stream is out of step: the connection cannot go on
			throw new StreamCorruptedException(Messages.CORRUPTED_MESSAGE.message());
		}
		int total = ProtocolConstants.HEADER_SIZE + length;
		if (inBuffer.length < total) {
			// The buffer at least doubles and never shrinks. For example, a 300-byte message into
			// 256 bytes grows it to 512.
			inBuffer = Arrays.copyOf(inBuffer, Math.max(total, 2 * inBuffer.length));
		}
		// A body length of 0 reads nothing.
		readFully(inBuffer, ProtocolConstants.HEADER_SIZE, length);
		// The header stays in inBuffer at 0-11, which is why getAnsweredCode can still read bytes
		// 6-7. The reader starts at the body (12) and stops at total.
		reader.setBytes(inBuffer, ProtocolConstants.HEADER_SIZE, total);
		touch();
		return verifyMessage(inBuffer);
	}

	/**
	 * Returns the code of a message header just read (bytes 4-5); the client checks here that a
	 * reply answers its request.
	 */
	protected int verifyMessage(byte[] header) {
		return ByteReader.getShort(header, 4);
	}

	/**
	 * Returns the request code that the last incoming message answers (0: none).
	 */
	public int getAnsweredCode() {
		return ByteReader.getShort(reader.getBuffer(), 6);
	}

	void readFully(byte[] bytes, int offset, int length) throws IOException {
		InputStream in = input;
		if (in == null) {
			throw new EOFException("Not connected");
		}
		while (length > 0) {
			int n;
			try {
				n = in.read(bytes, offset, length);
			} catch (SocketTimeoutException e) {
				// The read is retried without limit: only a close or the end of the stream ends
				// the wait.
				continue; // the peer is still there; keep waiting
			}
			// An end of stream in the middle of a message is an EOFException too.
			if (n < 0) {
				throw new EOFException();
			}
			offset += n;
			length -= n;
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Closing
	// ---------------------------------------------------------------------------------------------

	/**
	 * Closes the socket (quietly); a thread that waits for a message then gets an IOException.
	 */
	public void closeConnection() {
		Socket s = socket;
		if (s != null) {
			try {
				// Closing from another thread wakes a reader blocked in readFully with an
				// IOException.
				s.close();
			} catch (IOException e) {
				// closed anyway
			}
		}
	}

	/**
	 * Ends the connection. The client's ServerConnection says goodbye first.
	 */
	public void disconnect() {
		closeConnection();
	}

	@Override
	public String toString() {
		Socket s = socket;
		// An unconnected socket has no address.
		if (s == null || s.getInetAddress() == null) {
			return " (not connected)";
		}
		return " from " + s.getInetAddress().getHostAddress() + ":" + s.getPort()
				+ ", idle " + (SystemInfo.currentMillis() - lastActivityTime) + " ms";
	}

	/** Where the body of the writer's message could start: MAGIC. */
	static final int MAGIC_SIZE = 4;
}
