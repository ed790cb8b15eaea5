package com.fenvedex.core;

import com.fenvedex.spi.OType;
import com.fenvedex.spi.Tracker;

import java.util.AbstractSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * The set of an inverse (mapped by) member before its content is loaded: the first access asks
 * the owner's tracker to load the member, which fills the set through initValue; the set then
 * works on that content.
 */
public final class SetProxy extends AbstractSet implements ClassProvider {

	final Tracker tracker;
	final ObjectMember member;
	Set value;

	public SetProxy(Tracker tracker, ObjectMember member) {
		this.tracker = tracker;
		this.member = member;
	}

	/**
	 * The loaded content; an empty set when the tracker cannot load it (e.g. detached).
	 */
	Set content() {
		if (value == null) {
			tracker.beforeAccess(member.getMemberIx());
			if (value == null) {
				value = new HashSet();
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
		this.value = (Set) value;
	}

	@Override
	public Object getValue() {
		return value;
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
		return content().add(o);
	}

	@Override
	public boolean remove(Object o) {
		return content().remove(o);
	}
}
