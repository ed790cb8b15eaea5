package com.fenvedex.core;

import com.fenvedex.spi.Tracker;

/**
 * Reads persistence information of entity objects for PersistenceUnitUtil.
 */
public final class PersistenceHelper {

	private PersistenceHelper() {
	}

	/**
	 * Returns the value of the version attribute of a managed or detached entity object, or null
	 * when the object is not tracked or its type has no version attribute.
	 */
	public static Object getVersion(Object entity) {
		Tracker tracker = ObjectContainer.getTracker2(entity);
		if (tracker == null || !(tracker.getType() instanceof EntityType)) {
			return null;
		}
		ObjectMember member = ((EntityType) tracker.getType()).getMembers().getVersionMember();
		return member != null ? member.toValue(entity).toObject() : null;
	}
}
