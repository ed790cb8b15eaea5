/*
 * Keeps one query value in whichever form it was given and derives the other forms only on demand.
 * Setters such as assign, setObject, readValue and setReference fill one form and reset flags to
 * match. getObject, getTypeId, getValueType and ensureBytes decode or load what is missing and set
 * flag bits so that work is done once. toCompactValue and toFramedValue go the other way, turning
 * an object or pending bytes into a KeyDataValue, while equalContent, elementCount and contains
 * each read whichever form is cheapest.
 */
package com.fenvedex.core;

import com.fenvedex.spi.OType;
import com.fenvedex.spi.Tracker;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;

/**
 * Query register holding one field value in several forms: the Value from current(), a decoded
 * object, and pending encoded bytes. Bits in flags: 1 objectEnsured, 2 typeResolved, 4
 * valueTypeResolved, 8 hasPendingContent.
 */
public class RegisterField extends RegisterNode {

    /**
     * Supplies the type manager, object source, storage and query that every conversion uses.
     */
    final QueryProgram session;
    public String name;
    /**
     * Declared type of the register, kept apart from valueType, which is the type of the value
     * actually held.
     */
    OType type;
    boolean loaded;
    int flags;
    /**
     * Decoded object; valid only while flag bit 1 is set.
     */
    Object value;
    int typeId;
    OType valueType;
    /**
     * Reader over encoded content, positioned after any type id; serializeWithId and
     * serializeWithHeader put typeId back in front.
     */
    ValueReader bytes;
    /**
     * Cache of element Values for contains; an empty set means the elements could not all be
     * cached, so contains scans them instead.
     */
    HashSet<Value> members;

    /** The content of a value given by its type alone (type codes 103, 104). */
    static final byte[] DEFAULT_BYTES = {0};
    boolean multiValued;
    /** The slot of the register in its program (its bit in the register sets of plans), or -1. */
    int index = -1;

    public RegisterField(final QueryProgram session, final String name) {
        this.session = session;
        this.name = name;
    }

    public final void setName(final String name) {
        this.name = name;
    }

    public final void setType(final OType type) {
        this.type = type;
    }

    public final OType getType() {
        return this.type;
    }

    public final int getIndex() {
        return index;
    }

    /**
     * Marks a register whose value is a collection (or map) of values.
     */
    public final void setMultiValued() {
        multiValued = true;
    }

    /**
     * The value held, never null: a value without a Value form (an object or pending content)
     * gives its compact form.
     */
    public final Value getValue() {
        final Value val = current();
        if (val != null) return val;
        if (!hasPendingContent() && value == null) {
            // An empty register reads as null.
            getObject();
            if (current() != null) return current();
        }
        // Otherwise toCompactValue encodes the object or the pending bytes on each call.
        return toCompactValue();
    }

    /**
     * True if the register holds null.
     */
    public final boolean isNull() {
        final Value val = current();
        if (val != null) return val.isNull();
        // Pending content counts as not null without being decoded; otherwise the object is
        // decoded.
        return !hasPendingContent() && getObject() == null;
    }

    @Override
    public boolean isBoolean() {
        return type != null && type.isBoolean();
    }

    public Value resolveValue() {
        Value val = current();
        // Example: RefValue 7:345 gives IntValue 7 through simplify; a null whose value type is
        // known gives the type id instead.
        if (val != null && (!val.isNull() || valueType == null)) return val.simplify();
        return new IntValue(typeId);
    }

    public final void markLoaded() {
        loaded = true;
        // Once loaded, an enum object is encoded again, and this time it takes its name form
        // rather than its ordinal.
        if (ensureObject() && value instanceof Enum) encodeEnum();
    }

    public final boolean isLoaded() {
        return loaded;
    }

    @Override
    public final void assign(final Value value) {
        // Any new Value clears every flag together with the pending bytes and the members cache,
        // so no derived form of the old value survives.
        super.assign(value);
        flags = 0;
        bytes = null;
        members = null;
        // A KeyDataValue with no key holds a varint type id followed by the content, the layout
        // serializeWithId produces; the id is read off and the reader is left at the content.
        if (value instanceof KeyDataValue kdv && kdv.getKey() == null) {
            final byte[] data = kdv.getData();
            loadBytes(data, 0, data.length);
            typeId = bytes.readVarInt();
            flags |= 10; // hasPendingContent + hasTypeId
        }
    }

