/*
 * Builds database files in a temporary folder, either directly through MetamodelStore or through
 * JPA, and runs Doctor on them. The doctor writes a report into a StringBuilder and returns true
 * only when it finds no errors. Given a copy path, it also writes a repaired copy, which the tests
 * check again and read back. Each test first sets the static Doctor.context to a Config built from
 * a file in the temp folder; the stores and type records built here take that same Config.
 */
package com.fenvedex.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jakarta.persistence.Entity;
import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityManagerFactory;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Persistence;
import jakarta.persistence.PersistenceConfiguration;
import jakarta.persistence.TypedQuery;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The doctor on a file written by the storage engine: sound, then with one page overwritten, then
 * the copy that it writes of the damaged file; and on a file made through JPA, with an index.
 */
class DoctorTest {

	/**
	 * Id of the value tree: create writes it, and the repaired copy is read back through it.
	 */
	static final int TREE = 7;
	static final int COUNT = 20000;
	/**
	 * 2400 bytes: the 12 characters of "large value " repeated 200 times.
	 */
	static final byte[] BLOB = "large value ".repeat(200).getBytes(StandardCharsets.UTF_8);

	@TempDir
	Path dir;

	@Test
	void soundDamagedAndRepaired() throws Exception {
		Doctor.context = config();
		String sound = dir.resolve("sound.db").toString();
		int pageCount = create(sound);

		StringBuilder out = new StringBuilder();
		assertTrue(check(sound, null, out), out.toString());
		assertTrue(out.toString().contains("No errors have been found."), out.toString());

		// one page in the middle of the file (a leaf of the value tree) overwritten:
		String damaged = dir.resolve("damaged.db").toString();
		Files.copy(Path.of(sound), Path.of(damaged));
		// The middle page stands for a leaf of the value tree; the total page count comes from
		// create.
		int page = pageCount / 2;
		byte[] garbage = new byte[MetamodelStore.DEFAULT_PAGE_SIZE];
		Arrays.fill(garbage, (byte) 0xAB);
		try (RandomAccessFile file = new RandomAccessFile(damaged, "rw")) {
			// The cast to long keeps page times page size from overflowing int in the file offset.
			file.seek((long) page * garbage.length);
			file.write(garbage);
		}
		out = new StringBuilder();
		String copy = dir.resolve("copy.db").toString();
		// With a copy path, check still returns false for the damaged source while writing the
		// repaired copy.
		assertFalse(check(damaged, copy, out), out.toString());
		assertTrue(out.toString().contains("Page #" + page + " "), out.toString());
		assertFalse(out.toString().contains("No errors have been found."), out.toString());

		// the copy holds the entries of the other pages, and is sound:
		out = new StringBuilder();
		assertTrue(check(copy, null, out), out.toString());
		MetamodelStore store = new MetamodelStore(Doctor.context, copy, 3);
		try {
			store.load(false);
			// The value stored for TREE must lie strictly between 0 and COUNT, so some but not all
			// entries survived, and it must equal the number of entries the scan collects.
			long kept = store.readLong(TREE, -1L);
			assertTrue(kept > 0 && kept < COUNT, "entries kept: " + kept);
			StorageTest.Collector all = new StorageTest.Collector(0);
			// An upper limit of Integer.MAX_VALUE lets the scan collect every entry of the tree
			// into all.
			store.putValueAt(new KeyChain(TREE, false, null), null, false, Integer.MAX_VALUE, all);
			assertEquals(kept, all.keys.size());
			int i = all.keys.size() - 1;
			// The last collected entry still holds the data StorageTest.dataOf gives for its key,
			// so values came through intact.
			assertEquals(Arrays.toString(StorageTest.dataOf((int) all.keys.get(i).longValue())),
					Arrays.toString(all.data.get(i)));
		} finally {
			store.close();
		}
	}

	@Entity
	static class Node {
		@Id
		long id;
	}

	/** Type records kept in memory, as the type manager writes them. */
	static final class Records implements MetadataSource {
		/**
		 * Type records live in entries, keyed by type id; last is the most recent TypeData handed
		 * out, whose changes save copies back.
		 */
		final Config config;
		final IntObjectMap entries = new IntObjectMap(11, 0.5f);
		TypeData last;

		Records(Config config) {
			this.config = config;
		}

		public Config getConfig() {
			return config;
		}

