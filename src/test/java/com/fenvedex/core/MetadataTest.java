/*
 * Checks how a TypeDefinition is written to bytes and read back, how its checksum reacts to
 * changes, and how schema renames from a configuration file are applied to it. Each test starts
 * from person(), which builds a new definition on every call, so one test's changes never reach
 * another. bytesOf turns a definition into the byte form that the ByteReader constructor parses
 * back.
 */
package com.fenvedex.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MetadataTest {

	@TempDir
	Path dir;

	/**
	 * Builds a definition with one of each part the encoding carries: three members, an index on
	 * name, a fetch group, a callback, a named query with a hint and a generator, so a round trip
	 * exercises all of them.
	 */
	static TypeDefinition person() {
		FieldDef id = new FieldDef("id", TypeRef.resolve(long.class), 1, 0x10000, null, new GeneratedValue(4, "seq"));
		FieldDef name = new FieldDef("name", TypeRef.resolve(String.class), 3, 0, null, null);
		// The friend member names its type only by text, which is how a rename of the class
		// reaches it in renamesFromTheSchemaConfiguration.
		FieldDef friend = new FieldDef("friend", new StringValue2("com.example.Person"), 3, 16,
			new String[] { null, null, null, null, null, null }, null);
		ObjectList groups = new ObjectList(1);
		groups.add(new FetchGroup("detail", new String[] { "default" },
			new FetchPath[] { new FetchPath("friend", 2) }, false, false));
		ObjectList callbacks = new ObjectList(1);
		callbacks.add(new CallbackDef(1, "beforePersist"));
		NamedQuery query = new NamedQuery("Person.all", "JPQL", "SELECT p FROM Person p").addHint("timeout", "5");
		FetchGroup2 generator = new FetchGroup2("seq", 100, 50, null);
		// The slot index is written and read back, as the first test checks, but left out of the
		// checksum, as the second test checks.
		generator.setSlotIx(7);
		return new TypeDefinition("com.example.Person").setFlags(1).setEntityName("Person")
			.setMembers(id, name, friend)
			.setIndexes(new IndexDescriptor2(null, new String[] { "name" }, false))
			.setFetchGroups(groups).setCallbacks(callbacks)
			.setQueryDefs(new NamedQuery[] { query }).setGeneratorDefs(generator);
	}

	static byte[] bytesOf(TypeDefinition def) {
		ExtByteWriter writer = new ExtByteWriter(256);
		def.write(writer, true);
		return writer.toByteArray();
	}

	@Test
	void writtenDefinitionReadsBackTheSame() {
		TypeDefinition def = person();
		byte[] bytes = bytesOf(def);
		// Parses the bytes just written; re-encoding the copy must give the same bytes, so any
		// part dropped or read out of order fails the first assertion.
		TypeDefinition copy = new TypeDefinition(new ByteReader(bytes));

		assertArrayEquals(bytes, bytesOf(copy));
		assertEquals(def.getChecksum(), copy.getChecksum());
		copy.checksum = 0; // recomputed from the content read back
		assertEquals(def.getChecksum(), copy.getChecksum());

		assertEquals("Person", copy.getEntityName());
		assertEquals(3, copy.getMembers().length);
		assertTrue(copy.getMembers()[0].isPrimaryKey());
		assertEquals("seq", copy.getMembers()[0].getGenerator().getGeneratorName());
		assertFalse(copy.getMembers()[0].getGenerator().isDeferred());
		assertTrue(copy.getMembers()[1].isStored());
		assertFalse(copy.getMembers()[2].isEager());
		assertEquals(2, copy.getFetchGroup("detail").getPaths()[0].getRecursionDepth());
		// The hints follow the reserved int of a named query:
		assertEquals(def.getQueryDefs()[0], copy.getQueryDefs()[0]);
		assertEquals("5", copy.getQueryDefs()[0].getHint("timeout"));
		assertEquals(def.getGeneratorDefs()[0], copy.getGeneratorDefs()[0]);
		assertEquals(7, copy.getGeneratorDefs()[0].getSlotIx());
		assertEquals(1, copy.getCallbacks()[0].getEvent());
	}

	@Test
	void checksumIgnoresWhatTheDatabaseAssigns() {
		// Two definitions built the same way must share a checksum even when the generator slot
		// and the index's active flag differ, while changing the type flags from 1 to 2 must
		// change it.
		TypeDefinition def = person();
		long checksum = def.getChecksum();
		TypeDefinition other = person();
		other.getGeneratorDefs()[0].setSlotIx(9);
		other.getIndexes()[0].setActive(false);
		assertEquals(checksum, other.getChecksum());
		assertNotEquals(checksum, person().setFlags(2).getChecksum());
	}

	@Test
	void renamesFromTheSchemaConfiguration() throws Exception {
		String base = dir.toString();
		Path conf = dir.resolve("test.conf");
		// The configuration puts temp, log and archive files under the test directory and renames
		// package com.example to com.acme, class Person to Human and its field name to fullName.
		Files.write(conf, ("<conf>\n"
			+ "  <general>\n"
			+ "    <temp path=\"" + base + File.separator + "tmp\" />\n"
			+ "    <log path=\"" + base + File.separator + "log\" max=\"8mb\" stdout=\"false\" stderr=\"false\" />\n"
			+ "    <log-archive path=\"" + base + File.separator + "archive\" retain=\"90\" />\n"
			+ "    <logger name=\"*\" level=\"info\" />\n"
			+ "  </general>\n"
			+ "  <schema>\n"
			+ "    <package name=\"com.example\" new-name=\"com.acme\">\n"
			+ "      <class name=\"Person\" new-name=\"Human\">\n"
			+ "        <field name=\"name\" new-name=\"fullName\" />\n"
			+ "      </class>\n"
			+ "    </package>\n"
			+ "  </schema>\n"
			+ "</conf>\n").getBytes(StandardCharsets.UTF_8));
		Config config = Config.create(conf.toString());

		TypeDefinition def = person();
		long checksum = def.getChecksum();
		// Collects each renamed field as old name to new name; applyRenames returns true because
		// something was renamed.
		ObjectHashMap renames = new ObjectHashMap();
		assertTrue(def.applyRenames(config, renames));

		assertEquals("com.acme.Human", def.getName());
		assertEquals("fullName", renames.get("name"));
		assertEquals("fullName", def.getMembers()[1].getName());
		// The rename also reaches the member that refers to the class by its text and the field
		// list of the index, so the checksum no longer matches.
		assertEquals("com.acme.Human", def.getMembers()[2].getTypeRef().getText());
		assertArrayEquals(new String[] { "fullName" }, def.getIndexes()[0].getFieldNames());
		assertNotEquals(checksum, def.getChecksum());

		// The new names are not renamed again:
		assertFalse(def.applyRenames(config, new ObjectHashMap()));
	}
}
