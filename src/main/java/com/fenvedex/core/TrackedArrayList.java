/*
 * Makes an ArrayList that a persistent object can hold while its content is loaded on demand and
 * its updates are recorded. Every read calls state.load(this) before it runs the ArrayList method.
 * Every change runs its ArrayList method inside state.change(this, ...). The TrackableSysType
 * members that only touch the state come from TrackedContainer through trackedState().
 * writeReplace and clone both give a plain ArrayList built after loading, so neither the
 * serialized form nor a copy carries tracking.
 */
package com.fenvedex.core;

import com.fenvedex.spi.TrackableSysType;

import java.util.*;
import java.util.function.*;

/**
 * The tracked form of ArrayList (see TypeLoaderBase.trackableClassOf): its content may be loaded
 * on first use, and its changes are reported to the tracker of the object that holds it.
 */
public class TrackedArrayList extends ArrayList implements TrackedContainer {

	/**
	 * Holds this list's loading and tracking data, which TrackedContainer's default members reach
	 * through trackedState(). It is transient because serialization writes the plain ArrayList
	 * from writeReplace instead.
	 */
	transient final TrackedState state = new TrackedState();

	public TrackedArrayList() {
	}

	/**
	 * Puts data straight into ArrayList storage through the superclass constructor, without going
	 * through state.change.
	 */
	public TrackedArrayList(Collection data) {
		super(data);
	}

	@Override
	public TrackedState trackedState() {
		return state;
	}

	@Override
	public TrackableSysType __odbNewInstance() {
		return new TrackedArrayList();
	}

	@Override
	public TrackableSysType __odbNewInstanceWithComparator(Comparator comparator) {
		return new TrackedArrayList();
	}

	@Override
	public TrackableSysType __odbNewInstanceWithData(Object data) {
		return new TrackedArrayList((Collection) data);
	}

	/**
	 * A plain ArrayList with the same content.
	 */
	@Override
	public Object writeReplace() {
		// Loads first, so a list whose content has not yet been read is copied with that content.
		// The returned ArrayList has no TrackedState.
		state.load(this);
		return new ArrayList(this);
	}

	/**
	 * A copy is not tracked: it is a plain copy.
	 */
	@Override
	public Object clone() {
		// Returns writeReplace's plain ArrayList rather than a TrackedArrayList, as a shallow copy
		// that shares the elements.
		return writeReplace();
	}

	// =========================================================================
	// Reads (the content is loaded first)

	@Override
	public int size() {
		// Each read member below calls state.load(this) before the ArrayList call, so the content
		// is in place whichever member is used first.
		state.load(this);
		return super.size();
	}

	@Override
	public boolean isEmpty() {
		state.load(this);
		return super.isEmpty();
	}

	@Override
	public boolean contains(Object o) {
		state.load(this);
		return super.contains(o);
	}

	@Override
	public boolean containsAll(Collection c) {
		state.load(this);
		return super.containsAll(c);
	}

	@Override
	public Object[] toArray() {
		state.load(this);
		return super.toArray();
	}

	@Override
	public Object[] toArray(Object[] a) {
		state.load(this);
		return super.toArray(a);
	}

	@Override
	public Iterator iterator() {
		state.load(this);
		// Wraps the iterator in TrackedIterator together with this list and its state. The
		// listIterator methods below return ArrayList's own iterators unwrapped.
		return new TrackedState.TrackedIterator(super.iterator(), this, state);
	}

	@Override
	public boolean equals(Object o) {
		state.load(this);
		return super.equals(o);
	}

	@Override
	public int hashCode() {
		state.load(this);
		return super.hashCode();
	}

	@Override
	public String toString() {
		state.load(this);
		return super.toString();
	}

	@Override
	public Spliterator spliterator() {
		state.load(this);
		return super.spliterator();
	}

	@Override
	public int indexOf(Object o) {
		state.load(this);
		return super.indexOf(o);
	}

	@Override
	public int lastIndexOf(Object o) {
		state.load(this);
		return super.lastIndexOf(o);
	}

	@Override
	public Object get(int index) {
		state.load(this);
		return super.get(index);
	}

	@Override
	public ListIterator listIterator() {
		state.load(this);
		return super.listIterator();
	}

	@Override
	public ListIterator listIterator(int index) {
		state.load(this);
		return super.listIterator(index);
	}

	@Override
	public List subList(int from, int to) {
		state.load(this);
		// Builds the view over an AbstractList whose get, size, set, add and remove call this
		// list's own members. Reads through the sublist therefore load the content, and changes
		// pass through state.change. AbstractList.subList checks from and to against size(), for
		// example subList(1, 3) on a two-element list throws.
		return new AbstractList() {
			@Override
			public Object get(int i) {
				return TrackedArrayList.this.get(i);
			}

			@Override
			public int size() {
				return TrackedArrayList.this.size();
			}

			@Override
			public Object set(int i, Object e) {
				return TrackedArrayList.this.set(i, e);
			}

			@Override
			public void add(int i, Object e) {
				TrackedArrayList.this.add(i, e);
			}

			@Override
			public Object remove(int i) {
				return TrackedArrayList.this.remove(i);
			}
		}.subList(from, to);
	}

	@Override
	public void forEach(Consumer action) {
		state.load(this);
		super.forEach(action);
	}

	// =========================================================================
	// Changes (reported to the tracker)

	@Override
	public boolean add(Object e) {
		// Each change below runs the ArrayList operation as a lambda inside state.change(this,
		// ...) and returns what that operation returns, such as the boolean from add or the old
		// element from set.
		return state.change(this, () -> super.add(e));
	}

	@Override
	public boolean addAll(Collection c) {
		return state.change(this, () -> super.addAll(c));
	}

	@Override
	public boolean remove(Object o) {
		return state.change(this, () -> super.remove(o));
	}

	@Override
	public boolean removeAll(Collection c) {
		return state.change(this, () -> super.removeAll(c));
	}

	@Override
	public boolean retainAll(Collection c) {
		return state.change(this, () -> super.retainAll(c));
	}

	@Override
	public boolean removeIf(Predicate filter) {
		return state.change(this, () -> super.removeIf(filter));
	}

	@Override
	public void clear() {
		state.change(this, () -> super.clear());
	}

	@Override
	public void add(int index, Object e) {
		state.change(this, () -> super.add(index, e));
	}

	@Override
	public boolean addAll(int index, Collection c) {
		return state.change(this, () -> super.addAll(index, c));
	}

	@Override
	public Object set(int index, Object e) {
		return state.change(this, () -> super.set(index, e));
	}

	@Override
	public Object remove(int index) {
		return state.change(this, () -> super.remove(index));
	}

	@Override
	public void replaceAll(UnaryOperator operator) {
		state.change(this, () -> super.replaceAll(operator));
	}

	@Override
	public void sort(Comparator c) {
		// Sorting goes through state.change as well, although it only reorders the existing
		// elements.
		state.change(this, () -> super.sort(c));
	}
}
