/*
 * Describes a container type by its system-class kind, an optional key type, a value type (the
 * manager's root type when none is given) and an optional comparator, and turns it into a schema
 * record and back. writeSchema and read mirror each other field by field, and read picks ART,
 * CollectionType or MPT from the container code its caller passes. readAndAdjust decodes a stored
 * value by its first byte: null, a reference, an embedded trackable, a tagged value re-read
 * through a separate ValueReader, or a length-prefixed embedded block. Embedded type ids resolve
 * through typeCache, which keeps persistable types as they are and passes other types through the
 * subclass's wrapType.
 */
package com.fenvedex.core;

import com.fenvedex.spi.OReader;
import com.fenvedex.spi.OType;
import com.fenvedex.spi.Synthetic;
import com.fenvedex.spi.TrackableSysType;
import com.fenvedex.spi.Tracker;

import java.lang.reflect.InvocationTargetException;
import java.util.Comparator;

public abstract class ContainerType extends BaseType {
	/**
	 * Kind code from TypeMapper.kindOf for the system class, or the single bit 1 << 26 when there
	 * is no system class; canRepresent compares the kind of a requested type against it.
	 */
	final int sysKind;
	final OType keyType;
	final OType valueType;
	final Comparator comparator;
	final TrackableSysType trackable;
	/**
	 * Maps embedded type ids to their resolved or wrapped types; resolveType fills it lazily on
	 * each miss.
	 */
	final IntObjectMap typeCache = new IntObjectMap(5, 0.6F);

	public ContainerType(TypeManager manager, Class sysClass, OType keyType, OType valueType, Comparator comparator, int typeId) {
		super(manager, sysClass, typeId);
		// Only an ART instance may have no system class; read builds ART this way.
		if (sysClass == null) {
			InternalException.check(this instanceof ART);
			sysKind = 1 << 26;
		} else {
			sysKind = TypeMapper.kindOf(sysClass);
		}
		this.keyType = keyType;
		// valueType falls back to the root type, but containsContainers below tests the parameter,
		// so that fallback never counts as a container.
		this.valueType = valueType != null ? valueType : manager.getRootType();
		this.comparator = comparator;
		this.containsContainers = (valueType != null && this.valueType.isContainer()) || (keyType != null && keyType.isContainer());
		// A trackable instance is made only when there is a manager and a system class that
		// TypeHelper does not mark untrackable; its class is kept in trackableClass.
		if (manager != null && sysClass != null && !TypeHelper.isUntrackable(sysClass)) {
			trackable = manager.createTrackable(sysClass);
			trackableClass = trackable.getClass();
		} else {
			trackable = null;
		}
	}

	public final int getSysKind() {
		return sysKind;
	}

	public final OType getKeyType() {
		return keyType;
	}

	public final OType getValueType() {
		return valueType;
	}

	public final Comparator getComparator() {
		return comparator;
	}

	/**
	 * Plain means the key and value types are absent or the generic object type, and no comparator
	 * is set; such a type is identified by its bare system class.
	 */
	boolean isPlain() {
		return (keyType == null || keyType.isObject()) && (valueType == null || valueType.isObject()) && comparator == null;
	}

	@Override
	public final Object getExtSysType() {
		// Example: a map with String keys is not plain, so a TypeSpec of the map class, String,
		// the value's class and the comparator is returned.
		if (isPlain()) {
			return sysType;
		} else {
			Class keySysType = keyType != null ? keyType.getSysType() : null;
			Class elementSysType = valueType != null ? valueType.getSysType() : null;
			return new TypeSpec(sysType, keySysType, elementSysType, comparator);
		}
	}

	@Override
	public boolean isSysTrackable() {
		return true;
	}

