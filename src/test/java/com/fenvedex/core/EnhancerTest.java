/*
 * Compiles small entity sources with the system Java compiler, runs PersistentEnhancer over the
 * output folder and loads the result through a new URLClassLoader. Each test persists instances
 * through a plain ObjectManagerFactory, or a JPA factory, changes them through their own methods
 * by reflection, and reads them back with another manager to see that the change was committed.
 * The context class loader points at the new loader during each test and is restored in finally;
 * factories from open are closed after each test. The sources cover plain fields, embedded
 * objects, a mapped superclass, collections, arrays and a missing reference.
 */
package com.fenvedex.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import jakarta.persistence.EntityManagerFactory;
import jakarta.persistence.EntityNotFoundException;
import jakarta.persistence.Persistence;
import jakarta.persistence.PersistenceConfiguration;

import com.fenvedex.spi.Trackable;
import com.fenvedex.spi.TrackableUserType;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The enhancer: an annotated entity class is compiled, enhanced in place by the enhancer
 * command, loaded, persisted and read back through an object manager factory; a change of an
 * enhanced field is reported by the class itself, so the object is dirty before any comparison
 * with a snapshot.
 */
class EnhancerTest {

	/**
	 * Book has a generated id, so the id is only known after the commit; its getters and setters
	 * let reflection read and change its fields.
	 */
	static final String BOOK = "package enh;\n"
			+ "import jakarta.persistence.*;\n"
			+ "@Entity public class Book {\n"
			+ "  @Id @GeneratedValue long id;\n"
			+ "  String title;\n"
			+ "  int pages;\n"
			+ "  double price;\n"
			+ "  public Book() {}\n"
			+ "  public Book(String title, int pages, double price) { this.title = title; this.pages = pages; this.price = price; }\n"
			+ "  public long getId() { return id; }\n"
			+ "  public String getTitle() { return title; }\n"
			+ "  public void setTitle(String title) { this.title = title; }\n"
			+ "  public int getPages() { return pages; }\n"
			+ "  public double getPrice() { return price; }\n"
			+ "}\n";

	/** A factory of plain object managers (no JPA or JDO layer). */
	static final class Factory extends ObjectManagerFactory {
		/**
		 * Builds a bare ObjectManager over the storage engine and type manager the factory passes
		 * in.
		 */
		@Override
		protected ObjectManager newObjectManager(StorageEngine sto, TypeManager typeManager) {
			return new ObjectManager(getConfig(), this, sto, typeManager);
		}
	}

	@TempDir
	Path dir;

	/**
	 * Every factory from open, closed and cleared by close after each test, and also mid-test
	 * where a reopened factory must read from the file.
	 */
	final List<Factory> factories = new ArrayList<Factory>();

	@AfterEach
	void close() {
		for (Factory f : factories) {
			f.close();
		}
		factories.clear();
	}

	/**
	 * Each factory opens books.db in the test's folder, so a factory opened after close reads what
	 * an earlier one committed. Nontransactional read is on, and the tests call retrieveByKey
	 * outside any transaction.
	 */
	Factory open() {
		Factory f = new Factory();
		f.setConnectionURL(dir.resolve("books.db").toString());
		f.setNontransactionalRead(true);
		factories.add(f);
		return f;
	}

	/** Compiles the entity class into dir/classes and returns that folder. */
	Path compile() throws Exception {
		return compile("Book", BOOK);
	}

