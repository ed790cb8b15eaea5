package com.fenvedex.core;

import com.fenvedex.spi.OMember;
import com.fenvedex.spi.OType;
import com.fenvedex.spi.TrackableSysType;
import com.fenvedex.spi.Tracker;

/**
 * A tracked container (TrackedArrayList ...): the TrackableSysType members that only read or set
 * its TrackedState are written here once; the container gives its state and the members that
 * depend on its class.
 */
interface TrackedContainer extends TrackableSysType {

	/**
	 * Each container gives its own state; the defaults below only read or write it.
	 */
	TrackedState trackedState();

	@Override
	default Tracker __odbGetTracker() {
		// Null while TrackedState.load() runs, since load() clears the tracker for that time.
		return trackedState().tracker;
	}

	@Override
	default void __odbSetTracker(Tracker tracker) {
		trackedState().tracker = tracker;
	}

	@Override
	default void __odbInit(Tracker tracker, Object owner, OMember member, OType type, Object content) {
		trackedState().init(tracker, owner, member, type, content);
	}

	@Override
	default Object __odbGetContent() {
		// The pending content, null once loaded.
		return trackedState().content;
	}

	@Override
	default void __odbSetContent(Object content) {
		trackedState().content = content;
	}

	@Override
	default OMember __odbGetMember() {
		return trackedState().member;
	}

	@Override
	default void __odbSetEntity(Object owner) {
		trackedState().owner = owner;
	}

	@Override
	default void __odbBeforeAccess() {
		// Loads any pending content, as every read method does.
		trackedState().load(this);
	}

	@Override
	default void __odbSetDepended(boolean depended) {
		trackedState().depended = depended;
	}

	@Override
	default boolean __odbIsDepended() {
		return trackedState().depended;
	}
}
