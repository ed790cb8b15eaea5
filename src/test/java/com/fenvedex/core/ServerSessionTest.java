/*
 * Starts a DatabaseServer on a daemon thread over a configuration written to the temporary folder
 * and talks to it through Client, which opens a socket, sends the magic bytes and a mode byte,
 * then builds each request with beginMessage, writes its fields through writer and sends it with
 * call. A reply code of 0 means success and -1 failure, after which readException reads the error
 * that came with it. Short control codes go over separate sockets through control, and stop shuts
 * the server down after each test.
 */
package com.fenvedex.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The server side of the wire protocol: DatabaseServer's handshake and control codes, the login
 * of ConnectionHandler, StoreHandler's database session and FileHandler's files with permissions
 * and quotas, spoken by a bare NetworkSession client.
 */
class ServerSessionTest {

	@TempDir
	Path dir;

	DatabaseServer server;
	Thread thread;

	/** A client end that sends the requests of a test by hand. */
	static final class Client extends NetworkSession {

		Client(Config config, int port, int mode) throws IOException {
			super(config);
			socket = new Socket("127.0.0.1", port);
			// Reads give up after 2 s; the timeout only applies while blocked in a read, so pauses
			// between calls do not trip it.
			socket.setSoTimeout(2000);
			input = new BufferedInputStream(socket.getInputStream());
			output = new BufferedOutputStream(socket.getOutputStream());
			output.write(ProtocolConstants.MAGIC);
			// The tests send 1 for a database session and 2 for a file session.
			output.write(mode);
			startSession();
		}

		/** Sends the request begun and returns the code of the reply. */
		int call() throws IOException {
			endMessage();
			return readMessage();
		}

		int login(String user, String password) throws IOException {
			beginMessage(2);
			writer.writeString(user);
			writer.writeString(password);
			return call();
		}
	}

	Config config(int maxConnections) throws IOException {
		String base = dir.toString();
		Path conf = dir.resolve("server.conf");
		// A user inheriting $standard gets a folder of its own under its name with a quota of 3
		// files, and only read on /public.
		Files.write(conf, ("<conf><general>"
			+ "<temp path=\"" + base + File.separator + "tmp\" />"
			+ "<log path=\"" + base + File.separator + "log\" max=\"8mb\" stdout=\"false\" stderr=\"false\" />"
			+ "<log-archive path=\"" + base + File.separator + "archive\" retain=\"90\" />"
			+ "<logger name=\"*\" level=\"warning\" /></general><server>"
			+ "<connection max=\"" + maxConnections + "\" idle=\"0\" />"
			+ "<data path=\"" + base + File.separator + "data\" />"
			+ "<user username=\"$standard\" password=\"\">"
			+ "<dir path=\"/$user/\" permissions=\"read,modify,create,delete\">"
			+ "<quota directories=\"10\" files=\"3\" disk-space=\"1mb\" /></dir>"
			+ "<dir path=\"/public/\" permissions=\"read\" /></user>"
			+ "<user username=\"admin\" password=\"secret\"><dir path=\"/\" permissions=\"read,modify,create,delete\" /></user>"
			+ "<user username=\"bob\" password=\"bob\" base=\"$standard\" />"
			+ "</server></conf>").getBytes(StandardCharsets.UTF_8));
		return Config.create(conf.toString());
	}

	int start(Config cfg, MetamodelStore store) throws InterruptedException {
		server = new DatabaseServer(cfg, 0, store, true, true);
		thread = new Thread(server);
		thread.setDaemon(true);
		thread.start();
		// Waits up to 5 s, 250 polls of 20 ms, for the socket to exist and the port to be set.
		for (int i = 0; i < 250 && (server.serverSocket == null || server.getPort() == 0); i++) {
			Thread.sleep(20);
		}
		return server.getPort();
	}

	@AfterEach
	void stop() throws InterruptedException {
		if (server != null) {
			server.stop();
			thread.join(5000);
		}
	}

	static int control(int port, int code) throws IOException {
		try (Socket s = new Socket("127.0.0.1", port)) {
			OutputStream o = s.getOutputStream();
			o.write(ProtocolConstants.MAGIC);
			o.write(code);
			o.flush();
			// The first byte of the reply, or -1 if the server closes without one.
			return s.getInputStream().read();
		}
	}