    public final void setBoolean(final boolean b) {
        assign(b ? BoolValue.TRUE : BoolValue.FALSE);
    }

    public final void setObject(final Object obj) {
        // assign(null) first leaves no Value form, so an object whose class code is not negative
        // ends with only the object set.
        assign(null);
        value = obj;
        bytes = null;
        members = null;
        if (obj == null) {
            super.assign(NullValue.INSTANCE);
            flags = 1; // objectEnsured
            return;
        }
        if (obj instanceof Value val) {
            assign(val);
        } else {
            TypeManager types = session.getTypeManager();
            valueType = types.getTypeOfInstance(obj);
            // typeId is set before the branches because encodeEnum writes it into the enum value.
            typeId = valueType.getId();
            // Entities are held by reference, embeddables as keyless serialized bytes, enums as
            // enum values, and Class objects as the id of the type they map to.
            if (valueType.isEntity()) {
                RefValue ref = session.getSource().getRecord(obj);
                // An entity with no record yet is stored as LongValue.ZERO.
                assign(ref != null ? ref : LongValue.ZERO);
            } else if (valueType.isEmbeddable()) {
                byte[] data = serializeValue(obj, valueType);
                assign(new KeyDataValue(null, data));
            } else if (valueType.isEnum()) {
                encodeEnum();
            } else {
                Class cls = obj.getClass();
                if (cls == Class.class) {
                    int typeId2 = types.getTypeOf(obj).getId();
                    assign(new IntValue(typeId2));
                } else {
                    int code = ValueUtil.codeOf(cls);
                    // A negative code means the class has a Value conversion; any other code
                    // leaves only the object.
                    if (code < 0) {
                        assign(ValueUtil.toValueByCode(obj, code));
                    } else {
                        assign(null);
                    }
                }
            }
            // This replaces whatever flags the assign calls above set, since the object and both
            // types are now known.
            flags = 7; // objectEnsured + typeResolved + valueTypeResolved
        }
    }

    public final void setValueType(final OType type) {
        // Only bit 2 is set, so getValueType still looks the type up by typeId.
        valueType = type;
        typeId = type.getId();
        flags |= 2; // typeResolved
    }

    /**
     * Before loading, the ordinal form is used and after markLoaded the name form: a constant RED
     * with ordinal 0 first becomes EnumIndexValue(typeId, 0) and later EnumNameValue(typeId,
     * "RED").
     */
    final void encodeEnum() {
        if (value == null) {
            assign(NullValue.INSTANCE);
        } else if (isLoaded()) {
            assign(new EnumNameValue(typeId, ((Enum) value).name()));
        } else {
            assign(new EnumIndexValue(typeId, ((Enum) value).ordinal()));
        }
    }

    public final void copyFrom(RegisterField src) {
        super.assign(src.current());
        flags = src.flags;
        value = src.value;
        typeId = src.typeId;
        valueType = src.valueType;
        // Pending content goes into this register's own reader, starting at the source's current
        // position, so reading one register does not move the other; members is reset because it
        // describes the old content.
        members = null;
        if (src.hasPendingContent()) {
            loadBytes(src.bytes);
        } else {
            bytes = null;
        }
    }

    public final void setReference(final int typeId, final Value id, final ByteReader ref) {
        // With a null id the Value form is left as it was, and only the type id and the content
        // are set.
        if (id != null) assign(new RefValue(typeId, id));
        this.typeId = typeId;
        loadBytes(ref);
        flags = 10; // hasPendingContent + hasTypeId
    }

    public final void setRefValue(final RefValue ref) {
        assign(ref);
        typeId = ref.getType();
        flags = 2; // typeResolved
    }

    public final void unwrapSerialized() {
        Value value = current();
        // Drops the attached content and keeps the key; for a keyless KeyDataValue this leaves no
        // Value form.
        if (value instanceof KeyDataValue kdv) assign(kdv.getKey());
    }

    public final void loadReference() {
        Value val = current();
        if (val instanceof RefValue ref) {
            typeId = ref.getType();
            // The record's bytes are attached to the reference, so toCompactValue sends them along
            // and ensureBytes can split them off without another storage read.
            byte[] data = InMemoryResult.loadRef(session.getStorage(), ref, session.getRefContext());
            assign(new KeyDataValue(ref, data));
        }
    }

