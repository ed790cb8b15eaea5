package com.fenvedex.core;

import com.fenvedex.spi.OType;
import com.fenvedex.spi.Tracker;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/**
 * The list of an inverse (mapped by) member before its content is loaded: the first access asks
 * the owner's tracker to load the member, which fills the list through initValue; the list then
 * works on that content.
 */
public final class ListProxy extends AbstractList implements ClassProvider {

	final Tracker tracker;
	final ObjectMember member;
	List value;

	public ListProxy(Tracker tracker, ObjectMember member) {
		this.tracker = tracker;
		this.member = member;
	}

	/**
	 * The loaded content; an empty list when the tracker cannot load it (e.g. detached).
	 */
	List content() {
		if (value == null) {
			tracker.beforeAccess(member.getMemberIx());
			if (value == null) {
				value = new ArrayList();
			}
		}
		return value;
	}

	public ObjectMember getMember() {
		return member;
	}

	@Override
	public Class getProvidedClass() {
		return member.getType().getSysType();
	}

	@Override
	public OType getType() {
		return member.getType();
	}

	@Override
	public Object resolve() {
		return content();
	}

	@Override
	public boolean isNull() {
		return false;
	}

	@Override
	public Object getOwner() {
		return tracker.getObject();
	}

	@Override
	public Tracker getTracker() {
		return tracker;
	}

	@Override
	public void initValue(Object value) {
		this.value = (List) value;
	}

	@Override
	public Object getValue() {
		return value;
	}

	@Override
	public Object get(int index) {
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
