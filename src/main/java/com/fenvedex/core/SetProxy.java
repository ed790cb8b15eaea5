package com.fenvedex.core;

import com.fenvedex.spi.Tracker;

import java.util.AbstractSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * The set of an inverse (mapped by) member before its content is loaded (see MemberProxy).
 */
public final class SetProxy extends AbstractSet implements MemberProxy {

	final MemberProxy.State state;

	public SetProxy(Tracker tracker, ObjectMember member) {
		// The loaded content is built as a HashSet.
		state = new MemberProxy.State(tracker, member, HashSet::new);
	}

	@Override
	public MemberProxy.State proxyState() {
		return state;
	}

	/**
	 * The loaded content; an empty set when the tracker cannot load it (e.g. detached).
	 */
	Set content() {
		return (Set) state.content();
	}

	@Override
	public void initValue(Object value) {
		// Sets the content directly, so the tracker does not load it.
		state.value = (Set) value;
	}

	@Override
	public Iterator iterator() {
		return content().iterator();
	}

	@Override
	public int size() {
		return content().size();
	}

	@Override
	public boolean contains(Object o) {
		return content().contains(o);
	}

	@Override
	public boolean add(Object o) {
		// Changes go to the loaded content, so adding or removing loads the set first.
		return content().add(o);
	}

	@Override
	public boolean remove(Object o) {
		return content().remove(o);
	}
}