		/**
		 * Saves the changes of the previous TypeData first, so the array built from entries
		 * includes them; knownCount is not used.
		 */
		public TypeData loadData(int knownCount) {
			save();
			TypeData.Entry[] array = new TypeData.Entry[entries.size()];
			entries.copyValues(array);
			return last = new TypeData(array);
		}

		/**
		 * Does nothing until loadData has returned a TypeData at least once.
		 */
		void save() {
			if (last != null)
				for (TypeData.Entry entry : last.getChanges())
					entries.put(entry.getId(), entry);
		}
	}

	@Test
	void brokenReferenceIsReportedAndDroppedFromTheCopy() throws Exception {
		Doctor.context = config();
		Records records = new Records(Doctor.context);
		ClassLoader loader = getClass().getClassLoader();
		TypeManager types = new TypeManager(records, loader, new ClassScanner(Doctor.context, null, loader),
				null, null, e -> e, false);
		int type = types.getTypeOf(Node.class).getId();
		// save copies the changes of the last loaded TypeData into entries, so the record of Node
		// can be read from there.
		records.save();
		TypeData.Entry entry = (TypeData.Entry) records.entries.get(type);
		String path = dir.resolve("refs.db").toString();
		MetamodelStore store = new MetamodelStore(Doctor.context, path, 1);
		try {
			// One catalog record, with the type id as its key and the stored type record as its
			// value.
			Value[] typeRecords = { new ChangeRecord(1, IntegerValue.of(type), 0L, entry.getRecord()) };
			store.commitCatalog(new ValueList(typeRecords, 1), false, new BTreeDefinition[] {
					new BTreeDefinition(type, "Node", 1, true, true, true) }, null, new int[] { 16, type }, 0L, false);
			// records (a count, then tagged values): node k refers to node k + 1, which is missing for k = 9
			Value[] nodes = new Value[10];
			// Ten nodes with ids 0 to 9; node k refers to k + 1, so only node 9 points at a
			// missing object, id 10.
			for (int k = 0; k < nodes.length; k++) {
				ExtByteWriter record = new ExtByteWriter(32);
				record.writeVarInt(1);
				new RefValue(type, LongValue.of(k + 1)).writeTo(record);
				nodes[k] = new ChangeRecord(1, LongValue.of(k), 0L, record.toByteArray());
			}
			ValueList list = new ValueList(nodes, nodes.length);
			// applyChanges receives the node records grouped under the Node type id.
			list.setTypeId(type);
			store.applyChanges(null, new ChangeSet(new ValueList[] { list }), -1L);
		} finally {
			store.close();
		}
		StringBuilder out = new StringBuilder();
		String copy = dir.resolve("refs-copy.db").toString();
		assertFalse(check(path, copy, out), out.toString());
		String name = Node.class.getName();
		// The report lists the missing target first, then each object that refers to it.
		assertTrue(out.toString().contains("Broken References:\n[1] " + name + "#10\nReferenced by:\n  - " + name + "#9\n"),
				out.toString());
		out = new StringBuilder();
		// The copy passes the check, so the broken reference was not carried over.
		assertTrue(check(copy, null, out), out.toString());
	}

	@Entity(name = "Part")
	public static class Part {
		@Id @GeneratedValue long id;
		@javax.jdo.annotations.Index int qty;
		String name;
		@ManyToOne Label label; // always null: the Label trees get no page
		List<String> tags = new ArrayList<>();
		byte[] blob;
		public Part() {
		}
		Part(int qty, String name) {
			this.qty = qty;
			this.name = name;
			tags.add(name);
			tags.add("t" + qty);
		}
	}

	@Entity(name = "Label")
	public static class Label {
		@Id @GeneratedValue long id;
		@javax.jdo.annotations.Index String text;
	}

	EntityManagerFactory open(String path) {
		return Persistence.createEntityManagerFactory(new PersistenceConfiguration("doctor")
				.managedClass(Part.class).managedClass(Label.class).property(PersistenceConfiguration.JDBC_URL, path));
	}

