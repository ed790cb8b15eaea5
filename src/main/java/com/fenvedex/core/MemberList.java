package com.fenvedex.core;

import com.fenvedex.spi.OReader;
import com.fenvedex.spi.OType;
import com.fenvedex.spi.OVisitor;
import com.fenvedex.spi.OWriter;

/**
 * An ordered list of the members of an entity type that play one role (key, content, inverse,
 * version, ...): reads, writes, clears and visits the values of those members in an instance, and
 * converts them to and from a key Value.
 */
public final class MemberList {

	/**
	 * Shared base for the first list of a type hierarchy.
	 */
	public static final MemberList EMPTY = new MemberList(new ObjectMember[0]);

	ObjectMember[] members;

	public MemberList(ObjectMember[] members) {
		this.members = members;
	}

	/**
	 * Builds the list of a type from its own members (in field order) appended to the list of its
	 * base type. A member is taken when its kind bit (1 << kind) is in kindMask and, with a
	 * non-zero flag, when its flags have the flag bits (any of them with anyFlag, else all of
	 * them); with referencesOnly, only members whose values can hold references are taken.
	 * kinds and flags are the unions over all the members, to skip the scan when no member can
	 * match.
	 */
	public static MemberList create(ObjectMember[] ownMembers, int kinds, int flags, int kindMask,
			int flag, boolean anyFlag, MemberList base, boolean referencesOnly) {
		// The unions allow an early return: the base list itself is returned, not a copy.
		if ((kinds & kindMask) == 0 || (flag != 0 && (flags & flag) == 0)) {
			return base;
		}
		// The base members come first, so the members of a base type keep their positions in every
		// subtype list.
		ObjectList list = new ObjectList(base.members.length + ownMembers.length);
		for (ObjectMember member : base.members) {
			list.add(member);
		}
		int added = 0;
		for (ObjectMember member : ownMembers) {
			FieldDef def = member.getMemberDef();
			// For example, a member of kind 3 is taken only when kindMask has bit 8 set.
			if ((kindMask & (1 << def.getKind())) == 0) {
				continue;
			}
			if (flag != 0) {
				int memberFlags = def.getFlags() & flag;
				// For example, with flag 0b0110 and member flags 0b0010, the member is kept with
				// anyFlag and skipped without it.
				if (anyFlag ? memberFlags == 0 : memberFlags != flag) {
					continue;
				}
			}
			if (referencesOnly && !canHoldReferences(member.getType())) {
				continue;
			}
			list.add(member);
			added++;
		}
		// With no own member taken, the base instance is shared instead of a copy being built.
		if (added == 0) {
			return base;
		}
		ObjectMember[] array = new ObjectMember[list.size()];
		list.toArray(array);
		return new MemberList(array);
	}

	/**
	 * Returns true for the types whose values may hold references to other objects: entities,
	 * embeddable and other user types, containers and java.lang.Object.
	 */
	static boolean canHoldReferences(OType type) {
		return type.isEntity() || type.isPersistable() || type.isEmbeddable() || type.isContainer()
				|| type.isObject();
	}

	/**
	 * Replaces in place every member that uses the accessors of an enhanced class by a member
	 * that uses reflection (a field or property accessor).
	 */
	public static void prepare(ObjectMember[] members) {
		for (int i = 0; i < members.length; i++) {
			members[i] = prepare(members[i]);
		}
	}

	/**
	 * Returns the member, or a reflection accessor for it when it uses the accessors of an
	 * enhanced class.
	 */
	public static ObjectMember prepare(ObjectMember member) {
		// Only the exact class is replaced; subclasses of ObjectMember are kept as they are.
		if (member != null && member.getClass() == ObjectMember.class) {
			return member.createAccessor();
		}
		return member;
	}

	/**
	 * Makes the members of the list access their values by reflection, as prepare does for the
	 * member array of a type that is not enhanced.
	 */
	public void freeze() {
		if (members.length != 0) {
			// A copy is prepared so the array handed to the constructor, which callers may still
			// hold, is left unchanged.
			ObjectMember[] array = members.clone();
			prepare(array);
			members = array;
		}
	}

