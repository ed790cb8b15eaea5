package com.fenvedex.core;

import com.fenvedex.jpa.EMImpl;

/**
 * The JPA detach of an entity: it leaves the persistence context (its changes are not written),
 * and keeps its field values; an object that the manager does not hold is left alone.
 */
public final class DetachOperation {

	final EMImpl manager;

	public DetachOperation(EMImpl manager) {
		this.manager = manager;
	}

	public void apply(Object entity) {
		// An object of a non-entity type throws even when the manager does not hold it.
		if (!manager.getTypeManager().getTypeOfInstance(entity).isEntity()) {
			throw Messages.NOT_ENTITY_TYPE.create(entity.getClass().getName());
		}
		EntityId id = manager.getCheckedEntity(entity);
		// Null means the manager does not hold the object, which is then left alone.
		if (id != null) {
			id.discard(true);
		}
	}
}
