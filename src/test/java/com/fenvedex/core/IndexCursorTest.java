/*
 * Checks the store's cursors over a database rebuilt for each test. fill writes a configuration
 * into the temporary directory, opens a MetamodelStore, declares two entity trees (even keys in
 * tree 7, odd keys in tree 8) and one index tree 9, and applies all their records in a single
 * ChangeSet; close shuts the store after each test. Each scan collects what the store reports
 * through a Receiver as text, "tree:key/data" for entity records and "key|value" for index
 * entries, so assertions compare plain strings.
 */
package com.fenvedex.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The query cursors of the store (openCursor, fetch, runBatch) over entity trees and an index
 * tree: ranges, directions, merges of several trees, lookups.
 */
class IndexCursorTest {

	/**
	 * The tree ids must match the catalog committed in fill; the two entity trees together hold N
	 * keys and the index holds N entries.
	 */
	static final int TREE = 7;
	static final int INDEX = 9;
	static final int N = 5000;

	@TempDir
	Path dir;

	MetamodelStore store;

	/** Collects what a scan reports. */
	static final class Receiver implements IndexCondition {
		final List<String> seen = new ArrayList<>();
		/**
		 * Only the report methods record anything; the other IndexCondition members return fixed
		 * values.
		 */
		public long getTransactionId() { return 0; }
		public boolean isNew() { return false; }
		public boolean isReadOnly() { return true; }
		public boolean isLocal() { return true; }
		public int getIndexId() { return 0; }
		public SessionId getSessionId() { return null; }
		public int getLevel() { return 0; }
		public ByteReader newReader() { return new ByteReader(); }
		public LogChannel getLogger() { return null; }
		public void reportResult(int treeId, Value key, ByteReader data) {
			// The data is read from the reader's position up to its limit and decoded as UTF-8, so
			// key 4 of tree 7 appears as "7:4/v4".
			seen.add(treeId + ":" + key + "/" + new String(data.getBuffer(), data.getPosition(), data.getLimit() - data.getPosition(), StandardCharsets.UTF_8));
		}
		public void reportSecondary(Value key, ByteReader br, Snapshot master) { seen.add(key.toString()); }
		public void reportSecondaryValue(Value key, Value value) { seen.add(key + "|" + value); }
		public void setMultiplier(float multiplier) { }
	}

	@BeforeEach
	void fill() throws Exception {
		// The base ends in a separator, so the temp, log and archive paths in the configuration
		// all land inside the temporary directory.
		String base = dir.toString() + File.separator;
		Path conf = dir.resolve("test.conf");
		Files.write(conf, ("<conf><general>\n"
			+ "  <temp path=\"" + base + "tmp\" />\n"
			+ "  <log path=\"" + base + "log\" max=\"8mb\" stdout=\"false\" stderr=\"false\" />\n"
			+ "  <log-archive path=\"" + base + "archive\" retain=\"90\" />\n"
			+ "  <logger name=\"*\" level=\"info\" />\n"
			+ "</general></conf>\n").getBytes(StandardCharsets.UTF_8));
		store = new MetamodelStore(Config.create(conf.toString()), dir.resolve("cursor.db").toString(), 1);
		// The two entity trees and the index tree differ only in the name and the fourth argument
		// of their definitions.
		store.commitCatalog(null, false, new BTreeDefinition[] {
				new BTreeDefinition(TREE, "even", 1, true, true, true),
				new BTreeDefinition(TREE + 1, "odd", 1, true, true, true),
				new BTreeDefinition(INDEX, "index", 1, false, true, true) }, null, null, 0L, false);
		// index entries: (k % 50, k)
		Value[] entries = new Value[N];
		for (int k = 0; k < N; k++) {
			entries[k] = new ChangeRecord(1, new PairValue2(LongValue.of(k % 50), LongValue.of(k)), 0L, null);
		}
		// The entries are created in k order, but the pairs sort by k % 50 first, so (0, 50)
		// follows (0, 0) once sorted.
		Arrays.sort(entries);
		ValueList index = new ValueList(entries, N);
		index.setTypeId(INDEX);
		ChangeSet changes = new ChangeSet(new ValueList[] { entities(TREE, 0), entities(TREE + 1, 1), index });
		// The ChangeSet is closed even when applying it throws.
		try {
			store.applyChanges(null, changes, -1L);
		} finally {
			changes.close();
		}
	}