	public ObjectMember[] toArray() {
		// Returns the internal array itself, not a copy.
		return members;
	}

	public boolean isEmpty() {
		return members.length == 0;
	}

	public String[] getNames() {
		String[] names = new String[members.length];
		for (int i = 0; i < names.length; i++) {
			names[i] = members[i].getMemberName();
		}
		return names;
	}

	/**
	 * The number of values that the members give to a key: the key length of the referenced
	 * entity for a reference member, one for any other member.
	 */
	public int getIdCount() {
		int count = 0;
		for (ObjectMember member : members) {
			OType type = member.getType();
			// For example, one plain member and one reference to an entity with a two-part key
			// give 3.
			count += type.isEntity() ? ((EntityType) type).getIdLength() : 1;
		}
		return count;
	}

	/**
	 * Returns true for a key list with no members: the key is then the automatic object id (a
	 * long), which an OID stands for.
	 */
	public boolean isOidType() {
		return members.length == 0;
	}

	// =========================================================================
	// Values in an instance

	/**
	 * Reads the values of the members, in the list order, into an instance.
	 */
	public void readValues(Object obj, OReader reader) {
		for (ObjectMember member : members) {
			member.readValue(obj, reader);
		}
	}

	/**
	 * Writes the values of the members of an instance, in the list order.
	 */
	public void writeValues(Object obj, OWriter writer) {
		for (ObjectMember member : members) {
			member.writeValue(obj, writer);
		}
	}

	/**
	 * Resets the members of an instance to their default values.
	 */
	public void clearValues(Object obj) {
		for (ObjectMember member : members) {
			member.clearValue(obj);
		}
	}

	/**
	 * Passes the objects referenced by the members of an instance to a visitor: referenced
	 * objects directly, the references held by containers and embedded objects through their
	 * types.
	 */
	public void visit(Object obj, OVisitor visitor) {
		for (ObjectMember member : members) {
			Object value = member.getReferenceValue(obj);
			if (value != null) {
				OType type = member.getType();
				if (type.isEntity() || type.isObject()) {
					visitor.visitReference(value);
				} else {
					type.visitRefs(value, visitor, 0);
				}
			}
		}
	}

	// =========================================================================
	// References in stored values

	/**
	 * Reads the stored values of the members, in the list order, from a record and passes the
	 * references they hold (directly, or inside containers and embedded objects) to a set: added
	 * to it with add, else removed from it.
	 */
	public void collectReferences(ByteReader in, TypeManager tym, ObjectHashSet refs, boolean add) {
		for (int i = 0; i < members.length; i++) {
			// Each member's stored value is one tagged element, read in list order.
			collectElementReferences(in, tym, refs, add);
		}
	}

	/**
	 * Reads one tagged value, as ObjectWriter.writeElement writes it. An embedded value (a tag
	 * above 192, bounded by its length) is walked only when its type can hold references: past
	 * its header (the version id of an embedded object, the size of a container) it is a sequence
	 * of tagged values.
	 */
	static void collectElementReferences(ByteReader in, TypeManager tym, ObjectHashSet refs, boolean add) {
		int tag = in.readUByte();
		if (tag >= 0x80) {
			int len = in.readLength(tag);
			// Tags from 0x80 up to 192 are strings: their bytes are skipped.
			if (tag <= 192) {
				in.skip(len); // a string
				return;
			}
			// The end is taken before the header is read; the limit keeps the nested reads inside
			// this element.
			int end = in.getPosition() + len;
			int limit = in.getLimit();
			in.setLimit(end);
			try {
				int typeId = in.readVarInt();
				// With type id 0, an unknown type or a type that cannot hold references, nothing
				// is walked and the finally block skips the rest.
				OType type = (typeId != 0) ? tym.getTypeById(typeId) : null;
				if (type != null && canHoldReferences(type)) {
					if (type.isContainer()) {
						// The header is a varint size for a container and an int version id for an
						// embedded object.
						in.readVarInt();
					} else {
						in.readInt();
					}
					while (in.getPosition() < end) {
						collectElementReferences(in, tym, refs, add);
					}
				}
			} finally {
				// Restoring the outer limit and moving to end also runs when nothing was walked,
				// so the next element starts right after this one.
				in.setLimit(limit);
				in.setPosition(end);
			}
		} else if (tag == 107) {
			in.readVarInt(); // a back reference to an embedded object already read
		} else if (tag == 105) {
			// Tag 105 carries a four-byte int that is consumed and holds no reference.
			in.readInt();
		} else {
			collectValueReferences(ValueUtil.readByCode(tag, in), refs, add);
		}
	}

