/*
 * Exercises the type layer with no database file. MemorySource keeps schema entries in an
 * in-memory map and hands them to a TypeManager, which builds EntityTypes for the annotated test
 * classes. Instances are written through writeVersioned with an ObjectWriter, read back through
 * readVersioned with a ValueReader, and compared field by field. Schema passes from one manager to
 * the next by copying the map into a new source, which lets the tests check that type ids carry
 * over and that a record of a reduced, older schema still reads.
 */
package com.fenvedex.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvedex.spi.TrackableSysType;
import com.fenvedex.spi.Tracker;

import jakarta.persistence.Embeddable;
import jakarta.persistence.Embedded;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jdo.FetchPlan;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The type layer: a type manager builds the types of annotated classes, their instances are
 * written as records and read back through the entity types, and records of an older version of a
 * class still read.
 */
class TypeManagerTest {

	enum Color { RED, GREEN, BLUE }

	@Embeddable
	static class Address {
		String street;
		int number;
	}

	@Entity
	static class Person {
		@Id
		long id;
		/**
		 * The remaining fields give one of each kind: string, date, enum, embedded object, list,
		 * map, enum set, boxed number and an array with a null element.
		 */
		String name;
		Date born;
		Color color;
		@Embedded
		Address address;
		List<Integer> scores;
		Map<String, Integer> counts;
		Set<Color> colors;
		Long serial;
		Integer[] marks;
	}

	@Entity
	static class Pair {
		@Id
		long id;
		/**
		 * Both fields can point at one Address, which is how embedded circles are tested.
		 */
		@Embedded
		Address first;
		@Embedded
		Address second;
	}

	@Entity
	static class Item {
		@Id
		long id;
		String name;
		/**
		 * The field left out of the older schema in aRecordOfAnOlderVersionStillReads.
		 */
		int added;
	}

	@TempDir
	Path dir;

	/** The schema records of a database, kept in memory. */
	static final class MemorySource implements MetadataSource, ObjectSource {
		final Config config;
		/**
		 * Schema entries by type id; loadData returns all of them after merging in the changes of
		 * the previous TypeData.
		 */
		final IntObjectMap entries = new IntObjectMap(11, 0.5f);
		/**
		 * The TypeData returned most recently; its changes move into entries on the next loadData
		 * or save.
		 */
		TypeData last;
		TypeManager manager;

		MemorySource(Config config) {
			this.config = config;
		}

		@Override
		public Config getConfig() {
			return config;
		}

		@Override
		public TypeData loadData(int knownCount) {
			// Merging first makes types defined through the previous TypeData part of this one.
			save();
			TypeData.Entry[] array = new TypeData.Entry[entries.size()];
			entries.copyValues(array);
			return last = new TypeData(array);
		}

		void save() {
			if (last != null) {
				for (TypeData.Entry entry : last.getChanges()) {
					entries.put(entry.getId(), entry);
				}
			}
		}

		@Override
		public TypeManager getTypeManager() {
			return manager;
		}

		@Override
		public RefValue getRecord(Object pojo) {
			return null;
		}

		@Override
		public Tracker getTracker(Object pojo) {
			return null;
		}

		@Override
		public Object readRecord(RefValue record, boolean isProxy, boolean isBeforeImage, ValueReader loader, FetchPlan plan, int depth) {
			// If the type layer reached any of these readers, the test would fail with
			// UnsupportedOperationException.
			throw new UnsupportedOperationException();
		}

		@Override
		public Object readField(int index, Value value, boolean inner) {
			throw new UnsupportedOperationException();
		}

		@Override
		public Object readValue(int typeID, Value value) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void addTrackable(TrackableSysType trackable) {
		}

		@Override
		public void flushLoads() {
		}
	}

	MemorySource source() {
		return new MemorySource(Config.create(dir.resolve("none.conf").toString()));
	}

	static TypeManager open(MemorySource source) {
		ClassLoader loader = TypeManagerTest.class.getClassLoader();
		ClassScanner scanner = new ClassScanner(source.getConfig(), null, loader);
		// Stored in the source so that getTypeManager returns it to any code holding the source.
		source.manager = new TypeManager(source, loader, scanner, null, null, e -> e, false);
		return source.manager;
	}

	static byte[] write(MemorySource source, EntityType type, Object obj) {
		return write(source, type, obj, false);
	}

	static byte[] write(MemorySource source, EntityType type, Object obj, boolean embeddedCircles) {
		// embeddedCircles decides whether an embedded object met twice is written once and shared,
		// or written in full each time.
		ObjectWriter writer = new ObjectWriter(source, embeddedCircles, true);
		writer.begin();
		type.writeVersioned(obj, 1, writer);
		return writer.toByteArray();
	}

	static Object read(TypeManager manager, EntityType type, byte[] record) {
		return read(manager, type, record, false);
	}

	static Object read(TypeManager manager, EntityType type, byte[] record, boolean embeddedCircles) {
		ValueReader reader = new ValueReader(manager, embeddedCircles);
		reader.setPendingContentEnabled(false);
		reader.setBytes(record);
		Object obj = type.newInstance();
		// readVersioned returns the version found in the header, which must be the 1 that write
		// stored.
		assertEquals(1L, type.readVersioned(obj, 0L, reader));
		return obj;
	}

