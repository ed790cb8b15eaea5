package com.fenvedex.core;

/**
 * Entity operations of an EntityId that go through the type layer: key assignment, and the
 * serialized form of the content that snapshots keep.
 */
final class EntityHelper {

	private EntityHelper() {
	}

	/**
	 * Completes the persist of the entities of a state: those whose key is pending get it (in
	 * one run under the lock of the type manager, so that the keys of a batch follow each
	 * other) and, with register, are entered in the entity table of their manager.
	 */
	static void process(EntityStateList state, boolean register, TypeManager typeManager) {
		// The automatic ids of the batch are reserved in the storage at once (before the lock of
		// the type manager is taken, as the storage may wait for a running commit):
		// (and so are the values of the other sequences of commit generators, the identity ones)
		int pending = 0;
		java.util.IdentityHashMap<Sequence, long[]> others = null;
		for (EntityId ent = state.getFirst(); ent != null; ent = ent.getNext2()) {
			EntityMembers members = ent.getType().getMembers();
			// Only entities whose key comes from the automatic sequence count here: auto-id types
			// and oid-type keys.
			if ((ent.isIdPending() || ent.getPrimaryKey() == null)
					&& (members.isAutoId() || members.getKeyMembers().isOidType())) {
				pending++;
			}
			if (ent.isIdPending() || ent.getPrimaryKey() == null) {
				for (ValueGenerator g = members.commitGenerators; g != null; g = g.getNext()) {
					// Generators on the automatic sequence are left to pending. Only the other
					// sequences are counted per generator.
					if (g.member != null && g.sequence != typeManager.getAutoSequence()) {
						if (others == null) {
							others = new java.util.IdentityHashMap<>();
						}
						// One value per generator per entity. For example, two new entities with
						// one such generator each reserve 2 values.
						others.computeIfAbsent(g.sequence, k -> new long[1])[0]++;
					}
				}
			}
		}
		if (pending > 0) {
			// For example, three new auto-id entities reserve 3 ids in one call.
			typeManager.getAutoSequence().reserve(pending);
		}
		if (others != null) {
			others.forEach((sequence, count) -> sequence.reserve(count[0]));
		}
		synchronized (typeManager) {
			for (EntityId ent = state.getFirst(); ent != null; ent = ent.getNext2()) {
				// The same test as in the counting loop, so each entity counted above is given a
				// key here.
				if (ent.isIdPending() || ent.getPrimaryKey() == null) {
					assignPrimaryKey(ent);
					// Cleared after the key is set, so a second process call passes over the
					// entity.
					ent.setIdPending(false);
					if (register) {
						// An entity is entered in the table only once it has its key.
						ent.getManager().getObjectTable().putEntry(ent);
					}
				}
			}
		}
	}

	/**
	 * Gives an entity its primary key: the commit generators (identity and automatic values) are
	 * applied to the instance first; the key is then the value of the key members, or, for a
	 * type with no key members, the next automatic object id.
	 */
	static void assignPrimaryKey(EntityId ent) {
		EntityType type = ent.getType();
		EntityMembers members = type.getMembers();
		Object instance = ent.getObject();
		// Generators run first, so key members that they fill are part of the key.
		members.applyCommitGenerators(instance);
		Value key;
		// An oid-type key ignores the instance's members and takes the next automatic id.
		if (members.getKeyMembers().isOidType()) {
			key = LongValue.of(type.getTypeManager().getAutoSequence().nextValue());
		}
		else {
			key = members.toValue(instance);
		}
		ent.setPrimaryKey(key);
	}

	/**
	 * The serialized content of an entity instance: the record form (with version 0 in the
	 * header, so that forms written at different versions compare equal) followed, with
	 * withInverse, by the values of the inverse members whose targets depend on it. The form
	 * without them is thus a prefix of the form with them. With embeddedCircles an embedded
	 * object written twice is written as a back reference, as a form read back by restore needs.
	 */
	static byte[] serialize(Object instance, EntityId ent, boolean withInverse, boolean embeddedCircles) {
		EntityType type = ent.getType();
		ObjectWriter writer = new ObjectWriter(ent.getManager(), embeddedCircles, false);
		writer.begin();
		type.writeVersioned(instance, 0L, writer);
		if (withInverse) {
			type.getMembers().getInverseDependentMembers().writeValues(instance, writer);
		}
		return writer.toByteArray();
	}

	/**
	 * Sets the content members of the entity's instance back to the values of a snapshot written
	 * by serialize with embeddedCircles.
	 */
	static void restore(EntityId ent, byte[] snapshot) {
		Object instance = ent.getObject();
		// An entity with no instance has nothing to restore.
		if (instance == null) {
			return;
		}
		ValueReader reader = new ValueReader(ent.getManager(), true);
		reader.setBytes(snapshot);
		// The owner tracker is set as in readFields, so references are loaded as entities of this
		// manager.
		reader.setOwnerTracker(ent);
		ent.getType().readVersioned(instance, -1L, reader);
	}
}