	@Override
	public boolean canRepresent(Object extSysType) {
		// Any type whose class has another kind is rejected at once, before the key, value and
		// comparator are checked.
		if (TypeMapper.kindOf(TypeSpec.classOf(extSysType)) != sysKind) {
			return false;
		}

		TypeSpec ts = TypeSpec.of(extSysType);
		// A bare class carries no key, value or comparator, so it can only match a plain type.
		if (ts == null) {
			return isPlain();
		}

		// Key classes are compared by identity; a type with no key type skips this test.
		if (keyType != null && (keyType.getSysType() != ts.getKeyType())) {
			return false;
		}

		// Only a matching value class goes on to the comparator test; every other case, including
		// a null valueType, fails.
		if (valueType != null && valueType.getSysType() == ts.getValueType()) {
			return sameComparator(comparator, ts.getComparator());
		}

		return false;
	}

	boolean sameComparator(Comparator comparator1, Comparator comparator2) {
		if (comparator1 == comparator2) { // short-path for null and identity
			return true;
		} else if (comparator1 == null || comparator2 == null) {
			return false;
		} else {
			// Distinct instances count as equal when they have the same class, because the schema
			// stores only the class name and readComparator builds a fresh instance from it.
			return comparator1.getClass().getName().equals(comparator2.getClass().getName());
		}
	}

	@Override
	public OType getTargetType() {
		return valueType;
	}

	@Override
	public final void writeSchema(ByteWriter w) {
		// The order here must match read: one byte, the kind varint, a 4-byte int, the key flag
		// and id, the value id, another 4-byte int, then the comparator.
		w.writeByte(0);
		w.writeVarInt(sysKind);
		w.writeInt(0);

		if (keyType != null) {
			w.writeBoolean(true); // key-type is present
			w.writeVarInt(keyType.getId());
		} else {
			w.writeBoolean(false);
		}
		// valueType is written with no null check, so it must be set by now.
		w.writeVarInt(valueType.getId());

		w.writeInt(0);
		writeComparator(comparator, w);
	}

	/**
	 * Writes 0 for no comparator, or 1 followed by the class name; readComparator reads that form
	 * back and instantiates the class through its no-arg constructor.
	 */
	static void writeComparator(Comparator comparator, ByteWriter w) {
		if (comparator == null) {
			w.writeByte(0);
		} else {
			w.writeByte(1);
			w.writeString(comparator.getClass().getName());
		}
	}

	/**
	 * containerType selects the subclass: 6 gives ART (no key type and no comparator allowed), 7
	 * gives CollectionType (no key type), 8 gives MPT (key type required); any other code fails
	 * the check.
	 */
	public static ContainerType read(int containerType, ByteReader r, TypeManager manager) {
		r.skip(1);
		int containerTypeId = r.readVarInt();
		r.skip(4);

		OType keyType = null;
		if (r.readBoolean()) {
			int keyTypeId = r.readVarInt();
			if (manager != null) {
				keyType = (OType) manager.getTypeIdMap().get(keyTypeId);
			}
			// An id the manager does not know, or any id when there is no manager, becomes an
			// EntityType built with null, so the rest of the schema can still be parsed.
			if (keyType == null) {
				keyType = new EntityType(null);
			}
		}

		int elementTypeId = r.readVarInt();
		OType elementType = null;
		if (manager != null) {
			elementType = (OType) manager.getTypeIdMap().get(elementTypeId);
		}
		if (elementType == null) {
			elementType = new EntityType(null);
		}

		r.skip(4);
		Comparator comparator = readComparator(r, manager);

		if (containerType == 6) {
			InternalException.check(keyType == null);
			InternalException.check(comparator == null);
			return new ART(manager, null, elementType);
		} else if (containerType == 7) {
			InternalException.check(keyType == null);
			return new CollectionType(manager, containerTypeId, elementType, comparator);
		} else {
			InternalException.check(containerType == 8);
			InternalException.check(keyType != null);
			return new MPT(manager, containerTypeId, keyType, elementType, comparator);
		}
	}