	@Test
	void anInstanceIsWrittenAndReadBack() {
		MemorySource source = source();
		TypeManager manager = open(source);
		EntityType type = (EntityType) manager.getTypeOf(Person.class);
		assertTrue(type.isEntity());
		assertSame(type, manager.getTypeById(type.getId()));

		Person p = new Person();
		p.id = 7;
		p.name = "Ada";
		p.born = new Date(1_000_000_000_000L);
		p.color = Color.GREEN;
		p.address = new Address();
		p.address.street = "Main";
		p.address.number = 12;
		p.scores = new ArrayList<>(List.of(3, 1, 2));
		p.counts = new HashMap<>(Map.of("a", 1, "b", 2));
		p.colors = EnumSet.of(Color.RED, Color.BLUE);
		p.serial = 42L;
		p.marks = new Integer[] { 4, null, 6 };
		byte[] record = write(source, type, p);

		Person q = (Person) read(manager, type, record);
		assertEquals(0, q.id); // the key is not part of the content
		assertEquals("Ada", q.name);
		assertEquals(p.born, q.born);
		assertSame(Color.GREEN, q.color);
		assertEquals("Main", q.address.street);
		assertEquals(12, q.address.number);
		assertEquals(p.scores, q.scores);
		assertEquals(p.counts, q.counts);
		assertEquals(p.colors, q.colors);
		assertEquals(42L, q.serial);
		assertArrayEquals(p.marks, q.marks);
		// A Person with every field unset reads back with serial still null, so a null boxed Long
		// does not become 0.
		assertNull(((Person) read(manager, type, write(source, type, new Person()))).serial);

		// the schema saved by the first manager is read by a second one
		source.save();
		MemorySource reopened = source();
		// Copies the saved entries into a new source, so the second manager starts from the first
		// manager's schema.
		TypeData.Entry[] saved = new TypeData.Entry[source.entries.size()];
		source.entries.copyValues(saved);
		for (TypeData.Entry entry : saved) {
			reopened.entries.put(entry.getId(), entry);
		}
		TypeManager manager2 = open(reopened);
		EntityType type2 = (EntityType) manager2.getTypeOf(Person.class);
		// The class keeps its type id through the saved schema, so the earlier record reads with
		// the new manager.
		assertEquals(type.getId(), type2.getId());
		Person r = (Person) read(manager2, type2, record);
		assertEquals("Ada", r.name);
	}

	@Test
	void aSharedEmbeddedObjectIsWrittenOnceWithEmbeddedCircles() {
		MemorySource source = source();
		TypeManager manager = open(source);
		EntityType type = (EntityType) manager.getTypeOf(Pair.class);
		Pair p = new Pair();
		p.first = p.second = new Address();
		p.first.street = "Side";

		byte[] shared = write(source, type, p, true);
		Pair q = (Pair) read(manager, type, shared, true);
		// With embedded circles the one Address comes back as one object shared by both fields.
		assertSame(q.first, q.second);
		assertEquals("Side", q.first.street);

		byte[] copied = write(source, type, p, false);
		// Without them the Address is written twice, so the record is longer and reads back as two
		// separate objects.
		assertTrue(copied.length > shared.length);
		Pair r = (Pair) read(manager, type, copied, false);
		assertTrue(r.first != r.second);
		assertEquals("Side", r.second.street);
	}

	@Test
	void aRecordOfAnOlderVersionStillReads() {
		// The schema of Item as it was before the field 'added' was added
		MemorySource first = source();
		TypeManager manager = open(first);
		EntityType current = (EntityType) manager.getTypeOf(Item.class);
		TypeDefinition def = current.getDefinition();
		ObjectList kept = new ObjectList(4);
		// Keeps every member except added, giving the field list of the older class.
		for (FieldDef field : def.getMembers()) {
			if (!field.getName().equals("added")) {
				kept.add(field);
			}
		}
		FieldDef[] oldFields = new FieldDef[kept.size()];
		kept.toArray(oldFields);
		def.setMembers(oldFields);
		def.checksum = 0; // the cached checksum was of the current members
		ExtByteWriter schema = new ExtByteWriter(256);
		// The entry's bytes begin with the type category as an int, followed by the schema written
		// from the reduced definition.
		schema.writeInt(current.getCategory());
		current.writeSchema(schema);

		MemorySource source = source();
		// Stored under the current type id, so the second manager finds an older schema for Item.
		source.entries.put(current.getId(), new TypeData.Entry(current.getId(), schema.toByteArray()));
		TypeManager manager2 = open(source);
		EntityType type = (EntityType) manager2.getTypeOf(Item.class);
		assertEquals(current.getId(), type.getId());
		// The live class differs from the stored schema, so it becomes version 1 and the stored
		// schema its only old version.
		assertEquals(1, type.getVersionId());
		assertEquals(1, type.getOldVersions().length);

		// A record of version 0: the version header, then the only content field
		ObjectWriter writer = new ObjectWriter(source, false, false);
		writer.begin();
		writer.writeByte(0); // version 1
		writer.writeInt(0); // type version 0
		// Only name is written, since the old schema has no added field.
		writer.writeElement(manager2.getTypeOf(String.class), "old");
		Item item = (Item) read(manager2, type, writer.toByteArray());
		assertEquals("old", item.name);
		// A field the old version lacked keeps its Java default.
		assertEquals(0, item.added);

		// a record of the current version
		Item fresh = new Item();
		fresh.name = "new";
		fresh.added = 5;
		// A record of the live class carries version 1 and reads back both fields.
		Item back = (Item) read(manager2, type, write(source, type, fresh));
		assertEquals("new", back.name);
		assertEquals(5, back.added);
		// A null name survives the round trip as null.
		assertNull(((Item) read(manager2, type, write(source, type, new Item()))).name);
	}
}
