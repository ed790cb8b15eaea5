package com.fenvedex.core;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import com.fenvedex.spi.OType;
import com.fenvedex.spi.Trackable;
import com.fenvedex.spi.TrackableUserType;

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
		// Key members are set only when there is a key and the type has key members. Otherwise the
		// instance's members stay as they are.
		if (key != null && members != null && !members.getKeyMembers().isEmpty()) {
			members.setValues(instance, key, entity.getManager());
		}
		// The flag is set exactly for instances that are not Trackable, whose changes are then
		// found by comparing with a snapshot.
		entity.setTrackedFlag(!(instance instanceof Trackable));
	}

	/**
	 * Writes the stored form of an entity, with its current version.
	 */
	public static void write(EntityId entity, ObjectWriter writer) {
		entity.getType().writeVersioned(entity.getObject(), entity.getVersion(), writer);
		// An instance of an enhanced class has no snapshot: it reports its changes itself, and a
		// read one holds values that report theirs (embedded objects with an EmptyTracker, tracked
		// containers). Values persisted or assigned in this session do not: an enhanced embedded
		// object gets its tracker now, and an entity that holds a value that cannot report a change
		// (as ClassVersion.readMembers marks a read) is compared with a snapshot from now on.
		Object instance = entity.getObject();
		// Only Trackable instances are walked. The flag is only ever set here, never cleared.
		if (instance instanceof Trackable && trackValues(entity.getType().getMembers(), instance, entity, null)) {
			entity.setTrackedFlag(true);
		}
	}

	/**
	 * Gives the enhanced embedded objects held by an object (an entity, or an embedded object of
	 * it) that have no tracker an EmptyTracker of the entity; a change inside one marks the
	 * entity's member that holds it (ownerMember, the entity's own member for nested ones).
	 * Returns true if the object or an embedded object in it holds a value that cannot report
	 * its changes: a container that is not a tracked one, an array (an element is set with no
	 * accessor call; arrays have no tracked form), or an embedded object of a class that is not
	 * enhanced.
	 */
	static boolean trackValues(EntityMembers members, Object obj, EntityId entity, ObjectMember ownerMember) {
		// An identity set, so embedded objects that are equal but distinct are each visited, and a
		// cycle of embedded objects ends.
		return trackValues(members, obj, entity, ownerMember, Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>()));
	}

	private static boolean trackValues(EntityMembers members, Object obj, EntityId entity, ObjectMember ownerMember,
			Set<Object> visited) {
		boolean untrackable = false;
		TypeManager tym = entity.getTypeRegistry();
		for (ObjectMember member : members.getContentMembers().toArray()) {
			Object value = member.getReferenceValue(obj);
			if (value instanceof TrackableUserType) {
				OType type = tym.getTypeOfInstance(value);
				if (type instanceof EntityType && type.isEmbeddable()) {
					// Nested embedded objects keep the entity's own top-level member, so a change
					// deep inside marks that member.
					ObjectMember held = (ownerMember != null) ? ownerMember : member;
					TrackableUserType embedded = (TrackableUserType) value;
					// An existing tracker is kept. Only embedded objects without a tracker get a
					// new one.
					if (embedded.__odbGetTracker() == null) {
						// The dependent flag is taken from the write flags of the entity's member
						// that holds the object, not from the nested member.
						boolean dependent = (held.getMemberDef().getWriteFlags() & 0x400) != 0;
						embedded.__odbSetTracker(new EmptyTracker(embedded, (EntityType) type, entity, held, dependent));
					}
					// Each embedded object is walked once, so a shared or circular one neither
					// repeats nor loops. Its tracker is still checked on every meeting.
					if (visited.add(value)) {
						untrackable |= trackValues(((EntityType) type).getMembers(), value, entity, held, visited);
					}
				}
			} else if (value != null && !(value instanceof Trackable)
					&& (member.getType().isEmbeddable() || member.getType().isSysTrackable() || value.getClass().isArray())) {
				// A value that is not Trackable counts only for embeddable or system-trackable
				// member types, or for arrays. Any other plain value does not mark the entity.
				untrackable = true;
			}
		}
		return untrackable;
	}

	/**
	 * Reads the stored form of an entity into its instance, or into a new instance built from
	 * the stored fields when it has none yet, and takes the stored version; the entity is the
	 * owner of what is read. An instance whose
	 * version is the stored one is left as it is.
	 */
	public static void readFields(EntityId entity, ValueReader reader) {
		EntityType type = entity.getType();
		// Resolved before anything is read, because from here on the reader may be reading a copy
		// of the buffer.
		resolveLargeValues(reader);
		// The references read are entities of the same manager, loaded as such:
		reader.setOwnerTracker(entity);
		long version;
		// An entity with no instance yet gets one built from the stored fields.
		if (entity.getObject() == null) {
			version = type.readIntoNewInstance(entity, entity.getVersion(), reader);
		} else {
			version = type.readVersioned(entity.getObject(), entity.getVersion(), reader);
		}
		entity.setVersion(version);
		// Inverse (mapped by) members are not stored: they get stand-ins that query them on use.
		EntityMembers members = type.getMembers();
		// Checked after the read, which may have just given the entity its instance.
		if (members != null && entity.getObject() != null) {
			members.track(entity.getObject(), entity.getPrimaryKey(), entity, entity.getTypeRegistry(), entity.getQueryRunner());
		}
		// As after a write: an enhanced entity read with a value that cannot report its changes
		// (ClassVersion.readMembers' rule, and arrays) is compared with a snapshot; the loader
		// takes the snapshot after this.
		if (entity.getObject() instanceof Trackable && members != null && trackValues(members, entity.getObject(), entity, null)) {
			entity.setTrackedFlag(true);
		}
	}

	/**
	 * Puts the large values that the fields of a stored form refer to (tag 108, see
	 * SplitPageWorker.keptBytes) in place of their references, as the resolver of the reader
	 * gives them; the reader then reads a copy, at the same position.
	 */
	static void resolveLargeValues(ValueReader reader) {
		byte[] data = reader.getBuffer();
		int start = reader.getPosition();
		int copied = 0;
		ExtByteWriter out = null;
		// Moves past the header, so the loop sees only the tagged fields. The header bytes stay in
		// the first copied range.
		reader.readHeader(); // version marker, version id, type id
		while (reader.remaining() > 0) {
			int from = reader.getPosition();
			int tag = reader.readUByte();
			// Every value is skipped first, including a large-value reference. The reference is
			// then read again from its tag.
			ValueUtil.skipTagged(tag, reader);
			if (tag == 108) {
				if (out == null) {
					// Created on the first large value only. With none, no copy is made.
					out = new ExtByteWriter(reader.getLimit() + 256);
				}
				// copied starts at 0, not at start, so the bytes before start are copied too and
				// start keeps the same offset in the copy.
				out.write(data, copied, from - copied);
				reader.setPosition(from);
				// The resolved value is written in full in place of the reference.
				ValueUtil.readValue(reader).writeTo(out);
				// The next copied range begins after the reference.
				copied = reader.getPosition();
			}
		}
		if (out != null) {
			// The tail after the last reference, up to the limit, completes the copy.
			out.write(data, copied, reader.getLimit() - copied);
			reader.setBytes(out.toByteArray(), start, out.getLength());
		} else {
			// With nothing replaced, the reader goes back to the start of the original buffer.
			reader.setPosition(start);
		}
	}
}