    public final void readValue(final ValueReader in) {
        final int type = in.readUByte();
        if (type == 108) { // a large value: read as the value that the resolver gives for its id
            final ExtByteWriter large = new ExtByteWriter(256);
            ((Value) in.getValueResolver().resolve(in.readLong())).writeTo(large);
            // The large value is encoded again and read back through this method from a fresh
            // reader.
            final ValueReader value = new ValueReader(session.getSource(), false);
            value.setBytes(large.toByteArray());
            readValue(value);
            return;
        }
        // Tags below 106 are plain tagged values, except 103 and 104, which give a type id whose
        // content is DEFAULT_BYTES. Tags from 128 are length-prefixed: strings below 192 and
        // frames from 192. Any other tag fails the check.
        if (type < 106 && type != 103 && type != 104) {
            assign(ValueUtil.readValueWithTag(type, in));
        } else if (type >= 128) {
            final int size = in.readLength(type);
            if (type < 192) {
                assign(new StringValue(in.readBytes(size)));
            } else {
                // A frame holds a varint type id and then its content; the content stays pending
                // and the reader moves past the frame.
                int end = in.getPosition() + size;
                setRawValue(in.readVarInt(), in.getBuffer(), in.getPosition(), end);
                in.setPosition(end);
            }
        } else if (type == 103) {
            setRawValue(in.readUByte(), DEFAULT_BYTES, 0, 1);
        } else {
            InternalException.check(type == 104);
            setRawValue(in.readUShort(), DEFAULT_BYTES, 0, 1);
        }
    }

    final void setRawValue(final int typeId, final byte[] bytes, final int start, final int limit) {
        assign(null);
        this.typeId = typeId;
        loadBytes(bytes, start, limit);
        flags = 10; // hasPendingContent + hasTypeId
    }

    public final void readField(final Object obj, final OType type, final String name) {
        // For an entity type the named member is used first; otherwise fields are searched by name
        // from the runtime class upward, and any exception moves the search to the superclass. An
        // unknown field or a null obj gives NullValue.
        if (obj != null) {
            if (type instanceof EntityType et) {
                ObjectMember member = et.getMembers().getMemberByName(name);
                if (member != null) {
                    setObject(member.getReferenceValue(obj));
                    return;
                }
            }
            Class cls = obj.getClass();
            while (cls != Object.class) {
                try {
                    Field f = cls.getDeclaredField(name);
                    f.setAccessible(true);
                    setObject(f.get(obj));
                    return;
                } catch (Exception ex) {
                    cls = cls.getSuperclass();
                }
            }
        }
        assign(NullValue.INSTANCE);
    }

    void setTypeId(final int typeId) {
        this.typeId = typeId;
        flags |= 2; // typeResolved
    }

//    ---------- Pending Content ----------

    void loadBytes(ByteReader reader) {
        loadBytes(reader.getBuffer(), reader.getPosition(), reader.getLimit());
        bytes.setSnapshot(reader.getValueResolver()); // which resolves the large values in them
    }

    void loadBytes(byte[] buffer, int start, int limit) {
        // The reader is created once and reused; only its buffer range changes.
        if (bytes == null) {
            bytes = new ValueReader(session.getSource(), false);
            bytes.setPendingContentEnabled(false);
        }
        bytes.setBytes(buffer, start, limit);
    }

//    ---------- Byte Conversion ----------

    @Override
    public final Value toCompactValue() {
        Value val = current();
        // With pending bytes, a reference is sent with its content attached unless the query
        // fetches lazily.
        if (val instanceof RefValue && bytes != null && !session.getQuery().nativeQuery) {
            val = new KeyDataValue(val, bytes.toByteArray());
        } else if (val == null) {
            byte[] data;
            // Pending bytes go out with typeId in front, which assign reads back; otherwise the
            // object is serialized by its value type.
            if (bytes != null) {
                data = serializeWithId();
            } else {
                data = serializeValue(getObject(), getValueType());
            }
            val = new KeyDataValue(null, data);
        }
        return val;
    }

    @Override
    public final Value toFramedValue() {
        Value val = current();
        if (val instanceof RefValue && bytes != null && !session.getQuery().nativeQuery) {
            val = new KeyDataValue(val, bytes.toByteArray());
        } else if (val == null) {
            byte[] data;
            if (bytes != null) {
                data = serializeWithHeader();
            } else {
                data = serializeValue(getObject(), getValueType());
            }
            val = new KeyDataValue(null, data);
        }
        return val;
    }