	@AfterEach
	void close() {
		store.close();
	}

	/** The entities k = from, from + 2, ... below N, with the data "v" + k. */
	static ValueList entities(int tree, int from) {
		// The count (N - from + 1) / 2 gives 2500 for from = 0 (keys 0 to 4998) and 2500 for from
		// = 1 (keys 1 to 4999).
		Value[] values = new Value[(N - from + 1) / 2];
		for (int i = 0; i < values.length; i++) {
			int k = from + 2 * i;
			values[i] = new ChangeRecord(1, LongValue.of(k), 0L, ("v" + k).getBytes(StandardCharsets.UTF_8));
		}
		ValueList list = new ValueList(values, values.length);
		list.setTypeId(tree);
		return list;
	}

	List<String> scan(KeyChain trees, SetOperand range, boolean descending) {
		Receiver receiver = new Receiver();
		BTreeIterator it = store.openCursor(receiver, trees, range, descending);
		try {
			// The loop body is empty because each result arrives through the Receiver's report
			// methods while hasMore advances the cursor.
			while (it.hasMore()) {
			}
		} finally {
			it.close();
		}
		return receiver.seen;
	}

	static ScanSpec range(PredicateOp lower, PredicateOp upper) {
		// Only the lower and upper bounds vary; the other ScanSpec arguments stay fixed for every
		// range scan.
		return new ScanSpec(0, 1, lower, upper, null, null);
	}

	static SmallPredicate bound(long v, boolean inclusive) {
		return new SmallPredicate(new RegisterNode(LongValue.of(v)), inclusive);
	}

	static String ends(List<String> list) {
		// The list must not be empty, since get(0) is read; the result is the count followed by
		// the first and last entry.
		return list.size() + " " + list.get(0) + " " + list.get(list.size() - 1);
	}

	@Test
	void entityRanges() {
		KeyChain even = new KeyChain(TREE, false, null);
		assertEquals("2500 7:0/v0 7:4998/v4998", ends(scan(even, AnyValueSpec.ALL, false)));
		assertEquals("2500 7:4998/v4998 7:0/v0", ends(scan(even, AnyValueSpec.ALL, true)));
		// Inclusive bounds 100 and 200 keep the even keys 100 to 200, that is (200 - 100) / 2 + 1
		// = 51; exclusive bounds drop both ends, leaving 102 to 198, 49 keys.
		assertEquals("51 7:100/v100 7:200/v200", ends(scan(even, range(bound(100, true), bound(200, true)), false)));
		assertEquals("49 7:102/v102 7:198/v198", ends(scan(even, range(bound(100, false), bound(200, false)), false)));
		assertEquals("51 7:200/v200 7:100/v100", ends(scan(even, range(bound(100, true), bound(200, true)), true)));
		assertEquals("49 7:198/v198 7:102/v102", ends(scan(even, range(bound(100, false), bound(200, false)), true)));
		assertEquals(List.of("7:300/v300"), scan(even, range(bound(300, true), bound(300, true)), false));
		// An unbounded lower end with an exclusive upper bound of 4 keeps 0 and 2.
		assertEquals(List.of("7:0/v0", "7:2/v2"), scan(even, range(SmallPredicate.UNBOUNDED, bound(4, false)), false));
	}

