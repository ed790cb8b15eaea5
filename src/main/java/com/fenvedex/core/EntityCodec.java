package com.fenvedex.core;

import com.fenvedex.spi.Trackable;

/**
 * Moves the content of an entity between its instance and its stored form: the version header
 * (version and schema version) followed by the fields, as EntityType writes and reads them.
 */
public final class EntityCodec {

	private EntityCodec() {
	}

	/**
	 * Prepares an instance that was just bound to its entity: the key members of a new instance
	 * of a stored entity take the primary key, and the way the changes are found is set (an
	 * instance of an enhanced class reports them itself; the changes of the others are found by
	 * comparing their content with a snapshot).
	 */
	public static void attachObject(EntityId entity) {
		Object instance = entity.getObject();
		Value key = entity.getPrimaryKey();
		EntityMembers members = entity.getType().getMembers();
		if (key != null && members != null && !members.getKeyMembers().isEmpty()) {
			members.setValues(instance, key, entity.getManager());
		}
		entity.setTrackedFlag(!(instance instanceof Trackable));
	}

	/**
	 * Writes the stored form of an entity, with its current version.
	 */
	public static void write(EntityId entity, ObjectWriter writer) {
		entity.getType().writeVersioned(entity.getObject(), entity.getVersion(), writer);
	}

	/**
	 * Reads the stored form of an entity into its instance, or into a new instance built from
	 * the stored fields when it has none yet, and takes the stored version; the entity is the
	 * owner of what is read. An instance whose
	 * version is the stored one is left as it is.
	 */
	public static void readFields(EntityId entity, ValueReader reader) {
		EntityType type = entity.getType();
		// The references read are entities of the same manager, loaded as such:
		reader.setOwnerTracker(entity);
		long version;
		if (entity.getObject() == null) {
			version = type.readIntoNewInstance(entity, entity.getVersion(), reader);
		} else {
			version = type.readVersioned(entity.getObject(), entity.getVersion(), reader);
		}
		entity.setVersion(version);
	}
}
