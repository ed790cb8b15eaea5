package com.fenvedex.core;

import com.fenvedex.spi.OType;
import com.fenvedex.spi.Tracker;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * The map of an inverse (mapped by) member before its content is loaded: the first access asks
 * the owner's tracker to load the member, which fills the map through initValue; the map then
 * works on that content.
 */
public final class MapProxy extends AbstractMap implements ClassProvider {

	final Tracker tracker;
	final ObjectMember member;
	Map value;

	public MapProxy(Tracker tracker, ObjectMember member) {
		this.tracker = tracker;
		this.member = member;
	}

	/**
	 * The loaded content; an empty map when the tracker cannot load it (e.g. detached).
	 */
	Map content() {
		if (value == null) {
			tracker.beforeAccess(member.getMemberIx());
			if (value == null) {
				value = new HashMap();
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
		this.value = (Map) value;
	}

	@Override
	public Object getValue() {
		return value;
	}

	@Override
	public Set entrySet() {
		return content().entrySet();
	}

	@Override
	public int size() {
		return content().size();
	}

	@Override
	public boolean containsKey(Object key) {
		return content().containsKey(key);
	}

	@Override
	public Object get(Object key) {
		return content().get(key);
	}

	@Override
	public Object put(Object key, Object value) {
		return content().put(key, value);
	}

	@Override
	public Object remove(Object key) {
		return content().remove(key);
	}
}