	/*package*/ static Comparator readComparator(ByteReader r, TypeManager manager) {
		// Any tag other than 1 means there is no comparator.
		switch (r.readByte()) {
			case 1:
				String className = r.readString();

				// Without a manager the name is still consumed so the reader stays aligned, but no
				// class is loaded.
				if (manager == null) {
					return null;
				}

				Class comparatorClass;
				try {
					comparatorClass = manager.resolveClass(className);
					return (Comparator) TypeHelper.getNoArgConstructor(comparatorClass, false).newInstance((Object[]) null);
				} catch (Throwable t) {
					// An exception thrown by the constructor arrives wrapped in
					// InvocationTargetException; unwrapping it lets a ClassLoadException from
					// inside be recognized as well.
					if (t instanceof InvocationTargetException) {
						t = t.getCause();
					}
					// A class that cannot be loaded is reported and the type is read without a
					// comparator; any other failure aborts with INSTANTIATION_FAILED naming the
					// class.
					if (t instanceof ClassLoadException) {
						InternalException.report(t);
						return null;
					}
					throw Messages.INSTANTIATION_FAILED.create(t, className);
				}

			default:
				return null;
		}
	}

	@Override
	public final Object readAndAdjust(OReader r) {
		// The first byte selects the encoding; cases that break out of the switch fall through to
		// the size-based handling below.
		int firstByte = r.readUByte();

		switch (firstByte) {
			case 0x00: // null
				return null;

			case 0x5A:
			case 0x5B:
			case 0x5C:
			case 0x5D:
			case 0x5E:
			case 0x5F:
			case 0x60:
			case 0x61:
			case 0x62:
			case 0x63:
			case 0x64:
			case 0x6B: {
				// The position is saved before completeRead, so a reference of a class that cannot
				// be assigned can be re-read from the same point as a plain value.
				int position = r.getPosition();
				Object ref = r.completeRead(firstByte);
				Class refType = ref.getClass();
				if (!sysType.isAssignableFrom(refType) && !Synthetic.class.isAssignableFrom(refType)) {
					// value cannot be assigned - rewind and read it as a value
					r.setPosition(position);
					break;
				}
				return checkAssignable(ref, r);
			}

			// Codes 103 and 104 carry the embedded type id as an unsigned byte or an unsigned
			// short, and a fresh trackable of that type is built.
			case 103:
				return readEmbedded(r.readUByte(), r);

			case 104:
				return readEmbedded(r.readUShort(), r);

			default:
				break;
		}

		int size;
		// A byte of 0xC0 or less starts a tagged value; it is re-read as a one-element container
		// and yields null with a failure point when it cannot be read as this type.
		if (firstByte <= 0xC0) { // embedded container or locally-embedded value

			Object value = readFromValueType(firstByte, r);
			if (value == null) {
				r.addFailurePoint();
			}
			return value;

		} else { // embedded collection, ValueMap, or trackable

			// Above 0xC0 the byte starts a length; the limit is narrowed to the block so nested
			// reads cannot run past it, and every branch below restores position end and the old
			// limit.
			size = r.readLength(firstByte);
			int oldLimit = r.getLimit();
			int end = r.getPosition() + size;
			r.setLimit(end);
			int embeddedTypeId = r.readVarInt();

			// Type id 0 marks a remote reference decoded straight from the buffer; if its class is
			// not assignable to sysType it becomes null with a failure point.
			if (embeddedTypeId == 0) { // remote reference
				Object value = ByteReader.readObject(r.getBuffer(), r.getPosition(), null);
				if (!sysType.isAssignableFrom(value.getClass())) {
					// value cannot be assigned
					r.addFailurePoint();
					value = null;
				}
				r.setPosition(end);
				r.setLimit(oldLimit);
				return value;
			}

			OType embeddedOType = resolveType(embeddedTypeId);
			if (embeddedOType instanceof EntityType) {
				// either an embeddable structure or a trackable
				Class embeddedSysType = embeddedOType.getSysType();
				// An entity class that is neither assignable nor Synthetic is treated as a foreign
				// embeddable and is copied out and re-read through readEmbeddable.
				if (!sysType.isAssignableFrom(embeddedSysType) && !Synthetic.class.isAssignableFrom(embeddedSysType)) {
					Object value = readEmbeddable(embeddedTypeId, r);
					if (value == null) {
						r.addFailurePoint();
					}
					r.setPosition(end);
					r.setLimit(oldLimit);
					return value;
				}
				Object value = embeddedOType.readStrictly(r);
				r.setPosition(end);
				r.setLimit(oldLimit);
				// Here the value goes on the embedded stack after position and limit are restored;
				// the non-entity branch below pushes it first.
				r.addEmbeddedToStack(value);
				return value;

			} else if (embeddedOType.isObject()) {
				// value cannot be assigned
				r.addFailurePoint();
				r.setPosition(end);
				r.setLimit(oldLimit);
				return null;

			} else {
				Object value = embeddedOType.readStrictly(r);
				r.addEmbeddedToStack(value);
				r.setPosition(end);
				r.setLimit(oldLimit);
				return value;
			}
		}
	}

