/*
 * Runs servers in the same process: config writes a configuration for a role, start runs a
 * DatabaseServer on its own daemon thread and records it so stop can shut it down, and commit
 * pushes generated change sets into tree 7 of a store. content reads that tree back as key=data
 * strings, which is how master, replica and restored copy are compared, and awaitTransaction waits
 * for a replica to reach the master's transaction id. All commits share one SessionId.
 */
package com.fenvedex.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Replication and the journal: a master server whose database keeps a journal, and a replica
 * server configured with a replication of it, which copies the master's commits (catch-up from
 * the journal, then the live feed, and catch-up again after a restart); a point-in-time restore
 * from the journal.
 */
class ReplicationTest {

	static final int TREE = 7;

	@TempDir
	Path dir;

	/** The database file of the test (a unique name: the replica goes to the home folder). */
	final String name = "r" + System.nanoTime() + ".db";

	/**
	 * Every server started, so stop can shut them all down even when a test fails midway.
	 */
	final List<DatabaseServer> servers = new ArrayList<>();
	final SessionId session = new SessionId();
	String replicaFile;

	@AfterEach
	void stop() throws InterruptedException {
		// Stops every server before waiting on any, then gives each up to 5 s (100 × 50 ms) to
		// reach state 3 and each replicator thread 10 s to end.
		for (DatabaseServer server : servers) {
			server.stop();
		}
		for (DatabaseServer server : servers) {
			for (int i = 0; i < 100 && server.getState() != 3; i++) {
				Thread.sleep(50);
			}
			if (server.replicators != null) {
				for (RPR rpr : server.replicators) {
					rpr.thread.join(10000);
				}
			}
		}
		if (replicaFile != null) {
			new File(replicaFile).delete();
		}
	}

	Config config(String role, String server, String database) throws IOException {
		String base = dir.toString() + File.separator;
		Path conf = dir.resolve(role + ".conf");
		Files.createDirectories(dir.resolve(role));
		// The database part goes between the general and server elements and the server part
		// inside server, so one template serves the master, which gets a journal, and the replica,
		// which gets a replication element; each role has its own data folder and log.
		Files.write(conf, ("<conf><general>"
			+ "<temp path=\"" + base + "tmp\" />"
			+ "<log path=\"" + base + "log-" + role + "\" max=\"8mb\" stdout=\"false\" stderr=\"false\" />"
			+ "<log-archive path=\"" + base + "archive\" retain=\"90\" />"
			+ "<logger name=\"*\" level=\"warning\" /></general>" + database + "<server>"
			+ "<connection max=\"0\" idle=\"0\" /><data path=\"" + base + role + "\" />" + server
			+ "<user username=\"admin\" password=\"secret\"><dir path=\"/\" permissions=\"read,modify,create,delete\" /></user>"
			+ "</server></conf>").getBytes(StandardCharsets.UTF_8));
		return Config.create(conf.toString());
	}

	DatabaseServer start(Config config, int port) throws InterruptedException {
		DatabaseServer server = new DatabaseServer(config, port, null, true, true);
		Thread thread = new Thread(server);
		thread.setDaemon(true);
		thread.start();
		// until the server listens and has made its replicators
		for (int i = 0; i < 100 && (server.getPort() == 0 || server.replicators == null
				|| (server.replicators.length > 0 && server.replicators[server.replicators.length - 1] == null)); i++) {
			Thread.sleep(50);
		}
		// Reached once the port is set, the replicator array exists and its last slot is filled,
		// or after 100 polls of 50 ms; a server with no replications passes as soon as the empty
		// array exists.
		servers.add(server);
		return server;
	}

	static ChangeSet changes(int code, int from, int to) {
		Value[] values = new Value[to - from];
		for (int k = from; k < to; k++) {
			// Code 4 carries no data; the tests use it on keys already present and the entry
			// counts drop by that many, for example 40 to 35 after keys 0 to 4.
			values[k - from] = new ChangeRecord(code, LongValue.of(k), 0L,
					(code == 4) ? null : ("value " + k).getBytes(StandardCharsets.UTF_8));
		}
		ValueList list = new ValueList(values, values.length);
		list.setTypeId(TREE);
		return new ChangeSet(new ValueList[] { list });
	}

	void commit(StorageEngine engine, int code, int from, int to) {
		ChangeSet cs = changes(code, from, to);
		engine.updateSegment(session, cs, -1L);
		cs.close();
	}

	/** The entries of the tree, key and data. */
	static List<String> content(StorageEngine engine) {
		StorageTest.Collector all = new StorageTest.Collector(0);
		engine.putValueAt(new KeyChain(TREE, false, null), null, false, Integer.MAX_VALUE, all);
		List<String> entries = new ArrayList<>();
		for (int i = 0; i < all.keys.size(); i++) {
			entries.add(all.keys.get(i) + "=" + new String(all.data.get(i), StandardCharsets.UTF_8));
		}
		return entries;
	}

	static long transactionOf(StorageEngine engine) {
		return engine.getMetadata().getTransactionId();
	}

	static void awaitTransaction(StorageEngine replica, long transactionId) throws InterruptedException {
		// Polls for up to 10 s (200 × 50 ms), then asserts equality, so a replica that never
		// arrives and one that goes past the master both fail.
		for (int i = 0; i < 200 && transactionOf(replica) < transactionId; i++) {
			Thread.sleep(50);
		}
		assertEquals(transactionId, transactionOf(replica));
	}

