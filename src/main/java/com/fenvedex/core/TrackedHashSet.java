package com.fenvedex.core;

import com.fenvedex.spi.OMember;
import com.fenvedex.spi.OType;
import com.fenvedex.spi.TrackableSysType;
import com.fenvedex.spi.Tracker;

import java.util.*;
import java.util.function.*;

/**
 * The tracked form of HashSet (see TypeLoaderBase.trackableClassOf): its content may be loaded
 * on first use, and its changes are reported to the tracker of the object that holds it.
 */
public class TrackedHashSet extends HashSet implements TrackableSysType {

	transient final TrackedState state = new TrackedState();

	public TrackedHashSet() {
	}

	public TrackedHashSet(Collection data) {
		addAll(data); // super(data) would call addAll before the state is set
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
		return new TrackedHashSet();
	}

	@Override
	public TrackableSysType __odbNewInstanceWithComparator(Comparator comparator) {
		return new TrackedHashSet();
	}

	@Override
	public TrackableSysType __odbNewInstanceWithData(Object data) {
		return new TrackedHashSet((Collection) data);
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
	 * A plain HashSet with the same content.
	 */
	@Override
	public Object writeReplace() {
		state.load(this);
		return new HashSet(this);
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
}
