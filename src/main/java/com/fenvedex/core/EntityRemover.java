package com.fenvedex.core;

import com.fenvedex.spi.DetachedTracker;
import com.fenvedex.spi.OType;

/**
 * Deletes entities and cascades the removal through the members that cascade it: the orphans of
 * a transaction (objects removed from the members that remove their orphans) when it is written,
 * and the entities that the JPA remove is applied to. An object that is not persistent (new), or
 * already deleted, is passed over.
 */
public final class EntityRemover extends TypeVisitor {

	final ObjectManager manager;

	public EntityRemover(ObjectManager manager) {
		// Variant 2: the members that cascade remove; containers are walked, loaded if needed.
		super(manager.getTypeManager(), 2, true, false);
		this.manager = manager;
	}

	/**
	 * Deletes an entity of the manager and the entities its removal cascades to; a detached
	 * entity cannot be removed.
	 */
	public void remove(Object po) {
		EntityId id = manager.getCheckedEntity(po);
		// Only a detached object is rejected. An object with no tracker or with another tracker is
		// passed over.
		if (id == null && ObjectContainer.getTracker2(po) instanceof DetachedTracker) {
			throw ObjectContainer.newExceptionStateMismatch("remove a detached object", po);
		}
		if (id == null || id.getState() == null || !id.getState().isPersistent() || id.getState().isDeleted()) {
			return;
		}
		// canDelete may refuse. In that case nothing is deleted and the removal does not cascade.
		if (manager.canDelete(po, id)) {
			manager.deleteEntity(po, id);
			// Deleted before cascading, so a cycle that leads back to this entity finds it deleted
			// and stops.
			cascade(po, id.getType());
		}
	}

	@Override
	public void visit(Object value) {
		OType type = typeManager.getTypeOfInstance(value);
		if (type.isEntity()) {
			remove(value);
		}
		else if (type.isContainer() && visitFilter.accept(value)) {
			visitChildren(value, type);
		}
	}
}
