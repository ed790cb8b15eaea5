/*
 * Tests RefTable, which collects change records or row arrays and turns them into a ValueList, and
 * the round trip of lists and change sets through bytes. A sorted table orders records by key, and
 * a large one comes back as a PagedValueList whose storage file is deleted when the list is
 * closed. Every test uses one Config, created lazily from a file written into the JUnit temporary
 * directory.
 */
package com.fenvedex.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ValueListTest {

	/**
	 * JUnit creates this directory for the test, and config() points the temp, log and archive
	 * paths into it.
	 */
	@TempDir
	Path dir;

	/**
	 * Cached by config(), so each test writes the file and builds the Config once.
	 */
	Config config;

	static ChangeRecord change(int code, int key, String data) {
		// The int key becomes the operand and the data is stored as UTF-8 bytes; the long argument
		// is always 0 here.
		return new ChangeRecord(code, new IntegerValue(key), 0L, data.getBytes(StandardCharsets.UTF_8));
	}

	static int key(ValueList list, long i) {
		return ((ChangeRecord) list.valueAt(i)).getOperand().intValue();
	}

	static String data(ValueList list, long i) {
		return new String(((ChangeRecord) list.valueAt(i)).getData(), StandardCharsets.UTF_8);
	}

	@Test
	void sortedTableKeepsAddedKeysAndResolvesMergedOnes() throws Exception {
		// true makes the table sorted; the rows table below passes false and keeps insertion
		// order.
		RefTable table = new RefTable(config(), true, "Test_");
		table.add(change(1, 3, "a"));
		table.add(change(1, 1, "c"));
		table.add(change(2, 3, "b"));          // added: kept beside key 3 "a", after it
		table.merge(change(3, 2, "x"), true, false);
		table.merge(change(3, 2, "y"), true, false); // replaces "x"
		table.merge(change(3, 1, "z"), true, true);  // key 1 exists and is kept: dropped
		// Size counts all six calls, including the merge that is replaced and the one that is
		// dropped. toValueList resolves them to four records: 1 "c", 2 "y", 3 "a", 3 "b".
		assertEquals(6, table.size());

		ValueList list = table.toValueList();
		// Converting drains the table, so its size drops back to 0.
		assertEquals(0, table.size());
		assertEquals(4, list.size());
		int[] keys = {1, 2, 3, 3};
		String[] data = {"c", "y", "a", "b"};
		for (int i = 0; i < 4; i++) {
			assertEquals(keys[i], key(list, i));
			assertEquals(data[i], data(list, i));
		}
		assertEquals(1, ((ChangeRecord) list.getFirstValue()).getOperand().intValue());
		list.close();

		RefTable rows = new RefTable(config(), false, "Test_");
		rows.add(new ValueArray(new IntegerValue(9), NullValue.INSTANCE));
		rows.add(new ValueArray(new IntegerValue(4), new IntegerValue(1)));
		ValueList inOrder = rows.toValueList();
		// Unsorted rows keep insertion order: key 9 stays first even though 4 is smaller.
		assertEquals(9, inOrder.get(0)[0].intValue());
		assertEquals(1, inOrder.get(1)[1].intValue());
		// An empty sorted table gives a list whose first value is null.
		assertNull(new RefTable(config(), true, "Test_").toValueList().getFirstValue());
	}

	@Test
	void largeTableSpillsToFilesAndMergesTheRuns() throws Exception {
		int n = 150000; // several runs of MEMORY_LIMIT
		int[] order = new int[n];
		for (int i = 0; i < n; i++) {
			order[i] = i;
		}
		Random random = new Random(5);
		// Fisher-Yates shuffle with a fixed seed, so every run feeds the keys in the same order.
		for (int i = n; i-- > 1;) {
			int j = random.nextInt(i + 1);
			int t = order[i];
			order[i] = order[j];
			order[j] = t;
		}
		RefTable table = new RefTable(config(), true, "Test_");
		for (int k : order) {
			table.merge(change(1, k, "old"), true, false);
		}
		for (int k = 0; k < n; k += 2) {       // later changes of the even keys, in later runs
			table.merge(change(2, k, "new"), true, false);
		}
		ValueList list = table.toValueList();
		// At this size the list comes back paged instead of held in memory.
		assertInstanceOf(PagedValueList.class, list);
		assertEquals(n, list.size());
		for (int i = 0; i < n; i++) {
			assertEquals(i, key(list, i));
		}
		// Key 1000 is even and takes the later "new" record, while odd key 1001 keeps "old", so a
		// later merge of a key wins even across runs.
		assertEquals("new", data(list, 1000));
		assertEquals("old", data(list, 1001));
		assertEquals(n - 1, key(list, n - 1)); // positioned reads, backwards
		assertEquals(7, key(list, 7));
		// The storage file exists while the list is open, and close removes it.
		File file = new File(((PagedValueList) list).storage.getPath());
		assertTrue(file.exists());
		list.close();
		assertFalse(file.exists());
		table.close();
	}

	@Test
	void listsAndChangeSetsGoThroughBytes() throws Exception {
		// The second record has empty data, to check that a zero-length payload survives.
		Value[] values = {change(1, 1, "a"), change(4, 2, "")};
		ValueList list = new ValueList(values, 2);
		// The type id travels with the list through ChangeSet write and read.
		list.setTypeId(-5);
		ExtByteWriter out = new ExtByteWriter();
		new ChangeSet(new ValueList[] {list}).writeTo(out);
		ChangeSet read = ChangeSet.read(new ByteReader(out.toByteArray()), config());
		ValueList copy = read.getLists()[0];
		assertEquals(-5, copy.getTypeId());
		assertEquals(2, copy.size());
		assertEquals(4, ((ChangeRecord) copy.valueAt(1)).getCode());
		read.close();
	}

	/**
	 * Writes a minimal conf file whose temp, log and archive paths lie under the temporary
	 * directory, loads it with Config.create and keeps the result in the field.
	 */
	private Config config() throws Exception {
		if (config != null)
			return config;
		String base = dir.toString();
		Path conf = dir.resolve("test.conf");
		Files.write(conf, ("<conf>\n"
			+ "  <general>\n"
			+ "    <temp path=\"" + base + File.separator + "tmp\" />\n"
			+ "    <log path=\"" + base + File.separator + "log\" max=\"8mb\" stdout=\"false\" stderr=\"false\" />\n"
			+ "    <log-archive path=\"" + base + File.separator + "archive\" retain=\"90\" />\n"
			+ "    <logger name=\"*\" level=\"info\" />\n"
			+ "  </general>\n"
			+ "</conf>\n").getBytes(StandardCharsets.UTF_8));
		return config = Config.create(conf.toString());
	}
}