	@Test
	void databaseSession() throws Exception {
		Config cfg = config(0);
		int port = start(cfg, null);
		Client c = new Client(cfg, port, 1);

		c.beginMessage(4);
		c.writer.writeString("/db/test.db");
		c.writer.writeBoolean(false);
		c.writer.writeBoolean(false);
		assertEquals(-1, c.call());
		assertTrue(Messages.LOGIN_FAILED.matches(c.readException()), "no open before the login");

		assertEquals(-1, c.login("admin", "wrong"));
		// The reply names the request it answers, 2 for the login.
		assertEquals(2, c.getAnsweredCode());
		assertTrue(Messages.LOGIN_FAILED.matches(c.readException()));
		assertEquals(0, c.login("admin", "secret"));

		try (Socket s = new Socket("127.0.0.1", port)) {
			OutputStream o = s.getOutputStream();
			o.write(ProtocolConstants.MAGIC);
			o.write(16);
			o.flush();
			DataInputStream in = new DataInputStream(s.getInputStream());
			assertEquals(1, in.read());
			// Answered on its own socket, the reply carries 1 and then a UTF string naming the
			// logged-in user and where from.
			assertTrue(in.readUTF().contains("by admin from"));
		}

		c.beginMessage(4);
		c.writer.writeString("/db/test.db");
		c.writer.writeBoolean(false);
		c.writer.writeBoolean(false);
		assertEquals(0, c.call());
		// The first string of the reply is read past unchecked; the flag after it reports the
		// database writable, and the file now exists under the data folder.
		c.reader.readString();
		assertTrue(c.reader.readBoolean(), "writable");
		assertTrue(dir.resolve("data/db/test.db").toFile().exists());

		c.beginMessage(30); // lockObject of an absent root name
		c.writer.writePackedLong(1);
		c.writer.writeString("root");
		c.writer.writePackedLong(0);
		c.writer.writeBoolean(false);
		assertEquals(0, c.call());
		assertTrue(c.reader.readBoolean());

		c.beginMessage(17); // putValue: the tree definition of tree -1 (in tree 0)
		c.writer.writePackedLong(0);
		new KeyChain(0, false, null).write(c.writer);
		IntegerValue.of(-1).writeTo(c.writer);
		c.writer.writeVarInt(0);
		c.writer.writeInt(0);
		assertEquals(0, c.call());
		assertEquals(1, c.reader.readVarInt(), "entry number 0");
		assertEquals(0, ValueUtil.readValue(c.reader).compareTo(IntegerValue.of(-1)));
		c.reader.skip(c.reader.readVarInt());
		assertEquals(0, c.reader.readVarInt(), "one entry");

		c.beginMessage(99);
		assertEquals(-1, c.call(), "an unknown request is an error");
		c.readException();

		c.beginMessage(3);
		assertEquals(0, c.call());
		assertEquals(3, c.getAnsweredCode());
		// After the request answered as 3 the server closes the connection, so the stream ends.
		assertEquals(-1, c.input.read(), "closed after goodbye");

		// Control code 12 is answered with 0 and stops the server: its thread ends and the state
		// becomes 3.
		assertEquals(0, control(port, 12));
		thread.join(5000);
		assertFalse(thread.isAlive());
		assertEquals(3, server.getState());
	}

	@Test
	void exceptionsCrossTheWire() throws Exception {
		NetworkSession session = new NetworkSession(config(0)) {
		};
		ValueArray failure = new ValueArray(IntegerValue.of(3), LongValue.of(7L));
		// Two exceptions are written into one message, then the reader is set past the header of
		// those bytes so they are read back in order.
		session.beginMessage(-1, 26);
		session.writeException(Messages.TREE_UPDATE_FAILURES.create().setDetails(new ValueArray[] { failure }));
		session.writeException(new IllegalStateException("state"));
		byte[] message = session.getWriter().toByteArray();
		session.getReader().setBytes(message, ProtocolConstants.HEADER_SIZE, message.length);

		RuntimeException e = session.readException();
		assertTrue(Messages.TREE_UPDATE_FAILURES.matches(e));
		// A user exception keeps its details typed as ValueArray[] and its message; a plain
		// exception keeps its class and text.
		Object[] details = ((UserException) e).getDetails();
		assertTrue(details instanceof ValueArray[]);
		assertEquals(0, failure.compareTo(details[0]));
		assertEquals(Messages.TREE_UPDATE_FAILURES.create().setDetails(new ValueArray[] { failure }).getMessage(), e.getMessage());
		e = session.readException();
		assertTrue(e instanceof IllegalStateException);
		assertEquals("state", e.getMessage());
	}

