package com.fenvedex.core;

import com.fenvedex.spi.Tracker;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * The map of an inverse (mapped by) member before its content is loaded (see MemberProxy).
 */
public final class MapProxy extends AbstractMap implements MemberProxy {

	final MemberProxy.State state;

	public MapProxy(Tracker tracker, ObjectMember member) {
		// HashMap::new gives the empty content used when the tracker cannot load the member.
		state = new MemberProxy.State(tracker, member, HashMap::new);
	}

	@Override
	public MemberProxy.State proxyState() {
		return state;
	}

	/**
	 * The loaded content; an empty map when the tracker cannot load it (e.g. detached).
	 */
	Map content() {
		return (Map) state.content();
	}

	@Override
	public void initValue(Object value) {
		// Called while the tracker loads the member; content() checks value afterwards and uses it
		// once it is set.
		state.value = (Map) value;
	}

	@Override
	public Set entrySet() {
		// AbstractMap builds its other operations on entrySet, so every access goes through
		// content() and loads on first use.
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
		// Writes go to the loaded content (or the empty fallback), so a put also loads the member
		// first.
		return content().put(key, value);
	}

	@Override
	public Object remove(Object key) {
		return content().remove(key);
	}
}