	/**
	 * Creates a trackable embedded value and initializes its tracker.
	 *
	 * @param embeddedTypeId the type-id of the embedded value
	 * @param r value reader
	 * @return embedded value
	 */
	Object readEmbedded(int embeddedTypeId, OReader r) {
		OType embeddedOType = resolveType(embeddedTypeId);

		// An object-typed id is replaced by this container type, so newInstance builds one of this
		// type's own instances.
		if (embeddedOType.isObject()) {
			embeddedOType = this; // use parent OType
		}
		Object value = embeddedOType.newInstance();

		Tracker ownerTracker = r.getOwnerTracker();
		Object ownerObj = ownerTracker != null ? ownerTracker.getObject() : null;
		((TrackableSysType) value).__odbInit(ownerTracker, ownerObj, r.getOwnerMember(), embeddedOType, null);

		return value;
	}

	/**
	 * Accepts a reference whose class is assignable to sysType or is Synthetic; any other becomes
	 * null and records a failure point on the reader.
	 */
	Object checkAssignable(Object ref, OReader r) {
		Class refType = ref.getClass();
		if (sysType.isAssignableFrom(refType) || Synthetic.class.isAssignableFrom(refType)) {
			return ref;
		} else {
			// value cannot be assigned
			r.addFailurePoint();
			return null;
		}
	}

	/**
	 * For maps, the tagged value is skipped and null is returned. Otherwise the value is wrapped
	 * as a one-element container (a varint 1 followed by the value) and decoded by readFromBytes.
	 */
	Object readFromValueType(int typeId, OReader r) {
		if (isMap()) {
			ValueUtil.skipTagged(typeId, r);
			// value cannot be read
			return null;
		}

		ExtByteWriter bw = new ExtByteWriter(64);
		bw.writeVarInt(1);
		Value val = ValueUtil.readValueWithTag(typeId, r);
		val.writeTo(bw);

		byte[] bytes = bw.toByteArray();
		return readFromBytes(bytes);
	}

	/**
	 * Rebuilds a foreign embeddable as a one-element container: count 1, the 0xFF marker, a length
	 * of the body size plus getLengthSize(typeId), the type id, and then the body copied from the
	 * reader. Example: a 10-byte body with getLengthSize returning 1 gets length 11.
	 */
	Object readEmbeddable(int typeId, OReader r) {
		if (isMap()) {
			// values cannot be read as map-entries
			return null;
		}

		OType valueOType = manager.getTypeById(typeId);
		if (!valueOType.isEmbeddable()) {
			return null;
		}

		ExtByteWriter bw = new ExtByteWriter(64);
		bw.writeVarInt(1);
		int embeddableSize = (int) r.readLong();
		bw.writeByte(0xFF);
		bw.writeVarInt(embeddableSize + ByteWriter.getLengthSize(typeId));
		bw.writeVarInt(typeId);

		r.copyTo(embeddableSize, bw);

		byte[] bytes = bw.toByteArray();
		return readFromBytes(bytes);
	}

