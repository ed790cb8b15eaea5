package com.fenvedex.core;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.NavigableSet;
import java.util.PriorityQueue;
import java.util.Properties;
import java.util.Queue;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.Stack;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Maps the container classes to their kinds: one bit each, stored in the schema and in type
 * references, so a class keeps its bit. Arrays of any class share one kind.
 */
public final class TypeMapper {

	/** The kind of every array class. */
	public static final int ARRAY = 1 << 26;

	/** The container classes; the kind of the class at index i is 1 << i. */
	static final Class[] CLASSES = {
		Collection.class,    // 1 << 0
		List.class,
		ArrayList.class,
		LinkedList.class,
		Vector.class,
		Stack.class,         // 1 << 5
		Set.class,
		HashSet.class,
		LinkedHashSet.class,
		SortedSet.class,
		TreeSet.class,       // 1 << 10
		Queue.class,
		Deque.class,
		ArrayDeque.class,
		PriorityQueue.class,
		Map.class,           // 1 << 15
		HashMap.class,
		LinkedHashMap.class,
		Hashtable.class,
		SortedMap.class,
		TreeMap.class,       // 1 << 20
		IdentityHashMap.class,
		Properties.class,
		NavigableSet.class,
		NavigableMap.class,  // 1 << 24
	};

	static final ObjectHashMap kinds = new ObjectHashMap(61, 0.5f);
	static {
		// The order of CLASSES fixes each class's bit, and those bits are stored in the schema.
		// Inserting or reordering entries changes stored kinds. The 25 classes use bits 0 to 24
		// and ARRAY is bit 26, so a 27th class would take ARRAY's bit.
		for (int i = 0; i < CLASSES.length; i++) {
			kinds.put(CLASSES[i], Integer.valueOf(1 << i));
		}
	}

	private TypeMapper() {
	}

	/**
	 * The kind of a container class (exactly that class; subclasses are not containers of its
	 * kind), ARRAY for an array class, 0 for any other class.
	 */
	public static int kindOf(Class c) {
		// Arrays are tested first because no array class is in the table. int[] and String[] both
		// give ARRAY.
		if (c.isArray()) {
			return ARRAY;
		}
		Object kind = kinds.get(c);
		return (kind != null) ? ((Integer) kind).intValue() : 0;
	}

	/**
	 * The class of a kind: the container class, Object[] for ARRAY, null for an unknown kind.
	 */
	public static Class kindToClass(int kind) {
		if (kind == ARRAY) {
			return Object[].class;
		}
		// A kind of 0 gives index 32, but it is rejected below before use. (kind & (kind - 1)) !=
		// 0 rejects mixed bits: 6 (bits 1 and 2) gives null. 1 << 10 gives index 10, TreeSet.
		int index = Integer.numberOfTrailingZeros(kind);
		if (kind == 0 || (kind & (kind - 1)) != 0 || index >= CLASSES.length) {
			return null;
		}
		return CLASSES[index];
	}

	/**
	 * A class that can be instantiated for a declared container class: the class of the stored
	 * kind when it is a concrete subtype of the declared class, else the first concrete container
	 * class of the declared class in kind order (ArrayList for a List, HashSet for a Set, TreeSet
	 * for a SortedSet, HashMap for a Map ...). A declared class with none is returned as is.
	 */
	public static Class getConcreteClass(Class declared, int storedKind) {
		Class stored = kindToClass(storedKind);
		// The stored kind wins only when it fits the declared class and TypeHelper.isAbstract
		// rejects it not. A List with a stored LinkedList kind gives LinkedList.
		if (stored != null && declared.isAssignableFrom(stored) && !TypeHelper.isAbstract(stored)) {
			return stored;
		}
		// Kind order decides the default. ArrayList (bit 2) precedes LinkedList (bit 3), so
		// Collection and List give ArrayList. A Queue gives LinkedList (bit 3) rather than
		// ArrayDeque (bit 13).
		for (int i = 0; i < CLASSES.length; i++) {
			Class c = CLASSES[i];
			if (declared.isAssignableFrom(c) && !TypeHelper.isAbstract(c)) {
				return c;
			}
		}
		// This happens for a non-container class too, even an abstract one.
		return declared;
	}
}
