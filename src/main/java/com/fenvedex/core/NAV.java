package com.fenvedex.core;

import com.fenvedex.spi.OType;

/**
 * Variable reached by navigating a member from its owner variable. It takes a second session slot,
 * slot2, besides the one from ROW.
 */
public class NAV extends ROW {
	final VAR owner;
	final ObjectMember member;
	final NAV parentField;
	/** The query that finds the instances of an inverse member. */
	QueryProgram inverseQuery;
	VAR target;
	final int slot2;
	final BitArray bits;
	int count;

	NAV(QueryProgram s, VAR owner, ObjectMember member) {
		this(s, owner, null, member);
	}

	/**
	 * A navigation through a member of the value of parentField (an embedded field of owner), or
	 * of owner itself when parentField is null.
	 */
	NAV(QueryProgram s, VAR owner, NAV parentField, ObjectMember member) {
		super(s, member.getMemberDef().getName(), ((parentField != null) ? parentField.getSlot().toString() : owner.getName()) + '.' + member.getMemberDef().getName(), member.getType().getSysType());
		this.owner = owner;
		this.member = member;
		this.parentField = parentField;
		// A multi-valued member marks the inherited slot as multi-valued.
		if (member.getType().isMulti()) {
			slot.setMultiValued();
		}
		slot.setType(member.getType());
		slot2 = s.allocateSlot(this);
		// bits contains only slot2.
		bits = new BitArray();
		bits.set(slot2);
	}

	public final VAR getOwner() {
		return owner;
	}

	public final ObjectMember getMember() {
		return member;
	}

	@Override
	public OType getType() {
		return member.getType();
	}

	/**
	 * The embedded field whose value holds the member, or null when the owner variable holds it.
	 */
	public final NAV getParentField() {
		return parentField;
	}

	/**
	 * Loads the register from the member of the current value of the owner (or parent field): of
	 * the object when the owner holds one, else of the stored record of the owner's entity (the
	 * store side of a query builds no entity objects).
	 */
	final void load() {
		final ROW source = (parentField != null) ? parentField : owner;
		final RegisterField src = source.getSlot();
		if (src.current() instanceof KeyDataValue) {
			// A reference with its record attached: the record becomes the pending content.
			src.ensureBytes(false);
		}
		if (!src.ensureObject() && src.current() instanceof RefValue ref
				&& src.getValueType() instanceof EntityType et && et.isEntity()) {
			if (member.getMemberDef().isInverse()) {
				// Its query runs only when the register is read: most rows never need it (a
				// filter drops them first).
				slot.assign(null);
				slot.loader = () -> loadInverse(ref);
				return;
			}
			final String name = member.getMemberName();
			final MemberList keys = et.getMembers().getKeyMembers();
			final String[] keyNames = keys.getNames();
			for (int i = 0; i < keyNames.length; i++) {
				if (keyNames[i].equals(name)) {
					// An id member is read from the key of the reference.
					final Value key = ref.getKey();
					slot.assign((keyNames.length > 1 && key instanceof ValueArray array) ? array.getElements()[i] : key);
					return;
				}
			}
			final ValueReader in = src.copyBytes();
			if (in == null) {
				slot.assign(NullValue.INSTANCE);
			} else if (seekMember(in, et, name)) {
				final OType type = member.getType();
				if (!((type.isCollection() || type.isArray()) && type.getTargetType().isEntity() && readReferences(in))) {
					slot.readValue(in);
				}
			} else {
				// A member that the stored version of the record does not have.
				slot.assign(NullValue.INSTANCE);
			}
			return;
		}
		slot.readField(src.getObject(), src.getValueType(), member.getMemberName());
	}

