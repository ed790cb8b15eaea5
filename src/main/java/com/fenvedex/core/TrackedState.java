package com.fenvedex.core;

import com.fenvedex.spi.OMember;
import com.fenvedex.spi.OType;
import com.fenvedex.spi.TrackableSysType;
import com.fenvedex.spi.Tracker;

import java.util.AbstractCollection;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

/**
 * The state that a tracked container (TrackedArrayList ...) adds to its class: the tracker of
 * the object that holds it and the member that holds it, its type, its content while that is
 * not loaded (the stored bytes, or the elements of a sorted set waiting to be added), and whether
 * it belongs to its owner alone (dependent). Changes are reported to the tracker before and after
 * they are made.
 */
final class TrackedState {

	Tracker tracker;
	Object owner;
	OMember member;
	OType type;
	/**
	 * Null once loaded, or when nothing is pending.
	 */
	Object content;
	boolean depended;

	void init(Tracker tracker, Object owner, OMember member, OType type, Object content) {
		this.tracker = tracker;
		this.owner = owner;
		this.member = member;
		this.type = type;
		this.content = content;
	}

	/**
	 * Adds the pending content to the container (untracked), once.
	 */
	void load(TrackableSysType self) {
		Object pending = content;
		if (pending == null) {
			return;
		}
		// Cleared before adding. The adds call back into the container's methods, which call
		// load() again and must return at once.
		content = null;
		Tracker t = tracker;
		// With no tracker during the adds, loading is never reported as a change of the owner.
		tracker = null;
		try {
			// An Object[] is added as is. Otherwise a TypeTracker reads the content through its
			// object, and without one the pending bytes are read by a new reader.
			if (pending instanceof Object[]) {
				((Collection) self).addAll(Arrays.asList((Object[]) pending));
			} else if (t instanceof TypeTracker) {
				((CollectionType) type).addElements((Collection) self, pending, (TypeTracker) t);
			} else {
				// no owner to read through: the stored bytes are read by the type's manager
				ValueReader reader = new ValueReader(((BaseType) type).getTypeManager(), false);
				reader.setBytes((byte[]) pending);
				reader.setOwnerMember(member);
				((Collection) self).addAll(Arrays.asList(((CollectionType) type).readArray(reader)));
			}
		} finally {
			// The tracker comes back even when reading fails.
			tracker = t;
		}
	}

	/**
	 * Makes a change of the container: loads the content, then tells the tracker before and after
	 * the change (a TypeTracker follows the changes of its object).
	 */
	<T> T change(TrackableSysType self, Supplier<T> change) {
		// Load comes first, so the change applies to the full content and the loading adds stay
		// unreported.
		load(self);
		// afterModify() is called only when beforeModifySCO() returned true, so the two calls
		// pair.
		boolean notified = (tracker instanceof TypeTracker) && ((TypeTracker) tracker).beforeModifySCO(self);
		T result = change.get();
		if (notified) {
			((TypeTracker) tracker).afterModify();
		}
		return result;
	}

	void change(TrackableSysType self, Runnable change) {
		// The void form; its result is null.
		change(self, () -> {
			change.run();
			return null;
		});
	}

	/**
	 * An iterator of a tracked collection: a removal through it is a change of the collection.
	 */
	static class TrackedIterator implements java.util.Iterator {

		final java.util.Iterator it;
		final TrackableSysType owner;
		final TrackedState state;

		TrackedIterator(java.util.Iterator it, TrackableSysType owner, TrackedState state) {
			this.it = it;
			this.owner = owner;
			this.state = state;
		}

		@Override
		public boolean hasNext() {
			return it.hasNext();
		}

		@Override
		public Object next() {
			return it.next();
		}

		@Override
		public void remove() {
			state.change(owner, it::remove);
		}
	}

	/**
	 * A set view of a tracked map (its keys or its entries): a removal through it, and a value set
	 * through an entry that it gives, are changes of the map.
	 */
	static Set mapView(Set view, boolean entries, TrackableSysType owner, TrackedState state) {
		return new AbstractSet() {
			public Iterator iterator() {
				return entries ? entryIterator(view.iterator(), owner, state) : new TrackedIterator(view.iterator(), owner, state);
			}
			// Only size and contains are given here. AbstractSet builds remove, removeAll and
			// clear on iterator(), so those are reported too.
			public int size() { return view.size(); }
			public boolean contains(Object o) { return view.contains(o); }
		};
	}

	/** The values of a tracked map: a removal through them is a change of the map. */
	static Collection valuesView(Collection view, TrackableSysType owner, TrackedState state) {
		return new AbstractCollection() {
			public Iterator iterator() { return new TrackedIterator(view.iterator(), owner, state); }
			public int size() { return view.size(); }
			public boolean contains(Object o) { return view.contains(o); }
		};
	}

	/**
	 * An iterator of the entries of a tracked map: a removal through it, and a value set through
	 * an entry that it gives, are changes of the map.
	 */
	private static Iterator entryIterator(Iterator it, TrackableSysType owner, TrackedState state) {
		return new TrackedIterator(it, owner, state) {
			@Override
			public Object next() {
				Map.Entry e = (Map.Entry) it.next();
				// The caller gets a copy of the entry. setValue changes the copy and, as a
				// reported change, the map entry too.
				return new AbstractMap.SimpleEntry(e) {
					@Override
					public Object setValue(Object v) {
						super.setValue(v);
						// Returns the old value of the map entry, e.g. 1 when the value goes from
						// 1 to 2.
						return state.change(owner, () -> e.setValue(v));
					}
				};
			}
		};
	}
}
