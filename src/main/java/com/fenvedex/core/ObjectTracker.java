package com.fenvedex.core;

import com.fenvedex.spi.OMember;
import com.fenvedex.spi.OType;
import com.fenvedex.spi.Trackable;
import com.fenvedex.spi.TrackableSysType;
import com.fenvedex.spi.Tracker;

import java.util.Collection;
import java.util.Map;

/**
 * A tracker of an object of a user type: the tracker of an entity object, which the object manager
 * binds to its instance.
 */
public abstract class ObjectTracker extends TypeTracker {

	/**
	 * Selects how a reference member is given a value before its target is loaded: a lazy
	 * reference value that loads the target on first use (true), or the type's own instance.
	 */
	public static boolean lazy = true;

	protected ObjectTracker() {
	}

	@Override
	public abstract EntityType getType();

	/**
	 * Binds the tracker to its instance (an instance built after the tracker, such as a record
	 * instance read through its constructor).
	 */
	public abstract void setObject(Object object);

	/**
	 * The primary key, assigned first if the object has none yet.
	 */
	public abstract Value obtainPrimaryKey();

	/**
	 * Runs the queries of the object (e.g. the loading of its inverse members).
	 */
	public abstract AbstractExecutor getQueryRunner();

	/**
	 * The tracker that the object gets when it is detached.
	 */
	public abstract Tracker getDetachTracker(Object owner);

	/**
	 * Called before a member of the object (-1 for the whole object) is set; returns true when
	 * the object became dirty.
	 */
	public abstract boolean beforeModifyMember(int memberIx);

	/**
	 * A change of a member of the object (by an enhanced class) is a modification of the member.
	 */
	@Override
	public void beforeModify(int memberIx) {
		// The dirty result is not used here.
		beforeModifyMember(memberIx);
	}

	/**
	 * Called before an embedded object held by a member of the object (-1 for the whole object)
	 * changes; returns true when the object became dirty.
	 */
	public abstract boolean beforeModifyEmbedded(int memberIx);

	/**
	 * Runs the loads that were requested and are still pending.
	 */
	public abstract void flushPending();

	/**
	 * The value of an inverse (mapped by) member, loaded by a query on the other side.
	 */
	public abstract Object loadInverse(OMember member);

	/**
	 * Queues the objects that a removed value held (and that are removed with it) for deletion.
	 */
	public abstract void collectTrackableOrphan(Object value);

	/**
	 * Returns true if the elements of a container value (a tracked collection or map, or a stand-in
	 * of one) that is removed from the object are removed as orphans.
	 */
	protected abstract boolean shouldRemoveOrphans(Object container);

	/**
	 * A reference to the object: its type id and its primary key, which is assigned if needed.
	 */
	@Override
	public RefValue newRef() {
		// This may assign a primary key to an object that had none yet.
		return new RefValue(getTypeId(), obtainPrimaryKey());
	}

	/**
	 * Instances of enhanced classes hold their tracker themselves; the trackers of all others
	 * are kept in the shared registry of the object managers.
	 */
	public boolean usesRegistry() {
		// Decided by the instance bound now: with no instance bound yet, the tracker counts as
		// using the registry.
		return !(getObject() instanceof Trackable);
	}

	/**
	 * Queues every element of a removed collection or map (keys and values) as an orphan, unless
	 * the container is a tracked one (or a stand-in) whose orphans are not removed. A stand-in is
	 * resolved first.
	 */
	public void collectAllOrphans(Object value) {
		if ((value instanceof ClassProvider || value instanceof TrackableSysType) && !shouldRemoveOrphans(value)) {
			return;
		}
		if (value instanceof ClassProvider) {
			value = ((ClassProvider) value).resolve();
		}
		if (value instanceof Collection) {
			// Iterates over an array copy, so queuing an orphan may change the collection without
			// breaking the loop.
			for (Object element : ((Collection<?>) value).toArray()) {
				collectTrackableOrphan(element);
			}
		}
		else if (value instanceof Map) {
			// Both the keys and the values are queued, again from an array copy of the entries.
			for (Object e : ((Map<?,?>) value).entrySet().toArray()) {
				Map.Entry<?,?> entry = (Map.Entry<?,?>) e;
				collectTrackableOrphan(entry.getKey());
				collectTrackableOrphan(entry.getValue());
			}
		}
	}

	/**
	 * Loads a member before it is read: a tracked collection or map whose content is pending reads
	 * it, and the stand-in of an inverse member is filled by its query (see loadMember). -1 (the
	 * whole object) needs nothing more.
	 */
	protected void accessMember(int memberIx) {
		if (memberIx < 0) {
			return;
		}
		Object instance = getObject();
		// Without a bound instance there is no member value to load.
		if (instance != null) {
			Object value = getType().getMembers().getMember(memberIx).getReferenceValue(instance);
			if (value instanceof TrackableSysType) {
				((TrackableSysType) value).__odbBeforeAccess();
			}
			else if (value instanceof MemberProxy && ((MemberProxy) value).getValue() == null) {
				// Only an empty proxy is loaded. A proxy that holds a value was loaded before.
				loadMember((MemberProxy) value);
			}
		}
	}

	/**
	 * Fills the stand-in of an inverse member that is not loaded yet; a tracker with no manager
	 * (the proxy then stays empty) does nothing.
	 */
	protected void loadMember(MemberProxy proxy) {
	}

	/**
	 * Fills a collection with the elements of a loaded value (a collection, or a single element).
	 */
	public void extractCollection(Collection coll, OType type, Object value) {
		// A null value adds nothing. Any value that is not a collection is added as a single
		// element.
		if (value instanceof Collection) {
			coll.addAll((Collection) value);
		}
		else if (value != null) {
			coll.add(value);
		}
	}

	/**
	 * Fills a map with the entries of a loaded map value.
	 */
	public void extractMap(Map map, OType type, Object value) {
		// A value that is not a Map, null included, leaves the map unchanged.
		if (value instanceof Map) {
			map.putAll((Map) value);
		}
	}
}
