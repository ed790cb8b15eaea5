package com.fenvedex.core;

import com.fenvedex.spi.OType;
import com.fenvedex.spi.Tracker;

import java.util.function.Supplier;

/**
 * The container of an inverse (mapped by) member before its content is loaded (ListProxy,
 * SetProxy, MapProxy): the first access asks the owner's tracker to load the member, which fills
 * the container through initValue; the proxy then works on that content. The ClassProvider
 * members are written here once, on the proxy's State.
 */
interface MemberProxy extends ClassProvider {

	/**
	 * What a proxy holds: the owner's tracker, the member, and the content once it is set.
	 */
	final class State {

		final Tracker tracker;
		final ObjectMember member;
		final Supplier empty;
		Object value;

		State(Tracker tracker, ObjectMember member, Supplier empty) {
			this.tracker = tracker;
			this.member = member;
			this.empty = empty;
		}

		/**
		 * The loaded content; an empty container when the tracker cannot load it (e.g. detached).
		 */
		Object content() {
			// A null value means not yet loaded; once set, it is never reset here, so loading
			// happens at most once.
			if (value == null) {
				// Loading is expected to fill value through the proxy's initValue.
				tracker.beforeAccess(member.getMemberIx());
				// value is checked again after each step because loading sets it from outside this
				// method.
				if (value == null && tracker instanceof ObjectTracker) {
					// beforeAccess loads no member of a new (or removed) entity
					((ObjectTracker) tracker).accessMember(member.getMemberIx());
				}
				if (value == null) {
					// The empty fallback is cached too, so later writes go to it and the member is
					// not loaded again.
					value = empty.get();
				}
			}
			return value;
		}
	}

	State proxyState();

	default ObjectMember getMember() {
		return proxyState().member;
	}

	@Override
	default Class getProvidedClass() {
		return proxyState().member.getType().getSysType();
	}

	@Override
	default OType getType() {
		return proxyState().member.getType();
	}

	@Override
	default Object resolve() {
		return proxyState().content();
	}

	@Override
	default boolean isNull() {
		// A proxy always stands for a container, never for null.
		return false;
	}

	@Override
	default Object getOwner() {
		return proxyState().tracker.getObject();
	}

	@Override
	default Tracker getTracker() {
		return proxyState().tracker;
	}

	@Override
	default Object getValue() {
		// Unlike resolve, this does not load: it is null until the content is set.
		return proxyState().value;
	}
}