	@Test
	void filesWithPermissionsAndQuotas() throws Exception {
		Config cfg = config(0);
		File data = dir.resolve("data").toFile();
		new File(data, "bob").mkdirs();
		Files.write(new File(data, "bob/a.txt").toPath(), "hello".getBytes(StandardCharsets.UTF_8));
		int port = start(cfg, null);
		Client f = new Client(cfg, port, 2);
		assertEquals(0, f.login("bob", "bob"));

		f.beginMessage(41);
		f.writer.writeString("/bob");
		assertEquals(0, f.call());
		assertArrayEquals(new String[] { "/bob/a.txt" }, f.reader.readStrings());
		// The listing reply gives the file and then 5, the byte length of hello.
		assertEquals(5L, f.reader.readLong());

		f.beginMessage(41);
		f.writer.writeString("/db");
		assertEquals(-1, f.call());
		assertTrue(Messages.ACCESS_DENIED.matches(f.readException()));

		// The quota is 3 files: a.txt plus its copies in x and y make three, so a copy into z
		// below is the fourth and is refused.
		for (String target : new String[] { "/bob/x", "/bob/y" }) {
			f.beginMessage(44);
			f.writer.writeStrings(new String[] { "/bob/a.txt" });
			f.writer.writeString(target);
			assertEquals(0, f.call());
		}
		Thread.sleep(2500); // an idle session outlives the read timeout
		f.beginMessage(44);
		f.writer.writeStrings(new String[] { "/bob/a.txt" });
		f.writer.writeString("/bob/z");
		assertEquals(-1, f.call());
		assertTrue(Messages.QUOTA_EXCEEDED.matches(f.readException()), "a fourth file");

		f.beginMessage(47);
		f.writer.writeString("/bob/x/a.txt");
		f.writer.writeString("b.txt");
		assertEquals(0, f.call());
		assertTrue(new File(data, "bob/x/b.txt").exists());

		// Removing the x folder takes its file out of the count, leaving a.txt and y's copy: two
		// files.
		f.beginMessage(46);
		f.writer.writeStrings(new String[] { "/bob/x" });
		assertEquals(0, f.call());
		assertFalse(new File(data, "bob/x").exists());

		f.beginMessage(44); // overwrites y/a.txt: still two files
		f.writer.writeStrings(new String[] { "/bob/a.txt" });
		f.writer.writeString("/bob/y");
		assertEquals(0, f.call());
		f.beginMessage(44);
		f.writer.writeStrings(new String[] { "/bob/a.txt" });
		f.writer.writeString("/bob/z");
		assertEquals(0, f.call(), "the deleted file freed its quota");

		f.beginMessage(45);
		f.writer.writeStrings(new String[] { "/bob/z" });
		f.writer.writeString("/public");
		assertEquals(-1, f.call());
		assertTrue(Messages.ACCESS_DENIED.matches(f.readException()), "public is read only");
	}

	@Test
	void embeddedServer() throws Exception {
		Config cfg = config(2);
		MetamodelStore store = new MetamodelStore(cfg, dir.resolve("emb.db").toString(), 4);
		store.load(false);
		try {
			int port = start(cfg, store);
			Client c = new Client(cfg, port, 1);
			// $code has no entry in the configuration; its password comes from the server's user
			// handler.
			assertEquals(0, c.login("$code", server.getUserHandler().getPassword()));
			c.beginMessage(4);
			c.writer.writeString("/");
			c.writer.writeBoolean(false);
			c.writer.writeBoolean(false);
			assertEquals(0, c.call());

			// The backup tool sends the file to the client folder of the "< file>" parameter.
			File target = dir.resolve("copy").toFile();
			target.mkdirs();
			c.beginMessage(34);
			c.writer.writeString("db");
			c.writer.writeString("backup");
			c.writer.writeInt(1);
			c.writer.writeString("target");
			c.writer.writeString("< file>");
			c.endMessage();
			int code;
			// Replies 2 and 6 keep the exchange going; each 6 carries a target name, a file name
			// and a chunk that is appended to that file, so a file sent in several chunks is
			// rebuilt whole, and the loop ends on the final code, which must be 0.
			while ((code = c.readMessage()) == 2 || code == 6) {
				if (code == 6) {
					assertEquals("target", c.reader.readString());
					String name = c.reader.readString();
					try (FileOutputStream out = new FileOutputStream(new File(target, name), true)) {
						out.write(c.reader.readBytes());
					}
				}
			}
			assertEquals(0, code);
			MetamodelStore copy = new MetamodelStore(cfg, new File(target, "emb.db").getPath(), 3);
			assertEquals(store.getTransactionId(), copy.getTransactionId());
			copy.close();

			// No file mode, no stop and restart for an embedded server; it goes on serving.
			Client f = new Client(cfg, port, 2);
			// A file session is refused by the embedded server; the refusal may show as an
			// IOException from the closed socket, which is ignored.
			try {
				f.login("admin", "secret");
			} catch (IOException e) {
				// refused: closed
			}
			// Control code 11 is answered with 1 here, and the database client c is still served
			// afterwards.
			assertEquals(1, control(port, 11));
			c.beginMessage(5);
			c.writer.writeInt(0);
			assertEquals(0, c.call());

			Client d = new Client(cfg, port, 1);
			assertEquals(0, d.login("admin", "secret"));
			Client e = new Client(cfg, port, 1);
			// With c and d connected the limit of two is reached, so this third login fails.
			assertEquals(-1, e.login("admin", "secret"));
			assertTrue(Messages.TOO_MANY_CONNECTIONS.matches(e.readException()));
		} finally {
			stop();
			// Cleared so the AfterEach stop does not stop the server again; the store is closed
			// only after the server is down.
			server = null;
			store.close();
		}
	}
}
