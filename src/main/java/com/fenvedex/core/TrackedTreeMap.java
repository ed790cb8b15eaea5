/*
 * Keeps a TreeMap whose stored content can stay pending in its TrackedState until first use, and
 * reports its changes to the holder's tracker. Each read calls state.load first, which adds the
 * pending entries once with the tracker detached. Each change goes through state.change, which
 * also loads and then brackets the TreeMap operation with the tracker's before and after calls
 * when the tracker is a TypeTracker. The keySet, values and entrySet views are wrapped by
 * TrackedState so that removals through them also become changes.
 */
package com.fenvedex.core;

import com.fenvedex.spi.TrackableSysType;

import java.util.*;
import java.util.function.*;

/**
 * The tracked form of TreeMap (see TypeLoaderBase.trackableClassOf): its content may be loaded
 * on first use, and its changes are reported to the tracker of the object that holds it.
 */
public class TrackedTreeMap extends TreeMap implements TrackedContainer {

	/**
	 * Set by the field initializer before any constructor body runs; transient, so it is left out
	 * of the serialized form.
	 */
	transient final TrackedState state = new TrackedState();

	public TrackedTreeMap() {
	}

	/**
	 * No comparator is passed on, so the keys follow natural ordering and must be mutually
	 * Comparable. The fresh state has no tracker yet, so this putAll is not reported.
	 */
	public TrackedTreeMap(Map data) {
		putAll(data); // super(data) would call putAll before the state is set
	}

	public TrackedTreeMap(Comparator comparator) {
		super(comparator);
	}

	@Override
	public TrackedState trackedState() {
		return state;
	}

	@Override
	public TrackableSysType __odbNewInstance() {
		return new TrackedTreeMap();
	}

	@Override
	public TrackableSysType __odbNewInstanceWithComparator(Comparator comparator) {
		return new TrackedTreeMap(comparator);
	}

	@Override
	public TrackableSysType __odbNewInstanceWithData(Object data) {
		return new TrackedTreeMap((Map) data);
	}

	/**
	 * A plain TreeMap with the same content.
	 */
	@Override
	public Object writeReplace() {
		// Loading first makes the copy hold the stored entries too; a map with pending content
		// would otherwise be copied as empty.
		state.load(this);
		return new TreeMap(this);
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
		// Example: a map whose pending content holds three entries reports 3 here, because load
		// adds them first; super.size alone would report 0.
		state.load(this);
		return super.size();
	}

	@Override
	public boolean isEmpty() {
		state.load(this);
		return super.isEmpty();
	}

	@Override
	public boolean containsKey(Object key) {
		state.load(this);
		return super.containsKey(key);
	}

	@Override
	public boolean containsValue(Object value) {
		state.load(this);
		return super.containsValue(value);
	}

	@Override
	public Object get(Object key) {
		state.load(this);
		return super.get(key);
	}

	@Override
	public Object getOrDefault(Object key, Object value) {
		state.load(this);
		return super.getOrDefault(key, value);
	}

	/**
	 * Wrapped by TrackedState.mapView, so a removal through the key iterator is reported as a
	 * change of this map.
	 */
	@Override
	public Set keySet() {
		state.load(this);
		return TrackedState.mapView(super.keySet(), false, this, state);
	}

	@Override
	public Collection values() {
		state.load(this);
		return TrackedState.valuesView(super.values(), this, state);
	}

	/**
	 * With entries true, each entry from the iterator is a copy whose setValue also sets the map's
	 * own entry through state.change.
	 */
	@Override
	public Set entrySet() {
		state.load(this);
		return TrackedState.mapView(super.entrySet(), true, this, state);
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

	/**
	 * Throws NoSuchElementException only when the map is still empty after loading.
	 */
	@Override
	public Object firstKey() {
		state.load(this);
		return super.firstKey();
	}

	@Override
	public Object lastKey() {
		state.load(this);
		return super.lastKey();
	}

	@Override
	public SortedMap headMap(Object to) {
		state.load(this);
		return super.headMap(to);
	}

	@Override
	public SortedMap tailMap(Object from) {
		state.load(this);
		return super.tailMap(from);
	}

	@Override
	public SortedMap subMap(Object from, Object to) {
		state.load(this);
		return super.subMap(from, to);
	}

	@Override
	public NavigableMap headMap(Object to, boolean in) {
		state.load(this);
		return super.headMap(to, in);
	}

	@Override
	public NavigableMap tailMap(Object from, boolean in) {
		state.load(this);
		return super.tailMap(from, in);
	}

	@Override
	public NavigableMap subMap(Object from, boolean fromIn, Object to, boolean toIn) {
		state.load(this);
		return super.subMap(from, fromIn, to, toIn);
	}

	@Override
	public NavigableMap descendingMap() {
		state.load(this);
		return super.descendingMap();
	}

	@Override
	public void forEach(BiConsumer action) {
		state.load(this);
		super.forEach(action);
	}

	// =========================================================================
	// Changes (reported to the tracker)

	@Override
	public Object put(Object key, Object value) {
		// Loads first, so the returned previous value is the stored one when the key was stored.
		return state.change(this, () -> super.put(key, value));
	}

	@Override
	public void putAll(Map m) {
		state.change(this, () -> super.putAll(m));
	}

	@Override
	public Object remove(Object key) {
		return state.change(this, () -> super.remove(key));
	}

	@Override
	public boolean remove(Object key, Object value) {
		return state.change(this, () -> super.remove(key, value));
	}

	@Override
	public void clear() {
		state.change(this, () -> super.clear());
	}

	@Override
	public Object putIfAbsent(Object key, Object value) {
		return state.change(this, () -> super.putIfAbsent(key, value));
	}

	@Override
	public boolean replace(Object key, Object oldValue, Object newValue) {
		return state.change(this, () -> super.replace(key, oldValue, newValue));
	}

	@Override
	public Object replace(Object key, Object value) {
		return state.change(this, () -> super.replace(key, value));
	}

	@Override
	public void replaceAll(BiFunction function) {
		state.change(this, () -> super.replaceAll(function));
	}

	@Override
	public Object computeIfAbsent(Object key, Function function) {
		return state.change(this, () -> super.computeIfAbsent(key, function));
	}

	@Override
	public Object computeIfPresent(Object key, BiFunction function) {
		return state.change(this, () -> super.computeIfPresent(key, function));
	}

	@Override
	public Object compute(Object key, BiFunction function) {
		return state.change(this, () -> super.compute(key, function));
	}

	@Override
	public Object merge(Object key, Object value, BiFunction function) {
		return state.change(this, () -> super.merge(key, value, function));
	}

	/**
	 * A change, because it removes the entry it returns; on an empty map it returns null.
	 */
	@Override
	public Map.Entry pollFirstEntry() {
		return state.change(this, () -> super.pollFirstEntry());
	}

	@Override
	public Map.Entry pollLastEntry() {
		return state.change(this, () -> super.pollLastEntry());
	}
}
