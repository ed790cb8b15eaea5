package com.fenvedex.core;

import com.fenvedex.spi.OMember;
import com.fenvedex.spi.OType;
import com.fenvedex.spi.TrackableSysType;
import com.fenvedex.spi.Tracker;

import java.util.*;
import java.util.function.*;

/**
 * The tracked form of TreeSet (see TypeLoaderBase.trackableClassOf): its content may be loaded
 * on first use, and its changes are reported to the tracker of the object that holds it.
 */
public class TrackedTreeSet extends TreeSet implements TrackableSysType {

	transient final TrackedState state = new TrackedState();

	public TrackedTreeSet() {
	}

	public TrackedTreeSet(Collection data) {
		addAll(data); // super(data) would call addAll before the state is set
	}

	public TrackedTreeSet(Comparator comparator) {
		super(comparator);
	}

	@Override
	public Tracker __odbGetTracker() {
		return state.tracker;
	}

	@Override
	public void __odbSetTracker(Tracker tracker) {
		state.tracker = tracker;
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

	@Override
	public void __odbInit(Tracker tracker, Object owner, OMember member, OType type, Object content) {
		state.init(tracker, owner, member, type, content);
	}

	@Override
	public Object __odbGetContent() {
		return state.content;
	}

	@Override
	public void __odbSetContent(Object content) {
		state.content = content;
	}

	@Override
	public OMember __odbGetMember() {
		return state.member;
	}

	@Override
	public void __odbSetEntity(Object owner) {
		state.owner = owner;
	}

	@Override
	public void __odbBeforeAccess() {
		state.load(this);
	}

	@Override
	public void __odbSetDepended(boolean depended) {
		state.depended = depended;
	}

	@Override
	public boolean __odbIsDepended() {
		return state.depended;
	}

	/**
	 * A plain TreeSet with the same content.
	 */
	@Override
	public Object writeReplace() {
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

	@Override
	public Iterator descendingIterator() {
		state.load(this);
		return new TrackedState.TrackedIterator(super.descendingIterator(), this, state);
	}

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
		boolean notified = state.beforeModify(this);
		boolean result = super.add(e);
		state.afterModify(notified);
		return result;
	}

	@Override
	public boolean addAll(Collection c) {
		boolean notified = state.beforeModify(this);
		boolean result = super.addAll(c);
		state.afterModify(notified);
		return result;
	}

	@Override
	public boolean remove(Object o) {
		boolean notified = state.beforeModify(this);
		boolean result = super.remove(o);
		state.afterModify(notified);
		return result;
	}

	@Override
	public boolean removeAll(Collection c) {
		boolean notified = state.beforeModify(this);
		boolean result = super.removeAll(c);
		state.afterModify(notified);
		return result;
	}

	@Override
	public boolean retainAll(Collection c) {
		boolean notified = state.beforeModify(this);
		boolean result = super.retainAll(c);
		state.afterModify(notified);
		return result;
	}

	@Override
	public boolean removeIf(Predicate filter) {
		boolean notified = state.beforeModify(this);
		boolean result = super.removeIf(filter);
		state.afterModify(notified);
		return result;
	}

	@Override
	public void clear() {
		boolean notified = state.beforeModify(this);
		super.clear();
		state.afterModify(notified);
	}

	@Override
	public Object pollFirst() {
		boolean notified = state.beforeModify(this);
		Object result = super.pollFirst();
		state.afterModify(notified);
		return result;
	}

	@Override
	public Object pollLast() {
		boolean notified = state.beforeModify(this);
		Object result = super.pollLast();
		state.afterModify(notified);
		return result;
	}
}