    byte[] serializeWithId() {
        // Copies only from the reader's current position, so content that has already been read is
        // left out.
        int len = (int) bytes.remaining();
        ExtByteWriter out = new ExtByteWriter(len + 6);
        out.writeVarInt(typeId);
        out.write(bytes.getBuffer(), bytes.getPosition(), len);
        return out.toByteArray();
    }

    byte[] serializeWithHeader() {
        int len = (int) bytes.remaining();
        ExtByteWriter out = new ExtByteWriter(len + 6);
        // A zero placeholder comes first, then the type id and the content; writeLengthHeader(0)
        // then fills in the frame length, as rewriteElement does for the frames it rewrites.
        out.writeByte(0);
        out.writeVarInt(typeId);
        out.write(bytes.getBuffer(), bytes.getPosition(), len);
        out.writeLengthHeader(0);
        return out.toByteArray();
    }

    byte[] serializeValue(final Object obj, final OType type) {
        final ObjectWriter w = new ObjectWriter(session.getSource(), false, false);
        w.begin();
        w.writeElement(type, obj);
        return w.toByteArray();
    }

//    ---------- Type ----------

    public final boolean hasTypeId() {
        return (flags & 2) != 0;
    }

    public final int getTypeId() {
        // Reference and enum values carry their own type id. Any other value is typed from its
        // decoded object, or as the root type when that object is null, and that case sets both
        // type bits at once.
        if (!hasTypeId()) {
            Value value = current();
            if (value instanceof RefValue) {
                setTypeId(((RefValue) value).getType());
            } else if (value instanceof EnumNameValue) {
                setTypeId(((EnumNameValue) value).getType());
            } else if (value instanceof EnumIndexValue) {
                setTypeId(((EnumIndexValue) value).getType());
            } else if (value instanceof EnumLargeValue) {
                setTypeId(((EnumLargeValue) value).getType());
            } else {
                TypeManager types = session.getTypeManager();
                Object obj = getObject();
                valueType = obj != null ? types.getTypeOfInstance(obj) : types.getRootType();
                typeId = valueType.getId();
                flags |= 6; // typeResolved + valueTypeResolved
            }
        }
        return typeId;
    }

    public final OType getValueType() {
        if ((flags & 4) == 0) {
            int typeId = getTypeId(); // May set type resolved
            if ((flags & 4) == 0) { // Type not resolved
                valueType = session.getTypeManager().getTypeById(typeId);
                this.typeId = typeId;
                flags |= 4; // valueTypeResolved
            }
        }
        return valueType;
    }

//    ---------- Object ----------

    public final boolean ensureObject() {
        if ((flags & 1) == 0) { // objectEnsured
            Value value = current();
            // No Value form, a reference and attached content all return false, since making their
            // object needs a storage read that only getObject does.
            if (value == null) return false;
            if (value instanceof RefValue) return false;
            if (value instanceof KeyDataValue) return false;
            this.value = value.toObject();
            flags |= 1;  // objectEnsured
        }
        return true;
    }

