/*
 * Makes a HashMap that a persistent object can hold while its entries are loaded on demand and its
 * updates are recorded. Reads call state.load(this) before the HashMap method. The keySet, values
 * and entrySet views are wrapped through TrackedState helpers with this map and its state. Every
 * change, including the compute and merge family, runs inside state.change(this, ...).
 * writeReplace and clone give a plain HashMap built after loading.
 */
package com.fenvedex.core;

import com.fenvedex.spi.TrackableSysType;

import java.util.*;
import java.util.function.*;

/**
 * The tracked form of HashMap (see TypeLoaderBase.trackableClassOf): its content may be loaded
 * on first use, and its changes are reported to the tracker of the object that holds it.
 */
public class TrackedHashMap extends HashMap implements TrackedContainer {

	/**
	 * Holds the loading and tracking data read by TrackedContainer's default members. It is
	 * transient because serialization writes the plain HashMap from writeReplace.
	 */
	transient final TrackedState state = new TrackedState();

	public TrackedHashMap() {
	}

	/**
	 * Puts data into the map through the HashMap constructor, without passing through
	 * state.change.
	 */
	public TrackedHashMap(Map data) {
		super(data);
	}

	@Override
	public TrackedState trackedState() {
		return state;
	}

	@Override
	public TrackableSysType __odbNewInstance() {
		return new TrackedHashMap();
	}

	@Override
	public TrackableSysType __odbNewInstanceWithComparator(Comparator comparator) {
		return new TrackedHashMap();
	}

	@Override
	public TrackableSysType __odbNewInstanceWithData(Object data) {
		return new TrackedHashMap((Map) data);
	}

	/**
	 * A plain HashMap with the same content.
	 */
	@Override
	public Object writeReplace() {
		// Loads before copying, so the plain HashMap that is serialized or cloned holds the loaded
		// entries and has no TrackedState.
		state.load(this);
		return new HashMap(this);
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
		// Every read member calls state.load(this) first, so the entries are present no matter
		// which member is reached first.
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

	@Override
	public Set keySet() {
		state.load(this);
		// keySet and entrySet share TrackedState.mapView and differ only in the flag passed, false
		// for keys and true for entries. values() uses valuesView instead.
		return TrackedState.mapView(super.keySet(), false, this, state);
	}

	@Override
	public Collection values() {
		state.load(this);
		return TrackedState.valuesView(super.values(), this, state);
	}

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

	@Override
	public void forEach(BiConsumer action) {
		state.load(this);
		super.forEach(action);
	}

	// =========================================================================
	// Changes (reported to the tracker)

	@Override
	public Object put(Object key, Object value) {
		// Each change below passes its HashMap call as a lambda to state.change(this, ...) and
		// returns that call's result, such as the previous value from put.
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
		// The compute and merge methods are wrapped whole, including the call to the caller's
		// function, even when the function leaves the map as it was.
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
}
