/*
 * Builds a throwaway class path in the temporary directory and checks how units are found and how
 * their classes and mappings are gathered. newLoader writes two roots, each with a
 * META-INF/persistence.xml, plus orm.xml, a listed mapping file, copied class files and a jar, and
 * returns a URLClassLoader over both roots. The first test asks PersistenceUnitRegistry.instance
 * for units by loader and name. The second passes the shop unit to a PersistenceUnitLoader, which
 * fills a MetadataRepository with generators, named queries and listeners.
 */
package com.fenvedex.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import jakarta.persistence.Embeddable;
import jakarta.persistence.Entity;
import jakarta.persistence.PrePersist;
import jakarta.persistence.spi.PersistenceUnitTransactionType;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Persistence units as the code reads them: persistence.xml per class loader, orm.xml and the
 * listed mapping files, and the annotated classes of the unit root and its jar files.
 */
class PersistenceUnitTest {

	/**
	 * Scanned and Plain are copied as class files into the unit root, and InJar only into the jar;
	 * Plain has no annotation and is expected to stay out of the managed classes.
	 */
	@Entity static class Scanned {}
	@Embeddable static class InJar {}
	static class Plain {}
	static class Audit {
		@PrePersist void before(Object entity) {}
		void loaded(Object entity) {}
	}

	/**
	 * Binary name prefix of the nested classes, with the dollar sign that also appears in their
	 * class file names.
	 */
	static final String PREFIX = PersistenceUnitTest.class.getName() + "$";

	@TempDir Path dir;

	@Test
	void unitsOfPersistenceXmlResolveOncePerLoader() throws Exception {
		ClassLoader loader = newLoader();
		PersistenceUnitInfoImpl unit = PersistenceUnitRegistry.instance.getUnit(loader, "shop");
		// A second lookup with the same loader returns the same unit object.
		assertSame(unit, PersistenceUnitRegistry.instance.getUnit(loader, "shop"));
		assertEquals(List.of("com.x.Listed"), unit.getManagedClassNames());
		assertEquals("v1", unit.getProperties().getProperty("p1"));
		assertEquals(PersistenceUnitTransactionType.JTA, unit.getTransactionType());
		assertEquals("3.2", unit.getPersistenceXMLSchemaVersion());
		// The root URL is the directory that holds META-INF, not the descriptor file.
		assertEquals(dir.resolve("root").toUri().toURL(), unit.getPersistenceUnitRootUrl());

		// a descriptor without namespace (validated as 2.0) in a second root of the same loader
		PersistenceUnitInfoImpl legacy = PersistenceUnitRegistry.instance.getUnit(loader, "legacy");
		assertEquals(PersistenceUnitTransactionType.RESOURCE_LOCAL, legacy.getTransactionType());
		assertEquals(List.of("com.z.Old"), legacy.getManagedClassNames());

		// An unknown unit name fails with UserException, but a name shaped as a database file path
		// is returned as a unit of that name.
		assertThrows(UserException.class, () -> PersistenceUnitRegistry.instance.getUnit(loader, "none"));
		String fileUnit = "db/a." + SystemInfo.productName.toLowerCase(); // a database file name
		assertEquals(fileUnit, PersistenceUnitRegistry.instance.getUnit(loader, fileUnit).getPersistenceUnitName());
	}

	@Test
	void mappingFilesAndScannedClassesMakeTheManagedClasses() throws Exception {
		ClassLoader loader = newLoader();
		MetadataRepository repository = new MetadataRepository();
		PersistenceUnitLoader unitLoader = new PersistenceUnitLoader(
			PersistenceUnitRegistry.instance.getUnit(loader, "shop"), new ReflectionClassLoader(loader), repository);

		String[] names = unitLoader.findManagedClassNames();
		Arrays.sort(names);
		// Managed classes come from the listed class and from the entities of both mapping files.
		// Item in orm.xml is qualified by its package element as pkg.Item, which shop-orm.xml
		// lists again. The rest are annotated classes scanned in the root and the jar.
		assertArrayEquals(new String[] { PREFIX + "InJar", PREFIX + "Scanned", "com.x.Listed", "com.y.Item2", "pkg.Item" }, names);
		// orm.xml is read before the listed file, and the first mapping of a class wins
		assertEquals("FIELD", unitLoader.getMappedClass("pkg.Item").getAttribute("fileAccess"));

		FetchGroup2[] generators = repository.getGeneratorDefs();
		assertEquals("seq", generators[0].getName());
		assertEquals(100, generators[0].getInitialValue());
		// The sequence generator gives no allocation size in the XML, so the 50 here is a default;
		// the table generator gives no initial value and gets 0.
		assertEquals(50, generators[0].getSize());
		assertEquals("tab", generators[1].getName());
		assertEquals(0, generators[1].getInitialValue());
		assertEquals(5, generators[1].getSize());

		NamedQuery query = repository.getQueryDefinitions()[0];
		assertEquals("Item.all", query.getName());
		assertEquals("SELECT i FROM Item i", query.getText());
		assertEquals("1000", query.getHint("jakarta.persistence.query.timeout"));

		// The Audit listener is a unit default from orm.xml; its annotated callback comes before
		// the one declared in the XML.
		ListenerDefinition listener = repository.getListeners()[0];
		assertEquals(PREFIX + "Audit", listener.getName());
		CallbackDef[] callbacks = listener.getCallbacks();
		assertEquals("before", callbacks[0].getName());
		assertEquals(1, callbacks[0].getEvent());
		assertEquals("loaded", callbacks[1].getName());
		assertEquals(7, callbacks[1].getEvent());
	}

