package com.fenvedex.core;

import com.fenvedex.spi.Tracker;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/**
 * The list of an inverse (mapped by) member before its content is loaded (see MemberProxy).
 */
public final class ListProxy extends AbstractList implements MemberProxy {

	final MemberProxy.State state;

	public ListProxy(Tracker tracker, ObjectMember member) {
		// The state is shared with MemberProxy and makes the content list with ArrayList::new.
		state = new MemberProxy.State(tracker, member, ArrayList::new);
	}

	@Override
	public MemberProxy.State proxyState() {
		return state;
	}

	/**
	 * The loaded content; an empty list when the tracker cannot load it (e.g. detached).
	 */
	List content() {
		return (List) state.content();
	}

	@Override
	public void initValue(Object value) {
		// Installs the content directly. The value must be a List.
		state.value = (List) value;
	}

	@Override
	public Object get(int index) {
		// Every access goes through content(), so the first read or write brings in the content.
		// AbstractList routes add(Object), iteration and the other inherited operations here too.
		return content().get(index);
	}

	@Override
	public int size() {
		return content().size();
	}

	@Override
	public Object set(int index, Object element) {
		return content().set(index, element);
	}

	@Override
	public void add(int index, Object element) {
		content().add(index, element);
	}

	@Override
	public Object remove(int index) {
		return content().remove(index);
	}
}