    public final Object getObject() {
        if ((flags & 1) == 0) { // objectEnsured
            Value value = current();
            // Attached content is looked at through its key; a keyless one has a null key and so
            // reaches the pending content branch.
            if (value instanceof KeyDataValue) value = ((KeyDataValue) value).getKey();
            if (value instanceof RefValue) {
                RefValue ref = (RefValue) value;
                if (ref.getKey().isNull()) {
                    super.assign(NullValue.INSTANCE);
                } else {
                    ObjectSource src = session.getSource();
                    try {
                        // The record is read under the source's lock from this register's pending
                        // bytes, which are loaded if needed; the reader position is restored so
                        // the bytes stay readable.
                        synchronized (src) {
                            ValueReader bytes = ensureBytes(true);
                            int position = bytes.getPosition();
                            this.value = src.readRecord(ref, true, true, bytes, null, -1);
                            bytes.setPosition(position);
                        }
                    } catch (RuntimeException ex) {
                        // A failed read leaves the register holding NullValue, and the object flag
                        // is still set below.
                        super.assign(NullValue.INSTANCE);
                    }
                }
            } else if (value instanceof EnumNameValue) {
                // A name or an ordinal becomes the enum constant of the value type's class, and a
                // class that is not an enum gives NullValue.INSTANCE as the object. Example:
                // ordinal 2 takes getEnumConstants()[2].
                Class cls = getValueType().getSysType();
                this.value = TypeHelper.isEnumClass(cls) ? Enum.valueOf(cls, value.asString()) : NullValue.INSTANCE;
            } else if (value instanceof EnumIndexValue) {
                Class cls = getValueType().getSysType();
                this.value = TypeHelper.isEnumClass(cls) ? cls.getEnumConstants()[value.intValue()] : NullValue.INSTANCE;
            } else if (value instanceof EnumLargeValue) {
                Class cls = getValueType().getSysType();
                this.value = TypeHelper.isEnumClass(cls) ? cls.getEnumConstants()[value.intValue()] : NullValue.INSTANCE;
            } else if (hasPendingContent() && hasTypeId()) {
                // Type id 0 is read by ByteReader.readObject straight from the buffer, and any
                // other id by its value type's readStrictly. The bytes are used up, so the pending
                // content is dropped.
                if (typeId == 0) {
                    this.value = ByteReader.readObject(bytes.getBuffer(), bytes.getPosition(), null);
                } else {
                    this.value = getValueType().readStrictly(bytes);
                }
                flags &= ~8; // clear pendingContent
                bytes = null;
            } else if (value != null) {
                this.value = value.toObject();
            } else {
                assign(NullValue.INSTANCE);
                this.value = null;
            }
            // Set on every path, failures included, so decoding is tried only once until the next
            // assign.
            flags |= 1;   // objectEnsured
        }
        return this.value;
    }

    public final void notifyTracker() {
        Object obj = getObject();
        if (obj != null) {
            Tracker t = session.getSource().getTracker(obj);
            if (t != null) t.beforeAccess(-1);
        }
    }

//    ---------- Internal Bytes ----------

    public final boolean hasPendingContent() {
        return (flags & 8) != 0;
    }

    public final ValueReader ensureBytes(final boolean loadRecord) {
        if (!hasPendingContent()) {
            Value val = current();
            // Attached content is split: the key becomes the Value form and the data becomes
            // pending bytes, loaded whole with no type id read from them; a reference key supplies
            // the type id.
            if (val instanceof KeyDataValue kdv) {
                assign(kdv.getKey());
                final byte[] data = kdv.getData();
                loadBytes(data, 0, data.length);
                flags = 8; // hasPendingContent
                if (kdv.getKey() instanceof RefValue ref) {
                    typeId = ref.getType();
                    flags |= 2; // hasTypeId
                }
            } else if (!loadRecord) {
                return null;
            } else if (val instanceof RefValue ref) {
                typeId = ref.getType();
                byte[] data = InMemoryResult.loadRef(session.getStorage(), ref, session.getRefContext());
                // A record that cannot be loaded clears the register to no Value form and gives
                // null.
                if (data == null) {
                    assign(null);
                    return null;
                }
                loadBytes(data, 0, data.length);
                flags = 10; // hasPendingContent + hasTypeId
            }
        }
        // For any other value the held reader, if there is one, is returned unchanged.
        return bytes;
    }

    public final ValueReader copyBytes() {
        final ValueReader in = ensureBytes(true);
        if (in == null) return null;
        // A separate reader over the same range lets the caller read without moving this
        // register's position.
        final ValueReader r = new ValueReader(session.getSource(), false);
        r.setBytes(in.getBuffer(), in.getPosition(), in.getLimit());
        r.setSnapshot(in.getValueResolver());
        return r;
    }

//    ---------- Comparison ----------

    public final boolean sameValue(final RegisterField other) {
        final Value a = this.current();
        final Value b = other.current();
        // If either side has no Value form, their content is compared instead.
        if (a == null || b == null) return equalContent(other);
        return a.equals(b);
    }