	/**
	 * A file made through JPA: 6000 parts in three commits (an indexed field, a collection), then 600
	 * removed and 600 with a large value (qty 100) added, more than one page of tree -5 refers to.
	 */
	String jpaFile() {
		String path = dir.resolve("jpa.db").toString();
		EntityManagerFactory emf = open(path);
		try {
			EntityManager em = emf.createEntityManager();
			for (int c = 0; c < 3; c++) {
				em.getTransaction().begin();
				// qty is i % 100, so each commit gives 20 parts per qty value, 60 per value in
				// all.
				for (int i = 0; i < 2000; i++)
					em.persist(new Part(i % 100, "p" + c + "_" + i));
				em.getTransaction().commit();
			}
			em.getTransaction().begin();
			// qty below 10 covers 10 values of 60 parts each, so the 600 removals balance the 600
			// large parts added, leaving 6000.
			for (Part part : em.createQuery("SELECT p FROM Part p WHERE p.qty < 10", Part.class).getResultList())
				em.remove(part);
			for (int i = 0; i < 600; i++) {
				Part big = new Part(100, "big");
				big.blob = BLOB;
				em.persist(big);
			}
			em.getTransaction().commit();
			em.close();
		} finally {
			emf.close();
		}
		return path;
	}

	@Test
	void aFileMadeThroughJpaWithAnIndexHasNoErrors() throws Exception {
		Doctor.context = config();
		StringBuilder out = new StringBuilder();
		assertTrue(check(jpaFile(), null, out), out.toString());
		assertTrue(out.toString().contains("No errors have been found."), out.toString());
	}

	@Test
	void theCopyOfAJpaFileKeepsItsIndex() throws Exception {
		Doctor.context = config();
		StringBuilder out = new StringBuilder();
		String copy = dir.resolve("jpa-copy.db").toString();
		assertTrue(check(jpaFile(), copy, out), out.toString());
		out = new StringBuilder();
		assertTrue(check(copy, null, out), out.toString());
		EntityManagerFactory emf = open(copy);
		try {
			EntityManager em = emf.createEntityManager();
			assertEquals(6000L, em.createQuery("SELECT COUNT(p) FROM Part p").getSingleResult());
			TypedQuery<Part> query = em.createQuery("SELECT p FROM Part p WHERE p.qty = :v", Part.class);
			List<Part> found = query.setParameter("v", 42).getResultList();
			// planText of the query implementation shows whether the index on qty was used.
			String plan = ((AbstractQuery) query).planText;
			assertTrue(plan != null && plan.contains("index "), plan);
			// qty 42 was written 20 times in each of the three commits.
			assertEquals(60, found.size());
			// tags keep their insertion order: the name first, then "t" followed by qty.
			assertEquals(List.of(found.get(0).name, "t42"), found.get(0).tags);
			// qty 100 is held only by the large parts, so each one found must carry the whole
			// BLOB.
			assertTrue(query.setParameter("v", 100).getResultList().stream().allMatch(p -> Arrays.equals(BLOB, p.blob)));
			em.close();
		} finally {
			emf.close();
		}
	}

	/**
	 * Runs the doctor on file; with a non-null copy it also writes a repaired copy there.
	 */
	static boolean check(String file, String copy, StringBuilder out) {
		Doctor doctor = new Doctor(file, copy);
		doctor.setOutput(out);
		return doctor.check();
	}

	/** A file with the value tree, written in several commits; returns its page count. */
	int create(String path) {
		MetamodelStore store = new MetamodelStore(Doctor.context, path, 1);
		try {
			store.commitCatalog(null, false, new BTreeDefinition[] {
					new BTreeDefinition(TREE, "values", 1, true, true, true) }, null, null, 0L, false);
			// The tree is written in four calls of 5000 each and one more over 100 to 200.
			for (int from = 0; from < COUNT; from += 5000) {
				StorageTest.apply(store, 1, from, from + 5000);
			}
			StorageTest.apply(store, 4, 100, 200);
			// The page count read here gives the damage test its middle page.
			return store.getTotalPageCount();
		} finally {
			store.close();
		}
	}

	/**
	 * Log level info at the root, with output only to the log folder under the temp directory.
	 */
	Config config() throws Exception {
		String base = dir.toString() + File.separator;
		Path conf = dir.resolve("test.conf");
		Files.write(conf, ("<conf><general>\n"
			+ "  <temp path=\"" + base + "tmp\" />\n"
			+ "  <log path=\"" + base + "log\" max=\"8mb\" stdout=\"false\" stderr=\"false\" />\n"
			+ "  <log-archive path=\"" + base + "archive\" retain=\"90\" />\n"
			+ "  <logger name=\"*\" level=\"info\" />\n"
			+ "</general></conf>\n").getBytes(StandardCharsets.UTF_8));
		return Config.create(conf.toString());
	}
}