	@Test
	void treesMergeInKeyOrder() {
		// The chained trees are merged in key order, so results alternate between tree 7 and tree
		// 8 by key.
		KeyChain both = new KeyChain(TREE, false, new KeyChain(TREE + 1, false, null));
		assertEquals(List.of("7:10/v10", "8:11/v11", "7:12/v12", "8:13/v13"),
				scan(both, range(bound(10, true), bound(13, true)), false));
		assertEquals(List.of("8:13/v13", "7:12/v12", "8:11/v11", "7:10/v10"),
				scan(both, range(bound(10, true), bound(13, true)), true));
		assertEquals(N, scan(both, AnyValueSpec.ALL, false).size());
	}

	@Test
	void indexRanges() {
		KeyChain index = new KeyChain(INDEX, false, null);
		// Entries with first part 7 are k = 7, 57, ..., 4957, which is 100 entries, reported as
		// "7|k".
		assertEquals("100 7|7 7|4957", ends(scan(index, range(bound(7, true), bound(7, true)), false)));
		assertEquals("100 7|4957 7|7", ends(scan(index, range(bound(7, true), bound(7, true)), true)));
		// Exclusive bounds 7 and 9 leave only first part 8 (100 entries); keeping one end adds
		// another 100, and the same holds for lower bound 47 alone (48 and 49) or below 2 (0 and
		// 1).
		assertEquals(100, scan(index, range(bound(7, false), bound(9, false)), false).size());
		assertEquals(200, scan(index, range(bound(7, true), bound(9, false)), false).size());
		assertEquals(200, scan(index, range(bound(7, false), bound(9, true)), true).size());
		assertEquals(200, scan(index, range(bound(47, false), null), false).size());
		assertEquals(200, scan(index, range(SmallPredicate.UNBOUNDED, bound(2, false)), false).size());
	}

	@Test
	void filteredScans() {
		// The filter accepts values equal to 7 and gives no bounds, yet the scan with it yields
		// the same 100 entries as the 7 to 7 range.
		FilterRef seven = new FilterRef() {
			public void reset() { }
			public boolean matches(int treeId, Value value) { return value.compareTo(LongValue.of(7)) == 0; }
			public KeyChain getBounds() { return null; }
			public double getSelectivity() { return 0.02; }
			public double getFactor() { return 0; }
		};
		KeyChain index = new KeyChain(INDEX, false, null);
		assertEquals("100 7|7 7|4957", ends(scan(index, new ScanSpec(0, 1, null, null, seven, null), false)));
		assertEquals("100 7|4957 7|7", ends(scan(index, new ScanSpec(0, 1, null, null, seven, null), true)));
	}

	@Test
	void lookups() {
		// Keys 4 and 5 are looked up in tree 7 and value 3 in the index; tree 7 holds only even
		// keys, so 5 finds nothing, and the total is one entity plus 100 index entries with first
		// part 3.
		ValueList keys = new ValueList(new Value[] { LongValue.of(4), LongValue.of(5) }, 2);
		keys.setTypeId(TREE);
		ValueList values = new ValueList(new Value[] { LongValue.of(3) }, 1);
		values.setTypeId(INDEX);
		Receiver fetched = new Receiver();
		store.fetch(new ChangeSet(new ValueList[] { keys, values }), fetched);
		assertEquals(101, fetched.seen.size());
		assertEquals("7:4/v4", fetched.seen.get(0));
		assertEquals("3|3", fetched.seen.get(1));

		KeyChain both = new KeyChain(TREE, false, new KeyChain(TREE + 1, false, null));
		Receiver batch = new Receiver();
		// runBatch looks each key up in both trees: 4 is found in tree 7, 5 in tree 8, and 99999
		// in neither.
		store.runBatch(both, new ValueList(new Value[] { LongValue.of(4), LongValue.of(5), LongValue.of(99999) }, 3), batch);
		assertEquals(List.of("7:4/v4", "8:5/v5"), batch.seen);

		// Tree 7 holds 2500 unique keys, so its entry count and distinct count both come to N / 2.
		assertEquals(N / 2, store.getEntryCount(TREE, -1L));
		assertEquals(N / 2, store.getDistinctCount(TREE, 1));
	}
}