	Object readFromBytes(byte[] bytes) {
		// stand-alone reader with pending content disabled
		ValueReader r = new ValueReader(manager, false);
		r.setPendingContentEnabled(false);
		r.setBytes(bytes);
		// The bytes are decoded by the cached resolution of this type's own id.
		ContainerType localContainerOType = (ContainerType) resolveType(typeId);
		Object value = localContainerOType.readStrictly(r);
		if (r.getFailurePoints().length > 0) {
			// a value cannot be read
			value = null;
		}
		return value;
	}

	/**
	 * A cache hit returns without locking; on a miss the type is resolved and stored while this
	 * object's monitor is held.
	 */
	OType resolveType(int valueTypeId) {
		OType valueOType = (OType) typeCache.get(valueTypeId);
		if (valueOType == null) {
			// synchronize updated cache
			synchronized (this) {
				// Integer.MAX_VALUE stands for this type itself
				OType resolved = valueTypeId == Integer.MAX_VALUE ? this : manager.getTypeById(valueTypeId);

				// Persistable types are cached as they are; all other types are cached in the form
				// that the subclass's wrapType returns.
				if (resolved.isPersistable()) {
					valueOType = resolved;
				} else {
					valueOType = wrapType(resolved);
				}

				typeCache.put(valueTypeId, valueOType);
			}
		}

		return valueOType;
	}

	abstract OType wrapType(OType valueOType);

	@Override
	public DescNode describe() {
		DescNode node = super.describe();
		if (comparator != null) {
			node.add("comparator", comparator.getClass().getName());
		}
		if (keyType != null && !keyType.isObject()) {
			node.add(ExplainNodeFactory.typeNode("Key-Type", keyType.getId()));
		}
		if (!valueType.isObject()) {
			node.add(ExplainNodeFactory.typeNode("Value-Type", valueType.getId()));
		}

		return node;
	}

	@Override
	public DescNode exposeContent(Object valueObj, OReader r) {
		// a negative size is stored inverted and marks raw content
		int size = r.readVarInt();
		boolean limited = size < 0;
		if (limited) {
			// XOR with all bits set restores the count, so a stored -6 becomes 5.
			size ^= 0xFFFFFFFF;
		}

		DescNode node = new DescNode(valueObj, size + " elements",
				ExplainNodeFactory.typeNode("Type", typeId),
				new DescNode("Size", Integer.valueOf(size)));

		if (size == 0) {
			node.add(new DescNode("Empty " + getName(), null));

		} else if (limited) {
			// Raw content is dumped as size bytes instead of being decoded element by element.
			DescNode contentNode = DEX.dump("Dump", null, r.readBytes(size), 0, size);
			node.add(contentNode);

		} else { // iterate over the values
			// Describing each element needs a ValueReader, so this branch relies on r being one.
			ValueReader vr = (ValueReader) r;

			for (int i = 0; i < size; i++) {
				node.add(vr.describeValue(i));
			}
		}

		return node;
	}

	@Override
	public final LogNode newLogNode() {
		LogNode log = new LogNode(getLogNodeName());
		log.addAttribute("id", typeId);
		log.addAttribute("name", getName());

		if (keyType != null && !keyType.isObject()) {
			log.addChild("key").appendChild(keyType.newLogNode());
		}
		if (!valueType.isObject()) {
			log.addChild("value").appendChild(valueType.newLogNode());
		}
		if (comparator != null) {
			log.addAttribute("comparator", comparator.getClass().getName());
		}

		return log;
	}

	@Override
	public boolean checkFirstByte(int firstByte) {
		// Accepts 0 (null), any byte from 0xC0 up, bytes strictly between 0x52 and 0x7F, or any
		// byte at all when this is the object type.
		return firstByte == 0 || firstByte >= 0xC0 ||
				isObject() || firstByte > 0x52 && firstByte < 0x7F;
	}
}