	/**
	 * Loads an inverse member (mapped by a member of the other side), which the record of the
	 * owner does not hold: the instances whose mapping member refers to the owner, found by a query
	 * of its own (compiled on first use, run in the transaction of the running execution) when the
	 * register is first read.
	 */
	final void loadInverse(RefValue ref) {
		final QueryProgram program = owner.owner;
		if (inverseQuery == null) {
			final QueryDefinition def = new QueryDefinition("SELECT x FROM " + member.getType().getTargetType().getName()
					+ " x WHERE x." + member.getMemberDef().getInverseName() + " = :owner", 2);
			// Only the references are needed, not the content of the instances.
			def.nativeQuery = true;
			inverseQuery = new QueryCompiler2(def, null, program.getStorage(), program.getTypeManager()).compile();
		}
		final QueryRequest outer = program.getContext().request;
		final QueryRequest request = new QueryRequest(inverseQuery.getQuery(), Boolean.FALSE,
				(outer != null) ? outer.getSession() : null, -1, Long.MAX_VALUE, null);
		request.setTransactionId(program.getContext().getTransactionId());
		final java.util.HashMap args = new java.util.HashMap();
		args.put("owner", ref);
		request.setResult(args);
		final ValueList rows = inverseQuery.execute(request, -1, program.getSource()).getResults();
		if (member.getType().isMulti()) {
			// The references, as one value (a register value travels with the rows of a plan).
			final Value[] refs = new Value[(int) rows.size()];
			for (int i = 0; i < refs.length; i++) {
				refs[i] = rows.valueAt(i);
			}
			slot.assign(new ValueArray(refs));
		} else {
			slot.assign((rows.size() > 0) ? rows.valueAt(0) : NullValue.INSTANCE);
		}
	}

	/**
	 * Reads a stored collection (or array) of entities as the array of their references: a
	 * source that builds no entity objects cannot decode it to objects. The stored form is a
	 * length tag, the container type id, the element count and the elements.
	 * @return false (nothing read) if the value is not in that form.
	 */
	final boolean readReferences(ByteReader in) {
		final int position = in.getPosition();
		final int tag = in.readUByte();
		if (tag < 192) {
			in.setPosition(position);
			return false;
		}
		in.readLength(tag);
		in.readVarInt();
		final Value[] refs = new Value[in.readVarInt()];
		for (int i = 0; i < refs.length; i++) {
			refs[i] = ValueUtil.readValue(in);
		}
		slot.assign(new ValueArray(refs));
		return true;
	}

	/**
	 * Moves the reader of a record to the value of a content member: past the version header
	 * (a marker byte, a packed version unless the marker is 0, the type version id) and the values
	 * of the members before it, in the member order of the record's type version.
	 * @return false if that version has no such member.
	 */
	static boolean seekMember(ByteReader in, EntityType et, String name) {
		if (in.readByte() != 0) {
			in.readPackedLong();
		}
		final int vid = in.readInt();
		final String[] names;
		if (vid == et.getVersionId()) {
			names = et.getMembers().getContentMembers().getNames();
		} else {
			if (vid >= et.getOldVersions().length) {
				et.refreshVersions();
			}
			names = et.getOldVersions()[vid].getMemberNames();
		}
		for (String n : names) {
			if (n.equals(name)) {
				return true;
			}
			ValueUtil.skipRepeated(in, 1);
		}
		return false;
	}

	public final int getSlot2() {
		return slot2;
	}

	public final BitArray getBits() {
		return bits;
	}

	/**
	 * The count only ever increases here; nothing in this class resets it.
	 */
	public final void increment() {
		count++;
	}

	public final int getCount() {
		return count;
	}

	public final void setTarget(VAR target) {
		this.target = target;
	}

	public final VAR getTarget() {
		return target;
	}

	public LogNode toLogNode() {
		LogNode log = new LogNode(getName());
		log.addAttribute("member", member.getMemberName());
		log.addAttribute("memberType", member.getType().getName());
		log.addAttribute("id", String.valueOf(slot2));
		return log;
	}

	@Override
	public String toString() {
		return owner + "." + getName();
	}
}
