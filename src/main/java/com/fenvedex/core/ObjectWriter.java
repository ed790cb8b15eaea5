package com.fenvedex.core;

import com.fenvedex.spi.OType;
import com.fenvedex.spi.OWriter;
import com.fenvedex.spi.Tracker;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;
import java.util.IdentityHashMap;

/**
 * Writes objects as the elements of object records, in the form that ValueReader reads:
 * <ul>
 * <li>null as the null tag, and a value of a scalar class (number, string, date ...) as its
 * tagged value;</li>
 * <li>an enum constant by its type id and ordinal;</li>
 * <li>an entity object as a reference: its type id and primary key;</li>
 * <li>any other object (an embeddable, a container, an array) embedded: a length header, the id of
 * its type and its content as the type writes it; an instance of a class that is not stored by
 * members is embedded with type id 0 and its Java serialization.</li>
 * </ul>
 * With embedded circles, an embedded object that was already written in the same record is
 * written again as a back reference (tag 107 and its index among the embedded objects read
 * before it), in the order in which a reader records them: a user object before its content,
 * a container after it.
 */
public final class ObjectWriter extends OWriter {

	final ObjectSource source;
	final TypeManager typeManager;
	final boolean embeddedCircles;
	final boolean validate;

	int memberFlags;
	boolean untrackable;
	IdentityHashMap<Object, Integer> embedded;

	/**
	 * @param source the source of the trackers and references of the objects written
	 * @param embeddedCircles whether embedded objects written twice are written as back references
	 * @param validate whether objects are validated before they are written
	 */
	public ObjectWriter(ObjectSource source, boolean embeddedCircles, boolean validate) {
		this.source = source;
		this.typeManager = source.getTypeManager();
		this.embeddedCircles = embeddedCircles;
		this.validate = validate;
	}

	/**
	 * Starts a new output: the position, the member flags and the embedded objects are reset.
	 */
	public void begin() {
		// Clearing embedded restarts the back reference indices at 0 for each output, as a reader
		// counts them per record.
		setPosition(0);
		memberFlags = 0;
		untrackable = false;
		embedded = null;
	}

	@Override
	public int setMemberFlags(int flags) {
		// Returns the prior flags so that a caller can restore them after a member.
		int prior = memberFlags;
		memberFlags = flags;
		return prior;
	}

	@Override
	public boolean shouldValidate() {
		return validate;
	}

	@Override
	public void setUntrackable() {
		untrackable = true;
	}

	@Override
	public void writeElement(OType type, Object value) {
		if (value == null) {
			writeByte(0);
			return;
		}
		if (value instanceof Value) { // already in stored form (the reference of a query argument)
			((Value) value).writeTo(this);
			return;
		}
		if (ValueUtil.lookupCode(value.getClass()) != 1) { // a scalar class
			writeScalar(value);
			return;
		}
		// Nulls, stored values and scalars have returned already, so only user, enum and container
		// values reach the type lookup.
		OType actual = typeOf(type, value);
		if (actual.isEntity()) {
			writeReference(value);
		} else if (actual.isEnum()) {
			new EnumIndexValue(actual.getId(), ((Enum) value).ordinal()).writeTo(this);
		} else if ((actual instanceof EntityType) && !actual.isPersistable()) {
			writeSerialized(value); // an instance of a class that is not stored by members
		} else if ((actual instanceof SysType) && (((SysType) actual).getArrayType() != null)) {
			actual.writeStrictly(value, this); // a scalar with a type of its own
		} else {
			writeEmbedded(actual, value);
		}
	}

	/**
	 * The declared type when the value is exactly of its class (or, for a container, of a class
	 * it holds, so that its element types are kept); otherwise the type of the value itself.
	 */
	OType typeOf(OType declared, Object value) {
		if ((declared != null) && !declared.isObject()) {
			Class c = declared.getSysType();
			// An exact class match keeps the declared type. For a container, being an instance is
			// enough, e.g. an ArrayList in a List member keeps the member's element types.
			if ((c == value.getClass()) || (declared.isContainer() && (c != null) && c.isInstance(value))) {
				return declared;
			}
		}
		if (value instanceof Enum) { // a constant with a body has a class of its own
			return typeManager.getTypeOf(((Enum) value).getDeclaringClass());
		}
		return typeManager.getTypeOfInstance(value);
	}

	/**
	 * A date of a member that keeps only the date (flag 0x1000) or only the time (0x2000) is
	 * written as such, as ObjectMember converts it.
	 */
	void writeScalar(Object value) {
		// Only Date values look at the member flags. The date-only flag wins when both are set.
		if (value instanceof Date) {
			if ((memberFlags & 0x1000) != 0) {
				DateValue.ofUtc(SystemInfo.toLocalTime(((Date) value).getTime())).writeTo(this);
				return;
			}
			if ((memberFlags & 0x2000) != 0) {
				DateValue.ofLocal(SystemInfo.toLocalTime(((Date) value).getTime())).writeTo(this);
				return;
			}
		}
		ValueUtil.toValue(value).writeTo(this);
	}

	void writeReference(Object entity) {
		RefValue ref = source.getRecord(entity);
		// The source's reference is used first. The tracker is asked only when there is none, and
		// its newRef may assign a primary key.
		if (ref == null) {
			Tracker tracker = source.getTracker(entity);
			if (tracker != null) {
				ref = tracker.newRef();
			}
		}
		if (ref == null) {
			throw Messages.notManaged.create("store a reference").withFailedObject(entity);
		}
		ref.writeTo(this);
	}

	void writeEmbedded(OType type, Object value) {
		// The lookup is by identity, so objects that are equal but distinct are each written in
		// full.
		if (embeddedCircles && (embedded != null)) {
			Integer index = embedded.get(value);
			if (index != null) {
				writeByte(107);
				writeVarInt(index.intValue());
				return;
			}
		}
		// The position of the length header is kept so that it can be filled in once the size of
		// the content is known.
		int header = getLength();
		writeByte(0); // replaced by the length header
		writeVarInt(type.getId());
		// SysType values are never recorded. An EntityType is recorded before its content, so a
		// circle back to it becomes a back reference. Any other type is recorded after its
		// content.
		boolean recorded = embeddedCircles && !(type instanceof SysType);
		if (recorded && (type instanceof EntityType)) {
			addEmbedded(value);
		}
		type.writeStrictly(value, this);
		if (recorded) {
			// For an EntityType this second call keeps the first index, since putIfAbsent does not
			// replace it.
			addEmbedded(value);
		}
		writeLengthHeader(header);
	}

	/**
	 * Writes an instance by Java serialization, embedded with type id 0.
	 */
	void writeSerialized(Object value) {
		// Checked before anything is written, so this failure leaves the output as it was.
		if (!(value instanceof Serializable)) {
			throw Messages.INVALID_VALUE.create(value.getClass().getName(), "a persistable or serializable value");
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Serialized into a separate buffer first, so a failing writeObject leaves no partial
		// element in the output.
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(value);
		} catch (IOException e) {
			throw new InternalException(e);
		}
		int header = getLength();
		writeByte(0); // replaced by the length header
		writeVarInt(0);
		write(bytes.toByteArray(), 0, bytes.size());
		writeLengthHeader(header);
	}

	void addEmbedded(Object value) {
		if (embedded == null) {
			embedded = new IdentityHashMap<>();
		}
		// Indices follow the order of recording: the nth distinct object gets n - 1, matching the
		// reader's count.
		embedded.putIfAbsent(value, Integer.valueOf(embedded.size()));
	}
}
