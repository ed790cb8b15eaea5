/*
 * Checks three parts of object loading. A TypeVisitor subclass walks a small object graph and
 * records each reachable entity once, comparing by identity so a cycle stops the walk. IndexHints
 * serves as a visited set that holds distinct but equal objects separately, keeps every member
 * when it grows, and can be cleared. The collection, map, array and empty fetch runners pass what
 * they hold to a recording FieldTable, which keeps each reference with the depth it was given.
 */
package com.fenvedex.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvedex.spi.OType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Loading support of the object managers: the visited set of a fetch walk compares by identity,
 * and containers without a fetch callback pass each reference they hold to the fetch runner at
 * their own fetch depth.
 */
class EntityLoadingTest {

	/** Two distinct objects that are equal. */
	static final class Same {
		/**
		 * Every Same equals every other Same and all share hash code 1, so any set that goes by
		 * equals would treat them as one member; only an identity comparison tells them apart.
		 */
		@Override
		public boolean equals(Object o) {
			return o instanceof Same;
		}

		@Override
		public int hashCode() {
			return 1;
		}
	}

	/** Records the references a fetch passes on. */
	static final class Recorder implements FieldTable {
		/**
		 * loaded and depths are filled together, so entry i of each describes the i-th
		 * loadReference call.
		 */
		final List<Object> loaded = new ArrayList<>();
		final List<Integer> depths = new ArrayList<>();

		/**
		 * The other FieldTable members do nothing; the fetch runners are only checked through
		 * loadReference.
		 */
		public Object getCascadeRoot() {
			return null;
		}

		public void cascadeCollection(ClassProvider p, OType t, int d, FetchCallback c, FetchCallback n) {
		}

		public void registerCollectionLoad(ClassProvider p, int d, FetchCallback c, FetchCallback n) {
		}

		public void registerFieldLoad(Object c, Object o, ObjectMember m, int d, FetchCallback n) {
		}

		public void loadReference(Object value, int fetchDepth, FetchCallback callback) {
			loaded.add(value);
			depths.add(fetchDepth);
		}
	}

	@Entity
	static class Node {
		@Id
		long id;
		Node parent;
		List<Node> children = new ArrayList<>();
	}

	@TempDir
	Path dir;

	/** Collects the entities reachable from a root, each once. */
	static final class Reach extends TypeVisitor {
		final List<Object> seen = new ArrayList<>();

		Reach(TypeManager manager) {
			super(manager, 0, true, true);
		}

		@Override
		public void visit(Object value) {
			OType type = typeManager.getTypeOfInstance(value);
			if (type.isEntity()) {
				// A linear scan with == rather than seen.contains, which would go by equals; the
				// walk returns on an object it already holds.
				for (Object o : seen) {
					if (o == value) {
						return;
					}
				}
				// The entity is added before its children are visited, so a back reference such as
				// a.parent reaching root again finds root already in seen.
				seen.add(value);
				visitChildren(value, type);
			} else if (type.isContainer() && visitFilter.accept(value)) {
				// Containers are not recorded, only descended into, and only when visitFilter
				// accepts them.
				visitChildren(value, type);
			}
		}
	}

	@Test
	void aVisitorReachesTheEntitiesOfAGraphThroughFieldsAndCollections() {
		TypeManagerTest.MemorySource source = new TypeManagerTest.MemorySource(
				Config.create(dir.resolve("none.conf").toString()));
		// The manager is opened over the in-memory source from TypeManagerTest, configured with a
		// file path in the temporary directory.
		TypeManager manager = TypeManagerTest.open(source);
		Node root = new Node();
		Node a = new Node();
		Node b = new Node();
		Node c = new Node();
		root.children.add(a);
		root.children.add(b);
		a.parent = root;
		b.parent = c;
		Reach reach = new Reach(manager);
		// Trace: root is added, its children list leads to a (whose parent, root, is already seen)
		// and to b, and b.parent leads to c, giving four entities.
		reach.visit(root);
		assertEquals(4, reach.seen.size());
		// cascade walks from a root without handling the root itself
		reach = new Reach(manager);
		// From a the walk follows a.parent to root first, then root's children a and b, then c, so
		// a is recorded second, only when reached through root.
		reach.cascade(a, manager.getTypeOf(Node.class));
		assertEquals(Arrays.asList(root, a, b, c), reach.seen);
	}

	@Test
	void visitedObjectsAreComparedByIdentity() {
		IndexHints visited = new IndexHints(3, 0.5f);
		Same a = new Same();
		Same b = new Same();
		// a can be added only once, but b, equal to a, is still a new member; a fresh Same equal
		// to both is not contained.
		assertTrue(visited.add(a));
		assertFalse(visited.add(a));
		assertTrue(visited.add(b));
		assertTrue(visited.contains(b));
		assertFalse(visited.contains(new Same()));
		// growing keeps every member
		Object[] many = new Object[50];
		for (int i = 0; i < many.length; i++) {
			many[i] = new Same();
			assertTrue(visited.add(many[i]));
		}
		assertEquals(52, visited.size());
		for (Object o : many) {
			assertFalse(visited.add(o));
		}
		assertEquals(52, visited.toArray().length);
		// After clear the set is empty, so a counts as new again.
		visited.clear();
		assertTrue(visited.add(a));
		assertEquals(1, visited.size());
	}

	@Test
	void containersPassTheirReferencesAtTheirOwnDepth() {
		Recorder r = new Recorder();
		// Each element is passed on with the depth given to fetch, here 3 for both "x" and "y".
		CollectionFetch.INSTANCE.fetch(Arrays.asList("x", "y"), null, 3, r);
		assertEquals(Arrays.asList("x", "y"), r.loaded);
		assertEquals(Arrays.asList(3, 3), r.depths);

		r = new Recorder();
		Map<Object, Object> map = new LinkedHashMap<>();
		map.put("k", "v");
		// A map passes its key and then its value; the LinkedHashMap fixes the order.
		MapFetch.INSTANCE.fetch(map, null, 2, r);
		assertEquals(Arrays.asList("k", "v"), r.loaded);

		r = new Recorder();
		// A null element is passed on like any other, while an int array adds nothing, so loaded
		// stays at two entries.
		ArrayFetch.INSTANCE.fetch(new Object[] { "a", null }, null, 1, r);
		assertEquals(Arrays.asList("a", null), r.loaded);
		ArrayFetch.INSTANCE.fetch(new int[] { 1, 2 }, null, 1, r);
		assertEquals(2, r.loaded.size());

		r = new Recorder();
		// EmptyFetch passes nothing on and reports itself as not eager.
		EmptyFetch.INSTANCE.apply("x", null, 5, r);
		assertTrue(r.loaded.isEmpty());
		assertFalse(EmptyFetch.INSTANCE.isEager());
	}
}