    public final boolean equalContent(final RegisterField other) {
        // Values that are not persistable are compared as objects. Otherwise the type ids must
        // match and both encodings, made first where missing, must be equal byte for byte from
        // their current positions. Example: 5 remaining bytes against 6 fail before the loop
        // starts.
        if (!this.getValueType().isPersistable() || !other.getValueType().isPersistable()) {
            return ObjectHelper.equal(this.getObject(), other.getObject());
        }
        if (this.typeId != other.typeId) return false;
        this.ensureEncoded();
        other.ensureEncoded();
        final ByteReader buf1 = this.bytes;
        final ByteReader buf2 = other.bytes;
        int length = (int) buf1.remaining();
        if (buf2.remaining() != length) return false;
        int i1 = this.bytes.getPosition();
        final byte[] b1 = buf1.getBuffer();
        int i2 = other.bytes.getPosition();
        final byte[] b2 = buf2.getBuffer();
        for (int i = 0; i < length; i++) {
            if (b1[i1 + i] != b2[i2 + i]) return false;
        }
        return true;
    }

    void ensureEncoded() {
        if (bytes == null) {
            final ObjectWriter w = new ObjectWriter(session.getSource(), true, false);
            w.begin();
            // Relies on valueType being set, which equalContent ensures through getValueType.
            valueType.writeStrictly(this.getObject(), w);
            bytes = new ValueReader(session.getSource(), false);
            bytes.setBytes(w.toByteArray());
            bytes.setPendingContentEnabled(false);
        }
    }

//    ---------- Collections and Maps ----------

    public final int elementCount() {
        // When pending content exists, no object can be made without a read, and the type is
        // multi-valued, the count comes from the leading varint without decoding, and the position
        // is then restored. A negative varint is stored complemented, so -4 gives 3.
        if (hasPendingContent() && !ensureObject()) { // can estimate length in source bytes
            final OType type = getValueType();
            if (type != null && type.isMulti()) {
                int position = bytes.getPosition();
                try {
                    int len = bytes.readVarInt();
                    if (len < 0) len ^= 0xFFFFFFFF;
                    return len;
                } finally {
                    bytes.setPosition(position);
                }
            }
        }
        final Object obj = getObject();
        if (obj instanceof Collection) {
            return ((Collection) obj).size();
        } else if (obj instanceof Map) {
            return ((Map) obj).size();
        } else if (obj == null) {
            return 0;
        } else if (obj.getClass().isArray()) {
            return Array.getLength(obj);
        } else if (obj instanceof ValueArray array) {
            return array.getElements().length;
        } else {
            // Any other single non-null object counts as one element.
            return 1;
        }
    }

    public final boolean isEmpty() {
        return elementCount() == 0;
    }

    public final boolean contains(final RegisterField other) {
        if (other.current() != null) {
            // The cache is built on first use by iterating this register's elements; a single
            // element without a Value form empties it, so later calls fall back to the scan below.
            if (members == null) {
                members = new HashSet<>();
                RegisterField element = new RegisterField(session, "contains");
                QueryIterator itr = new DirectCursor(null, element, this, true);
                itr.reset();
                while (itr.advance()) {
                    Value ev = element.current();
                    if (ev == null) {
                        members.clear();
                        break;
                    } else {
                        members.add(ev);
                    }
                }
            }
            if (!members.isEmpty()) return members.contains(other.current());
        }
        // The scan compares each element with sameValue, which compares content when a Value form
        // is missing.
        RegisterField element = new RegisterField(session, "contains");
        QueryIterator itr = new DirectCursor(null, element, this, true);
        itr.reset();
        while (itr.advance()) {
            if (element.sameValue(other)) return true;
        }
        return false;
    }

    public final boolean containsMapKey(final RegisterField other) {
        final Object obj = getObject();
        return (obj instanceof Map && ((Map) obj).containsKey(other.getObject()));
    }

    public final boolean containsAnyKey(final RegisterField other) {
        // When the other side holds a collection, the result is true if any of its elements is a
        // key; a single object is looked up as one key.
        Object k = other.getObject();
        Object obj = k;
        if (!(obj instanceof Collection)) return containsMapKey(other);
        obj = getObject();
        if (!(obj instanceof Map)) return false;
        for (Object x : ((Collection) k)) {
            if (((Map) obj).containsKey(x)) return true;
        }
        return false;
    }

    public final boolean containsMapValue(final RegisterField other) {
        final Object obj = getObject();
        return (obj instanceof Map && ((Map) obj).containsValue(other.getObject()));
    }

//    ---------- Clear ----------

    @Override
    public final void reset() {
        // The name, declared type, index and typeId are kept; only the held value and its derived
        // forms are cleared.
        super.reset();
        flags = 0;
        value = null;
        valueType = null;
        bytes = null;
    }

    @Override
    public String toString() {
        return name;
    }

}
