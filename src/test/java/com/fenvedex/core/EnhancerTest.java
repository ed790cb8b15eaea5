package com.fenvedex.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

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
		@Override
		protected ObjectManager newObjectManager(StorageEngine sto, TypeManager typeManager) {
			return new ObjectManager(getConfig(), this, sto, typeManager);
		}
	}

	@TempDir
	Path dir;

	final List<Factory> factories = new ArrayList<Factory>();

	@AfterEach
	void close() {
		for (Factory f : factories) {
			f.close();
		}
		factories.clear();
	}

	Factory open() {
		Factory f = new Factory();
		f.setConnectionURL(dir.resolve("books.db").toString());
		f.setNontransactionalRead(true);
		factories.add(f);
		return f;
	}

	/** Compiles the entity class into dir/classes and returns that folder. */
	Path compile() throws Exception {
		Path src = dir.resolve("src/enh/Book.java");
		Files.createDirectories(src.getParent());
		Files.writeString(src, BOOK);
		Path classes = dir.resolve("classes");
		Files.createDirectories(classes);
		JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
		// the entity needs the persistence annotations only
		String api = Path.of(jakarta.persistence.Entity.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
		int rc = javac.run(null, null, null, "-d", classes.toString(), "-cp", api, src.toString());
		assertEquals(0, rc);
		return classes;
	}

	@Test
	void enhancedClassesArePersistedReadBackAndTrackTheirChanges() throws Exception {
		Path classes = compile();
		Path classFile = classes.resolve("enh/Book.class");
		long plainSize = Files.size(classFile);

		// what the enhancer command does (com.fenvedex.Enhancer -s <folder>), without its exit
		PersistentEnhancer enhancer = new PersistentEnhancer(null);
		enhancer.enhance("-s", "-nomessage", classes.toString());
		assertEquals(0, enhancer.getExitCode());
		assertTrue(Files.size(classFile) > plainSize);

		URLClassLoader loader = new URLClassLoader(new URL[] { classes.toUri().toURL() }, getClass().getClassLoader());
		Class<?> book = loader.loadClass("enh.Book");
		assertTrue(TrackableUserType.class.isAssignableFrom(book));
		Method getId = book.getMethod("getId");
		Method getTitle = book.getMethod("getTitle");
		Method setTitle = book.getMethod("setTitle", String.class);

		Thread thread = Thread.currentThread();
		ClassLoader previous = thread.getContextClassLoader();
		thread.setContextClassLoader(loader);
		try {
			ObjectManager om = open().createObjectManager(null, null);
			om.beginTransaction();
			Object dune = book.getConstructor(String.class, int.class, double.class).newInstance("Dune", 412, 9.5);
			om.persistObject(dune, 2);
			om.commitTransaction();
			long id = (Long) getId.invoke(dune);
			assertTrue(id > 0);

			// the object holds its own tracker, and its type uses the enhanced methods
			EntityId tracker = (EntityId) ((Trackable) dune).__odbGetTracker();
			assertTrue(((EntityType) tracker.getType()).hasDelegate());

			om.beginTransaction();
			assertEquals("Dune", getTitle.invoke(dune));
			assertFalse(tracker.getState().isDirty());
			setTitle.invoke(dune, "Dune Messiah");
			// reported by the set accessor of the field, before any flush
			assertTrue(tracker.getState().isDirty());
			om.commitTransaction();
			om.close();
			close();

			ObjectManager om2 = open().createObjectManager(null, null);
			Object read = om2.retrieveByKey(book, id, false);
			assertNotSame(dune, read);
			assertTrue(book.isInstance(read));
			assertEquals("Dune Messiah", getTitle.invoke(read));
			assertEquals(412, book.getMethod("getPages").invoke(read));
			assertEquals(9.5, book.getMethod("getPrice").invoke(read));
			om2.close();
		} finally {
			thread.setContextClassLoader(previous);
		}
	}
}