	/** Compiles classes of package enh, given as pairs of simple name and source, into dir/classes. */
	Path compile(String... namesAndSources) throws Exception {
		List<String> args = new ArrayList<String>();
		Path classes = dir.resolve("classes");
		Files.createDirectories(classes);
		// the entity needs the persistence annotations only
		String api = Path.of(jakarta.persistence.Entity.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
		args.addAll(List.of("-d", classes.toString(), "-cp", api));
		// Arguments come in pairs: even indexes are simple class names, odd ones their source
		// text, written under src/enh to match package enh.
		for (int i = 0; i < namesAndSources.length; i += 2) {
			Path src = dir.resolve("src/enh/" + namesAndSources[i] + ".java");
			Files.createDirectories(src.getParent());
			Files.writeString(src, namesAndSources[i + 1]);
			args.add(src.toString());
		}
		JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
		// run returns 0 on success; null streams mean the compiler uses the standard input, output
		// and error.
		int rc = javac.run(null, null, null, args.toArray(new String[0]));
		assertEquals(0, rc);
		return classes;
	}

	/** Compiles and enhances classes of package enh (as compile) and loads them by a new class loader. */
	URLClassLoader enhanced(String... namesAndSources) throws Exception {
		Path classes = compile(namesAndSources);
		PersistentEnhancer enhancer = new PersistentEnhancer(null);
		enhancer.enhance("-s", "-nomessage", classes.toString());
		assertEquals(0, enhancer.getExitCode());
		// The test's loader is the parent, so shared types such as Trackable and TrackableUserType
		// resolve to the same classes the test casts to.
		return new URLClassLoader(new URL[] { classes.toUri().toURL() }, getClass().getClassLoader());
	}

	@Test
	void enhancedClassesArePersistedReadBackAndTrackTheirChanges() throws Exception {
		Path classes = compile();
		Path classFile = classes.resolve("enh/Book.class");
		// Size before enhancement, for the check that the enhanced file is larger.
		long plainSize = Files.size(classFile);

		// what the enhancer command does (com.fenvedex.Enhancer -s <folder>), without its exit
		PersistentEnhancer enhancer = new PersistentEnhancer(null);
		// The class files are rewritten in the same folder, as the size check after this shows.
		enhancer.enhance("-s", "-nomessage", classes.toString());
		assertEquals(0, enhancer.getExitCode());
		assertTrue(Files.size(classFile) > plainSize);

		URLClassLoader loader = new URLClassLoader(new URL[] { classes.toUri().toURL() }, getClass().getClassLoader());
		Class<?> book = loader.loadClass("enh.Book");
		// Enhancement makes Book implement TrackableUserType.
		assertTrue(TrackableUserType.class.isAssignableFrom(book));
		Method getId = book.getMethod("getId");
		Method getTitle = book.getMethod("getTitle");
		Method setTitle = book.getMethod("setTitle", String.class);

		Thread thread = Thread.currentThread();
		ClassLoader previous = thread.getContextClassLoader();
		// The loader of the enhanced classes is the context loader while the factory runs; the
		// previous one comes back in finally.
		thread.setContextClassLoader(loader);
		try {
			ObjectManager om = open().createObjectManager(null, null);
			om.beginTransaction();
			Object dune = book.getConstructor(String.class, int.class, double.class).newInstance("Dune", 412, 9.5);
			om.persistObject(dune, 2);
			om.commitTransaction();
			// The generated id is assigned by the commit, so it is read only after it.
			long id = (Long) getId.invoke(dune);
			assertTrue(id > 0);

			// the object holds its own tracker, and its type uses the enhanced methods
			EntityId tracker = (EntityId) ((Trackable) dune).__odbGetTracker();
			assertTrue(((EntityType) tracker.getType()).hasDelegate());

			om.beginTransaction();
			assertEquals("Dune", getTitle.invoke(dune));
			// Reading a field inside a transaction leaves the object clean.
			assertFalse(tracker.getState().isDirty());
			setTitle.invoke(dune, "Dune Messiah");
			// reported by the set accessor of the field, before any flush
			assertTrue(tracker.getState().isDirty());
			om.commitTransaction();
			om.close();
			// Closing every factory makes the next open read from the file rather than from state
			// held by this one.
			close();

			ObjectManager om2 = open().createObjectManager(null, null);
			Object read = om2.retrieveByKey(book, id, false);
			// A new factory and manager give a new instance, filled from the stored record.
			assertNotSame(dune, read);
			assertTrue(book.isInstance(read));
			assertEquals("Dune Messiah", getTitle.invoke(read));
			assertEquals(412, book.getMethod("getPages").invoke(read));
			// pages and price, never changed, come back as stored alongside the changed title.
			assertEquals(9.5, book.getMethod("getPrice").invoke(read));
			om2.close();
		} finally {
			thread.setContextClassLoader(previous);
		}
	}

	/**
	 * Shop keeps its city in an embedded Place; setCity changes a field inside the embedded
	 * object, while setPlace replaces the object.
	 */
	static final String SHOP = "package enh;\n"
			+ "import jakarta.persistence.*;\n"
			+ "@Entity public class Shop {\n"
			+ "  @Id long id;\n"
			+ "  @Embedded Place place;\n"
			+ "  public Shop() {}\n"
			+ "  public Shop(long id, String city) { this.id = id; this.place = new Place(city); }\n"
			+ "  public String getCity() { return place.city; }\n"
			+ "  public void setCity(String city) { place.city = city; }\n"
			+ "  public void setPlace(String city) { place = new Place(city); }\n"
			+ "}\n";

	static final String PLACE = "package enh;\n"
			+ "import jakarta.persistence.*;\n"
			+ "@Embeddable public class Place {\n"
			+ "  String city;\n"
			+ "  public Place() {}\n"
			+ "  public Place(String city) { this.city = city; }\n"
			+ "}\n";

	/** Commits a change of the city of a shop, then reads the city back by another manager. */
	String changeCity(Class<?> shop, Factory f, ObjectManager om, Object s, String city) throws Exception {
		om.beginTransaction();
		shop.getMethod("setCity", String.class).invoke(s, city);
		om.commitTransaction();
		// Always reads shop id 1 through a fresh manager, so the city returned comes from what the
		// commit wrote rather than from s.
		ObjectManager other = f.createObjectManager(null, null);
		try {
			return (String) shop.getMethod("getCity").invoke(other.retrieveByKey(shop, 1L, false));
		} finally {
			other.close();
		}
	}

	@Test
	void changesInsideEmbeddedObjectsOfEnhancedEntitiesAreCommitted() throws Exception {
		URLClassLoader loader = enhanced("Shop", SHOP, "Place", PLACE);
		Class<?> shop = loader.loadClass("enh.Shop");
		Thread thread = Thread.currentThread();
		ClassLoader previous = thread.getContextClassLoader();
		thread.setContextClassLoader(loader);
		try {
			Factory f = open();
			ObjectManager om = f.createObjectManager(null, null);
			om.beginTransaction();
			Object s = shop.getConstructor(long.class, String.class).newInstance(1L, "Oslo");
			om.persistObject(s, 2);
			om.commitTransaction();
			// the embedded object was persisted with the entity in this session
			assertEquals("Rome", changeCity(shop, f, om, s, "Rome"));
			// the embedded object was assigned to the stored entity
			om.beginTransaction();
			shop.getMethod("setPlace", String.class).invoke(s, "Paris");
			om.commitTransaction();
			// Lima returns only if a change inside the newly assigned Place is committed, not just
			// the assignment itself.
			assertEquals("Lima", changeCity(shop, f, om, s, "Lima"));
			om.close();
		} finally {
			thread.setContextClassLoader(previous);
		}
	}

	static final String BASE = "package enh;\n"
			+ "import jakarta.persistence.*;\n"
			+ "@MappedSuperclass public abstract class Base {\n"
			+ "  @Id long id;\n"
			+ "  String created;\n"
			+ "  public long getId() { return id; }\n"
			+ "}\n";

	/**
	 * Note inherits id and created from the abstract mapped superclass Base; both classes are
	 * compiled and enhanced together.
	 */
	static final String NOTE = "package enh;\n"
			+ "import jakarta.persistence.*;\n"
			+ "@Entity public class Note extends Base {\n"
			+ "  String text;\n"
			+ "  public Note() {}\n"
			+ "  public Note(long id, String text) { this.id = id; this.created = \"now\"; this.text = text; }\n"
			+ "  public String getText() { return text; }\n"
			+ "}\n";

	@Test
	void subclassesOfAbstractEnhancedClassesUseTheirEnhancement() throws Exception {
		URLClassLoader loader = enhanced("Base", BASE, "Note", NOTE);
		Class<?> note = loader.loadClass("enh.Note");
		Thread thread = Thread.currentThread();
		ClassLoader previous = thread.getContextClassLoader();
		thread.setContextClassLoader(loader);
		try {
			Factory f = open();
			ObjectManager om = f.createObjectManager(null, null);
			om.beginTransaction();
			Object n = note.getConstructor(long.class, String.class).newInstance(3L, "hello");
			om.persistObject(n, 2);
			om.commitTransaction();
			EntityId tracker = (EntityId) ((Trackable) n).__odbGetTracker();
			assertTrue(((EntityType) tracker.getType()).hasDelegate());
			ObjectManager other = f.createObjectManager(null, null);
			// Read by another manager while om is still open.
			assertEquals("hello", note.getMethod("getText").invoke(other.retrieveByKey(note, 3L, false)));
			other.close();
			om.close();
		} finally {
			thread.setContextClassLoader(previous);
		}
	}

	/**
	 * Only tags is annotated as an element collection; counts and ranks are plain map fields. trim
	 * changes all three through views: a subList cleared, a key removed through keySet, and a
	 * value set through an entry of entrySet.
	 */
	static final String BAG = "package enh;\n"
			+ "import jakarta.persistence.*;\n"
			+ "import java.util.*;\n"
			+ "@Entity public class Bag {\n"
			+ "  @Id long id;\n"
			+ "  @ElementCollection List<String> tags = new ArrayList<String>();\n"
			+ "  Map<String, Integer> counts = new HashMap<String, Integer>();\n"
			+ "  TreeMap<String, Integer> ranks = new TreeMap<String, Integer>();\n"
			+ "  public Bag() {}\n"
			+ "  public Bag(long id) { this.id = id; tags.add(\"a\"); counts.put(\"x\", 1); counts.put(\"y\", 2); ranks.put(\"k\", 1); }\n"
			+ "  public void tag(String t) { tags.add(t); }\n"
			+ "  public List<String> getTags() { return tags; }\n"
			+ "  public void trim() { tags.subList(0, 1).clear(); counts.keySet().remove(\"x\"); ranks.entrySet().iterator().next().setValue(9); }\n"
			+ "  public String show() { return tags + \" \" + counts + \" \" + ranks; }\n"
			+ "}\n";

	@Test
	void changesInsideCollectionsOfEnhancedEntitiesAreCommitted() throws Exception {
		URLClassLoader loader = enhanced("Bag", BAG);
		Class<?> bag = loader.loadClass("enh.Bag");
		Thread thread = Thread.currentThread();
		ClassLoader previous = thread.getContextClassLoader();
		thread.setContextClassLoader(loader);
		try {
			Factory f = open();
			ObjectManager om = f.createObjectManager(null, null);
			om.beginTransaction();
			Object b = bag.getConstructor(long.class).newInstance(1L);
			om.persistObject(b, 2);
			om.commitTransaction();
			// the list was persisted with the entity in this session: it reports no change
			om.beginTransaction();
			// Adds to the list of an entity persisted by this same manager.
			bag.getMethod("tag", String.class).invoke(b, "b");
			om.commitTransaction();
			ObjectManager other = f.createObjectManager(null, null);
			assertEquals(List.of("a", "b"), new ArrayList<Object>((List<?>) bag.getMethod("getTags").invoke(other.retrieveByKey(bag, 1L, false))));
			// changes through the views of the lists and maps that a manager read
			other.beginTransaction();
			// trim runs on an instance this manager read, so the changes go through the lists and
			// maps filled from the store.
			bag.getMethod("trim").invoke(other.retrieveByKey(bag, 1L, false));
			other.commitTransaction();
			other.close();
			other = f.createObjectManager(null, null);
			// Expected: the first tag is gone, x is removed from counts, and the rank of k is set
			// to 9.
			assertEquals("[b] {y=2} {k=9}", bag.getMethod("show").invoke(other.retrieveByKey(bag, 1L, false)));
			other.close();
			om.close();
		} finally {
			thread.setContextClassLoader(previous);
		}
	}

	/**
	 * Row holds an int array and, when built with withStops, an array of embedded Place objects;
	 * set writes element 0 of each, so only an element changes while the array reference stays.
	 */
	static final String ROW = "package enh;\n"
			+ "import jakarta.persistence.*;\n"
			+ "@Entity public class Row {\n"
			+ "  @Id long id;\n"
			+ "  int[] nums = { 1, 2 };\n"
			+ "  Place[] stops;\n"
			+ "  public Row() {}\n"
			+ "  public Row(long id, boolean withStops) { this.id = id; if (withStops) stops = new Place[] { new Place(\"Oslo\") }; }\n"
			+ "  public void set(int n, String city) { nums[0] = n; if (stops != null) stops[0] = new Place(city); }\n"
			+ "  public String get() { return nums[0] + \" \" + (stops != null ? stops[0].city : \"-\"); }\n"
			+ "}\n";

	/** Commits a change of the array elements of a row, then reads them back by another manager. */
	String changeElements(Class<?> row, Factory f, ObjectManager om, long id, Object r, int n, String city) throws Exception {
		om.beginTransaction();
		row.getMethod("set", int.class, String.class).invoke(r, n, city);
		om.commitTransaction();
		// As in changeCity, the row is read back by id through a fresh manager.
		ObjectManager other = f.createObjectManager(null, null);
		try {
			return (String) row.getMethod("get").invoke(other.retrieveByKey(row, id, false));
		} finally {
			other.close();
		}
	}

	@Test
	void changesInsideArraysOfEnhancedEntitiesAreCommitted() throws Exception {
		URLClassLoader loader = enhanced("Row", ROW, "Place", PLACE);
		Class<?> row = loader.loadClass("enh.Row");
		Thread thread = Thread.currentThread();
		ClassLoader previous = thread.getContextClassLoader();
		thread.setContextClassLoader(loader);
		try {
			Factory f = open();
			ObjectManager om = f.createObjectManager(null, null);
			om.beginTransaction();
			// Row 1 has no stops, so get shows "-" for it; row 2 starts with Oslo.
			Object r1 = row.getConstructor(long.class, boolean.class).newInstance(1L, false);
			Object r2 = row.getConstructor(long.class, boolean.class).newInstance(2L, true);
			om.persistObject(r1, 2);
			om.persistObject(r2, 2);
			om.commitTransaction();
			// the array was persisted with the entity in this session
			assertEquals("5 -", changeElements(row, f, om, 1L, r1, 5, "Rome"));
			om.close();
			// the arrays were read (an int array, an array of embedded objects)
			ObjectManager om2 = f.createObjectManager(null, null);
			// om2 reads each row first, so the changes go into arrays filled from the store rather
			// than those built in the constructor.
			assertEquals("6 -", changeElements(row, f, om2, 1L, om2.retrieveByKey(row, 1L, false), 6, "Rome"));
			// Row 2 changes both arrays: 7 in nums and a new Place with Lima in stops.
			assertEquals("7 Lima", changeElements(row, f, om2, 2L, om2.retrieveByKey(row, 2L, false), 7, "Lima"));
			om2.close();
		} finally {
			thread.setContextClassLoader(previous);
		}
	}

	@Test
	void aReferenceToAMissingEnhancedEntityFailsAtItsFirstAccessAsNotFound() throws Exception {
		URLClassLoader loader = enhanced("Book", BOOK);
		Class<?> book = loader.loadClass("enh.Book");
		Thread thread = Thread.currentThread();
		ClassLoader previous = thread.getContextClassLoader();
		thread.setContextClassLoader(loader);
		// A JPA factory over a new file, jpa.db, in which no Book has ever been stored.
		EntityManagerFactory emf = Persistence.createEntityManagerFactory(new PersistenceConfiguration("books")
				.managedClass(book).property(PersistenceConfiguration.JDBC_URL, dir.resolve("jpa.db").toString()));
		try {
			// getReference for id 777 returns without error; the miss shows only when a method of
			// the reference runs.
			Object ref = emf.createEntityManager().getReference(book, 777L);
			InvocationTargetException e = assertThrows(InvocationTargetException.class, () -> book.getMethod("getTitle").invoke(ref));
			// Reflection wraps what getTitle throws, so the cause is the EntityNotFoundException.
			assertInstanceOf(EntityNotFoundException.class, e.getCause());
		} finally {
			emf.close();
			thread.setContextClassLoader(previous);
		}
	}
}