	@Test
	void replicaCopiesTheCommitsOfTheMaster() throws Exception {
		Config masterConfig = config("master", "", "<database><journal enabled=\"true\" /></database>");
		DatabaseServer master = start(masterConfig, 0);
		String path = new ServerConfig(masterConfig, 0).getFilePath("/" + name).getPath();
		StorageEngine m = master.getDatabase(path).openSession("admin", null, true, false);
		m.commitCatalog(null, false, new BTreeDefinition[] {
				new BTreeDefinition(TREE, "values", 1, true, true, true) }, null, null, 0L, false);
		commit(m, 1, 0, 10);
		long segment = m.allocate(session, changes(1, 10, 20), -1L);
		ChangeSet last = changes(1, 20, 25);
		m.updateSegment(session, last, segment); // a flushed set and the last one: one transaction
		last.close();
		assertEquals(25, content(m).size());
		File journal = journalOf(new File(path));
		assertTrue(new File(journal, "active").exists());

		// The replica catches up from the journal:
		Config replicaConfig = config("replica", "<replication url=\"x://127.0.0.1:" + master.getPort() + "/"
				+ name + ";user=admin;password=secret\" />", "");
		DatabaseServer replicaServer = start(replicaConfig, 0);
		RPR rpr = replicaServer.replicators[0];
		assertNull(rpr.getStartError());
		StorageEngine r = rpr.getStore();
		replicaFile = r.getMetadata().getStorageName();
		awaitTransaction(r, transactionOf(m));
		assertEquals(content(m), content(r));
		assertTrue(rpr.isRunning());
		// The replica's store is also registered with its server under the replication's name.
		assertEquals(r, replicaServer.getStorage(rpr.getName().toString()));

		// then gets the commits as they come:
		commit(m, 1, 25, 40);
		commit(m, 4, 0, 5);
		awaitTransaction(r, transactionOf(m));
		assertEquals(content(m), content(r));
		// 25 entries plus 15 added, then keys 0 to 4 removed: 35.
		assertEquals(35, content(r).size());
		// A client of the replica server reads the copy by the master's path, read only:
		StorageEngine c = new ClientStorage(replicaConfig, new ConnectionInfo[] { new ConnectionInfo("x://127.0.0.1:"
				+ replicaServer.getPort() + "/" + name + ";user=admin;password=secret") }, 1).openSession(null, null, true, true);
		assertEquals(content(m), content(c));
		assertTrue(c.isReadOnly());

		// and, stopped, catches up again on restart:
		replicaServer.stop();
		// Joined before committing more, so keys 100 to 109 arrive while no replicator runs and
		// must come from the catch-up on restart.
		rpr.thread.join(10000);
		assertFalse(rpr.thread.isAlive());
		commit(m, 1, 100, 110);
		DatabaseServer replicaServer2 = start(replicaConfig, 0);
		StorageEngine r2 = replicaServer2.replicators[0].getStore();
		assertNotNull(r2);
		awaitTransaction(r2, transactionOf(m));
		assertEquals(content(m), content(r2));
		// 35 plus the 10 keys committed while the replica was down: 45.
		assertEquals(45, content(r2).size());
	}

	@Test
	void theJournalRestoresAnEarlierTransaction() throws Exception {
		Config config = config("master", "", "<database><journal enabled=\"true\" /></database>");
		EmbeddedStorage storage = EmbeddedStorage.create(config, StoreMode.DEFAULT,
				dir.resolve(name).toString(), null);
		StorageEngine m = storage.openSession(null, null, true, true);
		m.commitCatalog(null, false, new BTreeDefinition[] {
				new BTreeDefinition(TREE, "values", 1, true, true, true) }, null, null, 0L, false);
		commit(m, 1, 0, 10);
		long target = transactionOf(m);
		List<String> then = content(m);
		commit(m, 4, 0, 5);
		// Shutting down closes the journal segment, which the missing active marker shows.
		storage.shutdown();
		File journalDir = journalOf(dir.resolve(name).toFile());
		assertFalse(new File(journalDir, "active").exists());

		// The file is opened again: a new journal segment follows on from the first one.
		storage = EmbeddedStorage.create(config, StoreMode.DEFAULT, dir.resolve(name).toString(), null);
		m = storage.openSession(null, null, true, true);
		commit(m, 1, 50, 60);
		storage.shutdown();
		// The journal folder is named after the database file plus an extension; stripping the
		// file name leaves that extension, which each segment file ends with.
		String suffix = journalDir.getName().substring(name.length()); // the journal's extension
		String[] segments = journalDir.list((d, n) -> n.endsWith(suffix));
		assertEquals(2, segments.length, Arrays.toString(segments));

		RPM journal = new RPM(new FilePath(dir.resolve(name).toString()), config, StoreMode.DEFAULT);
		// restoreTo builds a copy at the transaction recorded after the first data commit; the
		// copy must carry that id and the content read at that point, without the removals and
		// keys 50 to 59 that came later.
		FilePath restored = journal.restoreTo(target);
		assertNotNull(restored);
		MetamodelStore copy = MetamodelStore.open(config, StoreMode.DEFAULT, restored.getPath(), 3);
		try {
			copy.load(false);
			assertEquals(target, copy.getTransactionId());
			assertEquals(then, content(copy));
		} finally {
			copy.close();
		}

		journal = new RPM(new FilePath(dir.resolve(name).toString()), config, StoreMode.DEFAULT);
		assertTrue(journal.seekRange(target - 1, target + 2), "a range over both segments");
		int records = 0;
		// readNext returns false after the last record in range; three are counted across the two
		// segments.
		while (journal.readNext()) {
			records++;
		}
		journal.close();
		assertEquals(3, records);
	}

	/** The journal folder the store keeps beside a database file: the file name with the journal's extension. */
	static File journalOf(File db) {
		// Exactly one folder beside the file must start with its name and a dot, or the assertion
		// fails.
		File[] found = db.getParentFile().listFiles((d, n) -> n.startsWith(db.getName() + ".") && new File(d, n).isDirectory());
		assertEquals(1, found.length);
		return found[0];
	}
}