	static void collectValueReferences(Value value, ObjectHashSet refs, boolean add) {
		// Only RefValue elements count; arrays are searched recursively and every other value is
		// ignored.
		if (value instanceof RefValue) {
			if (add) {
				refs.add(value);
			} else {
				refs.remove(value);
			}
		} else if (value instanceof ValueArray) {
			for (Value element : ((ValueArray) value).getElements()) {
				collectValueReferences(element, refs, add);
			}
		}
	}

	// =========================================================================
	// Key values

	/**
	 * The key value of an instance: the value of a single member, or the values of several
	 * members joined (a reference member gives the values of its key).
	 */
	public Value toValue(Object obj) {
		// An empty list gives null.
		Value value = null;
		for (ObjectMember member : members) {
			value = Value.merge(value, member.extractValue(obj));
		}
		return value;
	}

	/**
	 * The value of an embedded object: an array with one value per member (not joined, so a
	 * member that gives several values keeps them together).
	 */
	public Value toEmbeddedValue(Object obj) {
		Value[] values = new Value[members.length];
		for (int i = 0; i < values.length; i++) {
			values[i] = members[i].extractValue(obj);
		}
		return new ValueArray(values);
	}

	/**
	 * Sets the members of an instance from a key value made by toValue (a single value, or an
	 * array of getIdCount() values). Returns false if the value does not fit the members.
	 * persisted: referenced objects are given as key objects (stored objects) rather than read
	 * through the source.
	 */
	public boolean assignMembers(Object obj, boolean persisted, Value value, EntityType owner,
			ObjectSource source) {
		int count = getIdCount();
		Value[] values;
		// With one expected value, the value is used as is, even when it is an array.
		if (count == 1) {
			values = new Value[] { value };
		} else if (value instanceof ValueArray && ((ValueArray) value).getElements().length == count) {
			values = ((ValueArray) value).getElements();
		} else {
			return false;
		}
		int valueIx = 0;
		for (ObjectMember member : members) {
			// assignValues returns the next index, or a negative number on failure; members
			// assigned before a failure keep their new values.
			valueIx = member.assignValues(obj, persisted, values, valueIx, source);
			if (valueIx < 0) {
				return false;
			}
		}
		return true;
	}

	// =========================================================================
	// Descriptions

	/**
	 * Adds a node with the members of the list, unless it is empty.
	 */
	public void addTo(DescNode parent, String name) {
		if (members.length != 0) {
			DescNode node = new DescNode(name, Integer.valueOf(members.length));
			for (int i = 0; i < members.length; i++) {
				node.add(members[i].describe().withIndex(i));
			}
			parent.add(node);
		}
	}

	/**
	 * Describes the stored values of the members, read in the list order.
	 */
	public DescNode describeValues(ValueReader reader) {
		DescNode node = new DescNode("Fields", Integer.valueOf(members.length));
		for (ObjectMember member : members) {
			node.add(member.getType().exposeContent(member.getMemberName(), reader));
		}
		return node;
	}

	public LogNode toLog(String name) {
		LogNode log = new LogNode(name);
		for (int i = 0; i < members.length; i++) {
			log.appendChild(members[i].toLogNode(i));
		}
		return log;
	}
}
