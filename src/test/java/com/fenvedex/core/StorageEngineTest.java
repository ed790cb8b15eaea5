/*
 * Drives one StorageEngine session opened over an EmbeddedStorage in a temporary directory,
 * borrowing StorageTest for configuration, record data and the result collector. open commits a
 * one-tree catalog before each test. The tests check that allocated segments stay unreadable until
 * updateSegment commits them, that entity locks of two sessions conflict by mode, and that root
 * name locks change with a commit.
 */
package com.fenvedex.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The embedded storage as sessions use it: flushes that become visible only with the commit,
 * entity locks and root name locks.
 */
class StorageEngineTest {

	static final int TREE = StorageTest.TREE;

	@TempDir
	Path dir;

	EmbeddedStorage storage;
	StorageEngine engine;
	final SessionId one = new SessionId();
	final SessionId two = new SessionId();

	@BeforeEach
	void open() throws Exception {
		StorageTest helper = new StorageTest();
		helper.dir = dir;
		// StorageTest writes its config file under its own dir field, so the helper is pointed at
		// this test's temporary directory first.
		storage = EmbeddedStorage.create(helper.config(), StoreMode.DEFAULT,
				dir.resolve("engine.db").toString(), null);
		engine = storage.openSession(null, null, true, true);
		// Asking again with the same arguments yields the same engine, not a second one.
		assertSame(engine, storage.openSession(null, null, true, true));
		engine.commitCatalog(null, false, new BTreeDefinition[] {
				new BTreeDefinition(TREE, "values", 1, true, true, true) }, null, null, 0L, false);
	}

	@AfterEach
	void close() {
		storage.shutdown();
		assertTrue(engine.isClosed());
	}

	@Test
	void flushedChangesAreWrittenByTheCommit() {
		// -1 asks for a new segment, and passing the returned id appends to it, so after both
		// calls it holds the 20 records for keys 0 to 19, none yet readable.
		long segment = engine.allocate(one, changes(TREE, 1, 0, 10), -1L);
		assertTrue(segment > 0);
		assertEquals(segment, engine.allocate(one, changes(TREE, 1, 10, 20), segment));
		assertEquals(20, engine.lengthOf(segment));
		assertTrue(engine.isDirty());
		assertEquals(0, count());

		ChangeSet last = changes(TREE, 4, 0, 5);
		// Commits the segment together with the removals in last for keys 0 to 4, so 20 written
		// minus 5 removed leaves 15.
		engine.updateSegment(one, last, segment);
		last.close();
		assertEquals(15, count());
		assertEquals(0, engine.lengthOf(segment));
		assertFalse(engine.isDirty());

		long dropped = engine.allocate(two, changes(TREE, 1, 100, 110), -1L);
		// Freeing the segment before its commit drops its ten records, so committing an empty
		// change set leaves the count at 15.
		engine.freePage(dropped);
		engine.updateSegment(two, new ChangeSet(new ValueList[0]), dropped);
		assertEquals(15, count());
	}

	@Test
	void exclusiveLocksExcludeOtherSessions() {
		Value key = LongValue.of(1);
		engine.writeRange(one, 0L, TREE, key, 4, 0);
		// Both sessions get mode 4 on the same key, so that mode does not exclude; mode 5 for
		// session one is then refused with LOCK_FAILED.
		engine.writeRange(two, 0L, TREE, key, 4, 0);
		UserException e = assertThrows(UserException.class, () -> engine.writeRange(one, 0L, TREE, key, 5, 10));
		assertTrue(Messages.LOCK_FAILED.matches(e));

		// After mode 7 from session two, session one is granted mode 5, which in turn keeps two
		// from mode 4.
		engine.writeRange(two, 0L, TREE, key, 7, 0);
		engine.writeRange(one, 0L, TREE, key, 5, 0);
		assertThrows(UserException.class, () -> engine.writeRange(two, 0L, TREE, key, 4, 0));
		// another type with the same key is another object
		engine.writeRange(two, 0L, TREE + 1, key, 5, 0);

		// releasing the exclusive locks of a set of keys
		ValueList keys = new ValueList(new Value[] { key }, 1);
		keys.setTypeId(TREE);
		engine.writeRange(one, 0L, new ChangeSet(new ValueList[] { keys }), 5, 0);
		// Once session one has released, session two gets mode 5 on the key.
		engine.writeRange(two, 0L, TREE, key, 5, 0);
	}

	@Test
	void rootNamesAreLockedUntilTheCommit() {
		assertTrue(engine.lockObject(one, "root", 0L, false));
		// Session one holds the name, so two is refused until dropIndex lets it go.
		assertFalse(engine.lockObject(two, "root", 0L, false));
		engine.dropIndex("root");
		assertTrue(engine.lockObject(two, "root", 0L, false));

		ValueList roots = new ValueList(new Value[] {
				new ChangeRecord(3, StringValue.of("root"), 0L, new byte[] { 1 }) }, 1);
		// A list with type id -2 holding a code 3 record keyed by the name; committing it through
		// updateSegment changes the lockObject answers below.
		roots.setTypeId(-2);
		engine.updateSegment(two, new ChangeSet(new ValueList[] { roots }), -1L);

		// After the commit, the false flag no longer grants the committed name; with true, the
		// never committed other is refused while root goes to session one, which shuts out two.
		assertFalse(engine.lockObject(one, "root", 0L, false));
		assertFalse(engine.lockObject(one, "other", 0L, true));
		assertTrue(engine.lockObject(one, "root", 0L, true));
		assertFalse(engine.lockObject(two, "root", 0L, true));
	}

	int count() {
		StorageTest.Collector all = new StorageTest.Collector(0);
		// A collector with transaction 0 reads as the current transaction from the first key with
		// no practical limit, so only committed entries are counted.
		engine.putValueAt(new KeyChain(TREE, false, null), null, false, Integer.MAX_VALUE, all);
		return all.keys.size();
	}

	static ChangeSet changes(int tree, int code, int from, int to) {
		Value[] values = new Value[to - from];
		for (int k = from; k < to; k++) {
			// Removals (code 4) carry no data.
			values[k - from] = new ChangeRecord(code, LongValue.of(k), 0L, (code == 4) ? null : StorageTest.dataOf(k));
		}
		ValueList list = new ValueList(values, values.length);
		list.setTypeId(tree);
		return new ChangeSet(new ValueList[] { list });
	}
}