	ClassLoader newLoader() throws Exception {
		Path root = dir.resolve("root"), old = dir.resolve("old");
		write(root.resolve("META-INF/persistence.xml"),
			"<persistence xmlns=\"https://jakarta.ee/xml/ns/persistence\" version=\"3.2\">"
			+ "<persistence-unit name=\"shop\" transaction-type=\"JTA\">"
			+ "<mapping-file>META-INF/shop-orm.xml</mapping-file><jar-file>lib/extra.jar</jar-file>"
			+ "<class>com.x.Listed</class><properties><property name=\"p1\" value=\"v1\"/></properties>"
			+ "</persistence-unit></persistence>");
		write(root.resolve("META-INF/orm.xml"),
			"<entity-mappings xmlns=\"https://jakarta.ee/xml/ns/persistence/orm\" version=\"3.2\">"
			+ "<persistence-unit-metadata><persistence-unit-defaults><entity-listeners>"
			+ "<entity-listener class=\"" + PREFIX + "Audit\"><post-load method-name=\"loaded\"/></entity-listener>"
			+ "</entity-listeners></persistence-unit-defaults></persistence-unit-metadata>"
			+ "<package>pkg</package><access>FIELD</access>"
			+ "<sequence-generator name=\"seq\" initial-value=\"100\"/>"
			+ "<named-query name=\"Item.all\"><query>SELECT i FROM Item i</query>"
			+ "<hint name=\"jakarta.persistence.query.timeout\" value=\"1000\"/></named-query>"
			+ "<entity class=\"Item\"/></entity-mappings>");
		write(root.resolve("META-INF/shop-orm.xml"),
			"<entity-mappings><access>PROPERTY</access><table-generator name=\"tab\" allocation-size=\"5\"/>"
			+ "<entity class=\"pkg.Item\"/><entity class=\"com.y.Item2\"/></entity-mappings>");
		for (String name : new String[] { "Scanned", "Plain" }) {
			// Copies the test's own compiled nested classes under their package path in the root
			// so that scanning finds them there.
			write(root.resolve(PREFIX.replace('.', '/') + name + ".class"), classBytes(name));
		}
		Files.createDirectories(root.resolve("lib"));
		try (OutputStream out = Files.newOutputStream(root.resolve("lib/extra.jar"));
				JarOutputStream jar = new JarOutputStream(out)) {
			jar.putNextEntry(new ZipEntry(PREFIX.replace('.', '/') + "InJar.class"));
			jar.write(classBytes("InJar"));
		}
		write(old.resolve("META-INF/persistence.xml"),
			"<?xml version=\"1.0\"?><persistence><persistence-unit name=\"legacy\">"
			+ "<class>com.z.Old</class></persistence-unit></persistence>");
		// Both roots sit on one loader, so lookups through it can reach both the shop and the
		// legacy descriptors.
		return new URLClassLoader(new URL[] { root.toUri().toURL(), old.toUri().toURL() }, getClass().getClassLoader());
	}

	static byte[] classBytes(String name) throws Exception {
		// Reads a nested class's bytecode as a resource next to this class's own class file.
		try (InputStream in = PersistenceUnitTest.class.getResourceAsStream("PersistenceUnitTest$" + name + ".class")) {
			return in.readAllBytes();
		}
	}

	static void write(Path path, String text) throws Exception {
		write(path, text.getBytes(StandardCharsets.UTF_8));
	}

	static void write(Path path, byte[] bytes) throws Exception {
		// Creates any missing parent directories first, so META-INF and package folders need no
		// separate step.
		Files.createDirectories(path.getParent());
		Files.write(path, bytes);
	}
}
