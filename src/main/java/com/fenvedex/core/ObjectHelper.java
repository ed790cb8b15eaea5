package com.fenvedex.core;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Objects;

/**
 * Static helpers for object equality, sorting and arrays.
 */
public final class ObjectHelper {

	private ObjectHelper() {
	}

	/**
	 * Null-safe equality; arrays (also primitive and nested ones) are compared by content.
	 */
	public static boolean equal(Object o1, Object o2) {
		// Two nulls are equal, and arrays are compared element by element, also when nested.
		return Objects.deepEquals(o1, o2);
	}

	/**
	 * Sorts an array by the natural order of its elements.
	 */
	public static void sort(Object[] array) {
		// Throws if an element is null or not Comparable.
		Arrays.sort(array);
	}

	/**
	 * Sorts the first count elements of an array by a comparator.
	 */
	public static <T> void sort(T[] array, int count, Comparator<? super T> comparator) {
		// Elements from count on stay where they are. A count above the length throws.
		Arrays.sort(array, 0, count, comparator);
	}

	/**
	 * Sets the candidate plans to the top level, which decides which of their merge steps are
	 * nested (see QueryPlan.setLevel).
	 */
	static void initPlans(QueryPlan[] plans) {
		for (QueryPlan plan : plans)
			plan.setLevel(1);
	}

	/**
	 * Returns a copy of the first length bytes.
	 */
	public static byte[] copyOf(byte[] bytes, int length) {
		// A length above the array's pads the copy with zeros, and a shorter one cuts it.
		return Arrays.copyOf(bytes, length);
	}

	/**
	 * Throws a NullPointerException if any element of the array is null.
	 */
	public static void requireNoNulls(Object[] array) {
		// A null array also throws, as the loop reads its length.
		for (Object o : array)
			Objects.requireNonNull(o);
	}
}
