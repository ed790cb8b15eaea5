/*
 * Builds a type manager over an in-memory metadata source and asks it for the types of entity,
 * embeddable, enum, boxed, date and container classes. A second manager is then opened from the
 * change records the first one left. Source holds a fixed array of entries, and the manager helper
 * passes each test's class loader to both the manager and its class scanner. Date conversion and
 * sequence numbering are tested on their own, without a manager.
 */
package com.fenvedex.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvedex.spi.OType;
import com.fenvedex.spi.Synthetic;
import com.fenvedex.spi.TrackableSysType;

import jakarta.persistence.Embeddable;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;

import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Type sessions: the categories and ids of the types they build, the schema records they leave,
 * reading those records back (with synthetic classes when the classes are gone), tracked
 * containers, date values read as any date class, and sequences.
 */
class TypeSessionTest {

	enum Size { SMALL, LARGE }

	@Embeddable
	public static class Part {
		String label;
		public Part() {
		}
	}

	@Entity
	public static class Box {
		@Id
		long id;
		String name;
		Size size;
		public Box() {
		}
	}

	static final class Source implements MetadataSource {
		final Config config = Config.load(null);
		final TypeData data;

		Source(TypeData.Entry[] entries) {
			data = new TypeData(entries);
		}

		@Override
		public Config getConfig() {
			return config;
		}

		@Override
		public TypeData loadData(int knownCount) {
			// Returns the data unless the caller already knows at least as many entries as it
			// holds. A known count of 0 always gets the data, even when the array is empty.
			return (knownCount > 0 && knownCount >= data.getEntries().length) ? null : data;
		}
	}

	static TypeManager manager(Source source, ClassLoader loader) {
		// The manager and the scanner get the same loader, so a loader that cannot see the test
		// classes affects both.
		return new TypeManager(source, loader, new ClassScanner(source.getConfig(), null, loader), null, null, e -> e, false);
	}

	@Test
	void buildsTypesByCategoryAndReadsTheirRecordsBack() {
		Source source = new Source(new TypeData.Entry[0]);
		ClassLoader loader = getClass().getClassLoader();
		TypeManager tm = manager(source, loader);
		OType box = tm.getTypeOf(Box.class);
		assertTrue(box.isEntity());
		assertTrue(tm.getTypeOf(Part.class).isEmbeddable());
		assertTrue(tm.getTypeOf(Size.class).isEnum());
		// Built-in classes report the fixed negative ids asserted here.
		assertEquals(-75, tm.getTypeOf(Integer.class).getId());
		assertEquals(-36, tm.getTypeOf(LocalDate.class).getId());
		// Five lookups leave three change records, so the two classes with fixed ids are expected
		// to add none.
		assertEquals(3, source.data.getChanges().length);

		// A fresh source seeded with those changes reopens the schema. The second manager finds
		// Box by its stored id and binds it to the loaded class, and a later lookup by class
		// returns that same type object.
		TypeManager reopened = manager(new Source(source.data.getChanges()), loader);
		OType box2 = reopened.getTypeById(box.getId());
		assertEquals(Box.class, box2.getSysType());
		assertSame(box2, reopened.getTypeOf(Box.class));
	}

	@Test
	void storedTypeWithoutItsClassGetsASyntheticClass() throws Exception {
		Source source = new Source(new TypeData.Entry[0]);
		TypeManager tm = manager(source, getClass().getClassLoader());
		int id = tm.getTypeOf(Box.class).getId();

		// A loader with no URLs whose parent is the platform loader cannot see the test classes,
		// so the stored Box entry has no class to bind to.
		ClassLoader bare = new URLClassLoader(new URL[0], ClassLoader.getPlatformClassLoader());
		TypeManager other = manager(new Source(source.data.getChanges()), bare);
		// The manager instead returns a generated class with the same name that implements
		// Synthetic and declares the stored fields.
		Class c = other.getTypeById(id).getSysType();
		assertEquals(Box.class.getName(), c.getName());
		assertTrue(Synthetic.class.isAssignableFrom(c));
		Field name = c.getDeclaredField("name");
		assertEquals(String.class, name.getType());
		name.setAccessible(true);
		// A new instance leaves the String field at its default of null.
		assertNull(name.get(((EntityType) other.getTypeById(id)).newInstance()));
	}

	@Test
	void dateValuesReadAsEveryDateClass() {
		// -36 is the same id the manager gave LocalDate above.
		DateType localDate = new DateType(-36, LocalDate.class, null);
		DateType date = new DateType(-30, java.util.Date.class, null);
		// One DateValue built from an epoch day count converts to both LocalDate and
		// java.util.Date; the Date check compares against the value's own millis.
		DateValue day = new DateValue((int) LocalDate.of(2020, 2, 29).toEpochDay());
		assertEquals(LocalDate.of(2020, 2, 29), localDate.toObject(day));
		assertEquals(day.millis(), ((java.util.Date) date.toObject(day)).getTime());
		// Built from the long 86400000, one day in milliseconds, the value reads as 1970-01-02, so
		// the long constructor takes milliseconds where the int one takes days.
		assertEquals(LocalDate.of(1970, 1, 2), localDate.toObject(new DateValue(86400000L)));
	}

	@Test
	void containerTypesMakeTrackedContainersThatLoadTheirContentOnFirstUse() {
		TypeManager tm = manager(new Source(new TypeData.Entry[0]), getClass().getClassLoader());
		OType list = tm.getTypeOf(new TypeSpec(List.class, null, String.class, null));
		assertTrue(list.isCollection());
		TrackableSysType tracked = (TrackableSysType) list.newInstance();
		assertSame(TrackedArrayList.class, tracked.getClass());
		// The content is passed as an array. Comparing with List.of loads it, after which
		// __odbGetContent returns null.
		tracked.__odbInit(null, null, null, list, new Object[] { "a", "b" });
		assertEquals(List.of("a", "b"), tracked);
		assertNull(tracked.__odbGetContent());
		// writeReplace hands out a plain ArrayList, so the serialized form carries no tracked
		// class.
		assertSame(ArrayList.class, tracked.writeReplace().getClass());
		assertTrue(tm.getTypeOf(new TypeSpec(Map.class, String.class, Size.class, null)).isMap());
	}

	@Test
	void sequencesStartAtTheirInitialValue() {
		Sequence auto = new Sequence(null, "$auto", 22, 0, 1);
		// With 0 as the third argument the first value is 1, and each call adds one.
		assertEquals(1, auto.nextValue());
		assertEquals(2, auto.nextValue());
		Sequence seq = new Sequence(null, "seq", 1, 100, 50);
		// With 100 as the third argument the first value is 100.
		assertEquals(100, seq.nextValue());
		seq.setCurrentValue(7);
		// Setting the current value to 7, below the values already handed out, does not move the
		// sequence back: the next value is still 101.
		assertEquals(101, seq.nextValue());
	}
}
