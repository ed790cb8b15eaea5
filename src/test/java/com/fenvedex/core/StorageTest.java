/*
 * Tests MetamodelStore directly against files in a temporary directory: values are committed
 * through applyChanges, and the file is often closed and reopened before it is read. Reads go
 * through putValue and putValueAt and are checked for content, key order, removals, snapshots,
 * chains of trees and page splits. Every change is a ChangeRecord built by changes: code 1 carries
 * the bytes of dataOf, and code 4 carries none, which the removal tests show deletes the key. Each
 * read delivers into a Collector, whose transaction id picks the state it sees. StorageEngineTest
 * reuses these helpers.
 */
package com.fenvedex.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StorageTest {

	/**
	 * The tree id is shared with StorageEngineTest, and KEYS reads that single tree on its own.
	 */
	static final int TREE = 7;
	static final KeyChain KEYS = new KeyChain(TREE, false, null);

	@TempDir
	Path dir;

	@Test
	void committedValuesReadBackAfterReopen() throws Exception {
		String path = dir.resolve("values.db").toString();
		MetamodelStore store = create(path);
		try {
			// several commits, so that later ones update the pages of earlier ones
			for (int from = 0; from < 4000; from += 1000) {
				apply(store, 1, from, from + 1000);
			}
		} finally {
			store.close();
		}
		store = open(path);
		try {
			// Samples every 97th key, 0, 97, ... 3977, so the reads land on many different pages.
			for (int k = 0; k < 4000; k += 97) {
				Collector c = new Collector(0);
				store.putValue(KEYS, LongValue.of(k), c);
				assertEquals(List.of(LongValue.of(k)), c.keys);
				assertArrayEquals(dataOf(k), c.data.get(0));
			}
			Collector none = new Collector(0);
			// Keys run from 0 to 3999, so 4000 was never written and the lookup passes nothing.
			store.putValue(KEYS, LongValue.of(4000), none);
			assertTrue(none.keys.isEmpty());

			Collector range = new Collector(0);
			// Starting at 1234 and capped at 300 entries, the range yields keys 1234 to 1533 in
			// order.
			store.putValueAt(KEYS, LongValue.of(1234), false, 300, range);
			assertEquals(300, range.keys.size());
			for (int i = 0; i < 300; i++) {
				assertEquals(LongValue.of(1234 + i), range.keys.get(i));
				assertArrayEquals(dataOf(1234 + i), range.data.get(i));
			}
			Collector all = new Collector(0);
			// A null start with no practical limit walks the whole tree from its smallest key.
			store.putValueAt(KEYS, null, false, Integer.MAX_VALUE, all);
			assertEquals(4000, all.keys.size());
			for (int i = 0; i < 4000; i++) {
				assertEquals(LongValue.of(i), all.keys.get(i));
			}
		} finally {
			store.close();
		}
	}

	@Test
	void pagesSplitOverSeveralLevels() throws Exception {
		String path = dir.resolve("levels.db").toString();
		// Large enough that the root page ends up at least two levels above the leaves.
		int n = 20000;
		MetamodelStore store = create(path);
		try {
			apply(store, 1, 0, n);
		} finally {
			store.close();
		}
		store = open(path);
		try {
			BTreeDefinition def = (BTreeDefinition) store.getStorageSnapshot().getTrees().get(TREE);
			Snapshot snap = store.getSnapshot(-1L);
			try {
				assertTrue(snap.findPage(def.getRootPage()).getLevel() >= 2);
				// The long stored under the tree id equals the number of keys written.
				assertEquals(n, snap.readLong(TREE));
			} finally {
				store.releaseSnapshot(snap);
			}
			Collector all = new Collector(0);
			store.putValueAt(KEYS, null, false, Integer.MAX_VALUE, all);
			assertEquals(n, all.keys.size());
			for (int i = 0; i < n; i++) {
				assertEquals(LongValue.of(i), all.keys.get(i));
			}
		} finally {
			store.close();
		}
	}

	@Test
	void removedKeysAreGoneAfterReopen() throws Exception {
		String path = dir.resolve("removed.db").toString();
		MetamodelStore store = create(path);
		try {
			apply(store, 1, 0, 3000);
			// Removes keys 1000 to 1999 in a second transaction, leaving 0..999 and 2000..2999.
			apply(store, 4, 1000, 2000);
		} finally {
			store.close();
		}
		store = open(path);
		try {
			Collector gone = new Collector(0);
			store.putValue(KEYS, LongValue.of(1500), gone);
			assertTrue(gone.keys.isEmpty());

			Collector all = new Collector(0);
			store.putValueAt(KEYS, null, false, Integer.MAX_VALUE, all);
			assertEquals(2000, all.keys.size());
			assertEquals(LongValue.of(999), all.keys.get(999));
			// The removed keys leave a gap, so position 1000 now holds key 2000.
			assertEquals(LongValue.of(2000), all.keys.get(1000));
		} finally {
			store.close();
		}
	}

	@Test
	void snapshotDoesNotSeeLaterCommit() throws Exception {
		MetamodelStore store = create(dir.resolve("snapshot.db").toString());
		try {
			apply(store, 1, 0, 2000);
			// Taken after the first commit, so it covers keys 0 to 1999 only.
			Snapshot before = store.getSnapshot(-1L);
			try {
				apply(store, 1, 2000, 4000);
				apply(store, 4, 0, 1000);

				// A collector carrying the snapshot's transaction id reads as of that snapshot and
				// sees neither the later inserts of 2000..3999 nor the removals of 0..999.
				Collector old = new Collector(before.getTransactionId());
				store.putValueAt(KEYS, null, false, Integer.MAX_VALUE, old);
				assertEquals(2000, old.keys.size());
				assertArrayEquals(dataOf(0), old.data.get(0));
				Collector missing = new Collector(before.getTransactionId());
				store.putValue(KEYS, LongValue.of(3000), missing);
				assertTrue(missing.keys.isEmpty());

				Collector now = new Collector(0);
				store.putValueAt(KEYS, null, false, Integer.MAX_VALUE, now);
				// The current view holds 4000 inserted minus 1000 removed, starting at key 1000.
				assertEquals(3000, now.keys.size());
				assertEquals(LongValue.of(1000), now.keys.get(0));
			} finally {
				store.releaseSnapshot(before);
			}
			// Once released, the snapshot can no longer be fetched by its id.
			assertNull(store.getSnapshot(before.getTransactionId()));
		} finally {
			store.close();
		}
	}

	@Test
	void chainOfTreesReadsInKeyOrder() throws Exception {
		// Built here rather than by create, because this test needs two trees in the catalog.
		MetamodelStore store = new MetamodelStore(config(), dir.resolve("chain.db").toString(), 1);
		try {
			store.commitCatalog(null, false, new BTreeDefinition[] {
					new BTreeDefinition(TREE, "values", 1, true, true, true),
					new BTreeDefinition(TREE + 1, "more", 1, true, true, true) }, null, null, 0L, false);
			// even keys in one tree, odd keys in the other, in one transaction
			ChangeSet changeSet = new ChangeSet(new ValueList[] {
					changes(TREE, 1, 0, 2000, 2), changes(TREE + 1, 1, 1, 2000, 2) });
			try {
				store.applyChanges(null, changeSet, -1L);
			} finally {
				changeSet.close();
			}
			// The chain names both trees, and the reads below come back as one ascending key
			// sequence across them.
			KeyChain chain = new KeyChain(TREE, false, new KeyChain(TREE + 1, false, null));
			Collector one = new Collector(0);
			store.putValue(chain, LongValue.of(1001), one);
			assertEquals(List.of(LongValue.of(1001)), one.keys);

			Collector range = new Collector(0);
			// From 501, 300 keys taken alternately from the odd and even trees end at 800 (501 +
			// 299).
			store.putValueAt(chain, LongValue.of(501), false, 300, range);
			assertEquals(300, range.keys.size());
			assertEquals(LongValue.of(800), range.keys.get(299));

			Collector all = new Collector(0);
			store.putValueAt(chain, null, false, Integer.MAX_VALUE, all);
			assertEquals(2000, all.keys.size());
			for (int i = 0; i < 2000; i++) {
				assertEquals(LongValue.of(i), all.keys.get(i));
				assertArrayEquals(dataOf(i), all.data.get(i));
			}
		} finally {
			store.close();
		}
	}

	/** Holds a database file open in a separate process until its standard input closes. */
	public static void main(String[] args) throws Exception {
		// args[0] is the database path and args[1] the config file, in the order
		// fileOpenInAnotherProcessIsRefused passes them.
		MetamodelStore store = new MetamodelStore(Config.create(args[1]), args[0], 1);
		System.out.println("opened");
		// Blocks until the parent closes this process's standard input, keeping the file open the
		// whole time.
		System.in.read();
		store.close();
	}

	@Test
	void fileOpenInAnotherProcessIsRefused() throws Exception {
		String path = dir.resolve("locked.db").toString();
		// Writes test.conf before the child starts, because the child reads that file by its path.
		Config config = config();
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		// Starts main of this class in a new JVM on the same class path; its error output is
		// merged into the stream read below.
		Process p = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
			StorageTest.class.getName(), path, dir.resolve("test.conf").toString()).redirectErrorStream(true).start();
		try {
			BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
			// Waiting for the child's line ensures it holds the file before this process tries to
			// open it.
			assertEquals("opened", out.readLine());
			UserException e = assertThrows(UserException.class, () -> new MetamodelStore(config, path, 3));
			assertTrue(Messages.FILE_LOCKED.matches(e), e.getMessage());
			assertTrue(e.getMessage().contains(path), e.getMessage());
		} finally {
			// Closing the child's standard input ends its read so it closes the store, and waitFor
			// makes sure the file is free before the reopen below.
			p.getOutputStream().close();
			p.waitFor();
		}
		// once the other process has closed it, the file opens here with its system trees
		MetamodelStore store = open(path);
		try {
			assertEquals(5, store.getBTrees().length);
		} finally {
			store.close();
		}
	}

	// Helpers

	/** A new file with the value tree. */
	MetamodelStore create(String path) throws Exception {
		// Opened with 1, as every new file here is; the catalog commit then defines TREE before
		// any values are written.
		MetamodelStore store = new MetamodelStore(config(), path, 1);
		store.commitCatalog(null, false, new BTreeDefinition[] {
				new BTreeDefinition(TREE, "values", 1, true, true, true) }, null, null, 0L, false);
		return store;
	}

	MetamodelStore open(String path) throws Exception {
		// Reopens an existing file with 3 and loads its stored state before any read.
		MetamodelStore store = new MetamodelStore(config(), path, 3);
		store.load(false);
		return store;
	}

	/** Applies changes of one code to the keys from..to, in one transaction. */
	static void apply(MetamodelStore store, int code, int from, int to) {
		ChangeSet changeSet = new ChangeSet(new ValueList[] { changes(TREE, code, from, to, 1) });
		try {
			store.applyChanges(null, changeSet, -1L);
		} finally {
			changeSet.close();
		}
	}

	/** Changes of one code to the keys from..to by step, for a tree. */
	static ValueList changes(int tree, int code, int from, int to, int step) {
		// Rounds up: from 1 to 2000 by 2 gives (1999 + 1) / 2 = 1000 records for keys 1, 3, ...,
		// 1999; with step 1 the count is simply to - from.
		Value[] changes = new Value[(to - from + step - 1) / step];
		for (int i = 0; i < changes.length; i++) {
			int k = from + i * step;
			changes[i] = new ChangeRecord(code, LongValue.of(k), 0L, (code == 4) ? null : dataOf(k));
		}
		ValueList list = new ValueList(changes, changes.length);
		list.setTypeId(tree);
		return list;
	}

	static byte[] dataOf(int k) {
		// Always 100 bytes: the text "value k" at the start, zeros after it, and the low byte of k
		// last, for example 44 for k = 300.
		byte[] data = new byte[100];
		byte[] text = ("value " + k).getBytes(StandardCharsets.UTF_8);
		System.arraycopy(text, 0, data, 0, text.length);
		data[99] = (byte) k;
		return data;
	}

	/** Collects the entries the store passes, as seen by a transaction (0: the current one). */
	static class Collector extends WriteContext {
		final long transactionId;
		final List<Value> keys = new ArrayList<>();
		final List<byte[]> data = new ArrayList<>();

		Collector(long transactionId) {
			this.transactionId = transactionId;
		}

		@Override
		public long getTransactionId() {
			return transactionId;
		}

		@Override
		public int getTypeCode() {
			return -1;
		}

		@Override
		public SessionId getSessionId() {
			return null;
		}

		@Override
		public int getContextId() {
			return 0;
		}

		@Override
		public ByteReader createReader() {
			return new ByteReader();
		}

		@Override
		public void acceptValue(int seqno, Value key, ByteReader reader) {
			// Entries must arrive numbered 0, 1, 2, ... in call order, so a skipped or repeated
			// sequence number fails the test.
			assertEquals(keys.size(), seqno);
			keys.add(key);
			data.add(reader.toByteArray());
		}
	}

	Config config;

	Config config() throws Exception {
		// Built once per test instance; it writes test.conf with the temp, log and archive paths
		// all inside the temporary directory.
		if (config == null) {
			String base = dir.toString() + File.separator;
			Path conf = dir.resolve("test.conf");
			Files.write(conf, ("<conf><general>\n"
				+ "  <temp path=\"" + base + "tmp\" />\n"
				+ "  <log path=\"" + base + "log\" max=\"8mb\" stdout=\"false\" stderr=\"false\" />\n"
				+ "  <log-archive path=\"" + base + "archive\" retain=\"90\" />\n"
				+ "  <logger name=\"*\" level=\"info\" />\n"
				+ "</general></conf>\n").getBytes(StandardCharsets.UTF_8));
			config = Config.create(conf.toString());
		}
		return config;
	}
}
