/*
 * Keeps a TreeSet whose stored content can stay pending in its TrackedState until first use, and
 * reports its changes to the holder's tracker. Each read calls state.load first, so it sees the
 * stored elements. Each change goes through state.change, which loads and then brackets the
 * TreeSet operation with the tracker's before and after calls. Both iterators are wrapped so that
 * a removal through them is reported too, and writeReplace and clone give a plain TreeSet copy.
 */
package com.fenvedex.core;

import com.fenvedex.spi.TrackableSysType;

import java.util.*;
import java.util.function.*;

/**
 * The tracked form of TreeSet (see TypeLoaderBase.trackableClassOf): its content may be loaded
 * on first use, and its changes are reported to the tracker of the object that holds it.
 */
public class TrackedTreeSet extends TreeSet implements TrackedContainer {

	/**
	 * Set by the field initializer before any constructor body runs, so even the constructors can
	 * go through it.
	 */
	transient final TrackedState state = new TrackedState();

	public TrackedTreeSet() {
	}

	/**
	 * Elements follow natural ordering because no comparator is passed on. The fresh state has no
	 * tracker, so this addAll is not reported.
	 */
	public TrackedTreeSet(Collection data) {
		addAll(data); // super(data) would call addAll before the state is set
	}

	public TrackedTreeSet(Comparator comparator) {
		super(comparator);
	}

	@Override
	public TrackedState trackedState() {
		return state;
	}

	@Override
	public TrackableSysType __odbNewInstance() {
		return new TrackedTreeSet();
	}

	@Override
	public TrackableSysType __odbNewInstanceWithComparator(Comparator comparator) {
		return new TrackedTreeSet(comparator);
	}

	@Override
	public TrackableSysType __odbNewInstanceWithData(Object data) {
		return new TrackedTreeSet((Collection) data);
	}

	/**
	 * A plain TreeSet with the same content.
	 */
	@Override
	public Object writeReplace() {
		// Loading first keeps the copy from missing elements that are still pending.
		state.load(this);
		return new TreeSet(this);
	}

	/**
	 * A copy is not tracked: it is a plain copy.
	 */
	@Override
	public Object clone() {
		return writeReplace();
	}

	// =========================================================================
	// Reads (the content is loaded first)

	@Override
	public int size() {
		// Example: with two stored elements pending this returns 2, since load adds them before
		// super.size counts.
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

	/**
	 * hasNext and next pass straight through; only remove goes through state.change and is
	 * reported.
	 */
	@Override
	public Iterator iterator() {
		state.load(this);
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

	/**
	 * Throws NoSuchElementException only if the set is still empty after loading.
	 */
	@Override
	public Object first() {
		state.load(this);
		return super.first();
	}

	@Override
	public Object last() {
		state.load(this);
		return super.last();
	}

	@Override
	public Object lower(Object e) {
		state.load(this);
		return super.lower(e);
	}

	@Override
	public Object floor(Object e) {
		state.load(this);
		return super.floor(e);
	}

	@Override
	public Object ceiling(Object e) {
		state.load(this);
		return super.ceiling(e);
	}

	@Override
	public Object higher(Object e) {
		state.load(this);
		return super.higher(e);
	}

	@Override
	public NavigableSet descendingSet() {
		state.load(this);
		return super.descendingSet();
	}

	/**
	 * Wrapped like iterator, so removing while iterating backwards is reported as well.
	 */
	@Override
	public Iterator descendingIterator() {
		state.load(this);
		return new TrackedState.TrackedIterator(super.descendingIterator(), this, state);
	}

	/**
	 * The range views are TreeSet's own, made after loading so they cover the stored elements.
	 */
	@Override
	public NavigableSet subSet(Object from, boolean fromIn, Object to, boolean toIn) {
		state.load(this);
		return super.subSet(from, fromIn, to, toIn);
	}

	@Override
	public NavigableSet headSet(Object to, boolean in) {
		state.load(this);
		return super.headSet(to, in);
	}

	@Override
	public NavigableSet tailSet(Object from, boolean in) {
		state.load(this);
		return super.tailSet(from, in);
	}

	@Override
	public SortedSet subSet(Object from, Object to) {
		state.load(this);
		return super.subSet(from, to);
	}

	@Override
	public SortedSet headSet(Object to) {
		state.load(this);
		return super.headSet(to);
	}

	@Override
	public SortedSet tailSet(Object from) {
		state.load(this);
		return super.tailSet(from);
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
		// Returns false when an equal element is already present. The tracker is still told before
		// and after, because change does not look at the result.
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

	/**
	 * A change, because it removes the element it returns; it returns null on an empty set.
	 */
	@Override
	public Object pollFirst() {
		return state.change(this, () -> super.pollFirst());
	}

	@Override
	public Object pollLast() {
		return state.change(this, () -> super.pollLast());
	}
}
