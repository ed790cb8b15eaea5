package com.fenvedex.core;

import com.fenvedex.spi.OMember;
import com.fenvedex.spi.OReader;
import com.fenvedex.spi.OType;
import com.fenvedex.spi.OVisitor;
import com.fenvedex.spi.OWriter;
import com.fenvedex.spi.TrackableSysType;
import com.fenvedex.spi.Tracker;

import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;

/**
 * Type of map values: a map is stored as its number of entries, then its keys, each as the key
 * type writes it, then its values in the same order, each as the value type writes it.
 */
public final class MPT extends ContainerType {

	/**
	 * @param kind the kind of the map class (TypeMapper)
	 * @param keyType the key type; null stands for the object type (a schema always holds a key
	 *        type for a map)
	 */
	public MPT(final TypeManager manager, final int kind, final OType keyType, final OType valueType, final Comparator comparator) {
		// A null key type is replaced by the root type, so keyType is never null here and the
		// names and wrapType can use it directly.
		super(manager, TypeMapper.kindToClass(kind), keyType != null ? keyType : manager.getRootType(), valueType, comparator, TypeCategory.MAP);
	}

	@Override
	public String getName() {
		return super.getName() + "<" + keyType.getName() + "," + valueType.getName() + ">";
	}

	@Override
	public String getShortName() {
		return StringUtil.unqualifiedName(super.getName()) + "<" + keyType.getShortName() + "," + valueType.getShortName() + ">";
	}

	@Override
	public Object newInstance() {
		return newMap();
	}

	/**
	 * Creates a new tracked map; the comparator is used only for SortedMap classes.
	 */
	TrackableSysType newMap() {
		// The comparator is ignored for map classes that are not SortedMap, and a SortedMap class
		// without a comparator gets the plain instance.
		if (comparator != null && SortedMap.class.isAssignableFrom(sysType)) {
			return trackable.__odbNewInstanceWithComparator(comparator);
		}
		return trackable.__odbNewInstance();
	}

	@Override
	public void visitRefs(final Object value, final OVisitor visitor, final int depth) {
		// The entries are copied first, so the visitor works on a snapshot.
		final Object[] entries = ((Map) value).entrySet().toArray();
		for (int i = 0; i < entries.length; i++) {
			final Map.Entry entry = (Map.Entry) entries[i];
			if (entry.getKey() != null) visitor.visitReference(entry.getKey());
			if (entry.getValue() != null) visitor.visitReference(entry.getValue());
		}
	}

	@Override
	public void writeStrictly(final Object value, final OWriter writer) {
		final Map map = (Map) value;
		final int size = map.size();
		// Keys and values are split into two parallel arrays, the same index pairing them, so each
		// type writes its whole array at once.
		final Object[] keys = new Object[size];
		final Object[] values = new Object[size];
		int i = 0;
		for (final Iterator it = map.entrySet().iterator(); it.hasNext(); i++) {
			final Map.Entry entry = (Map.Entry) it.next();
			keys[i] = entry.getKey();
			values[i] = entry.getValue();
		}
		// The size goes first so the reader knows the length of both arrays; readStrictly reads
		// size, keys, values in this same order.
		writer.writeVarInt(size);
		keyType.writeArray(keys, keyType, writer);
		valueType.writeArray(values, valueType, writer);
	}

	@Override
	public Object readStrictly(final OReader reader) {
		final Tracker tracker = reader.getOwnerTracker();
		final Object owner = tracker != null ? tracker.getObject() : null;
		final OMember member = reader.getOwnerMember();

		final TrackableSysType map = newMap();
		// The tracker is cleared while the entries are put, then set by __odbInit, so the puts
		// are not tracked as changes.
		map.__odbSetTracker(null);
		if (reader.isEmbeddedCirclesEnabled()) {
			// The map is pushed before its entries are read, so embedded entries that refer back
			// to it can resolve.
			reader.addEmbeddedToStack(map);
		}
		// Keys must be read before values, matching writeStrictly.
		final int size = reader.readVarInt();
		final Object[] keys = (Object[]) keyType.readArray(size, reader);
		final Object[] values = (Object[]) valueType.readArray(size, reader);
		// Equal keys collapse through put, leaving the map with fewer than size entries.
		for (int i = 0; i < size; i++) {
			((Map) map).put(keys[i], values[i]);
		}
		map.__odbInit(tracker, owner, member, this, null);

		// Marks the map as depended only when the member being read is a dependent one.
		if (reader.isDependentMember()) {
			map.__odbSetDepended(true);
		}
		return map;
	}

	/**
	 * A stored map type is read as a map of the declared class (or the stored class when it is
	 * a concrete subtype), with the stored key and value types where they are subtypes of the
	 * declared ones; any other stored type cannot be read as a map.
	 */
	@Override
	OType wrapType(final OType metaType) {
		// Any non-map stored type reads as the root type.
		if (!metaType.isMap()) return manager.getRootType();

		final ContainerType muType = (ContainerType) metaType;

		Class mapClass = muType.getSysType();
		// The stored class is kept only when it is a subtype of the declared class and the
		// declared class is not abstract; otherwise a concrete class is chosen from the declared
		// class and the stored kind.
		if (!sysType.isAssignableFrom(mapClass) || TypeHelper.isAbstract(sysType)) {
			mapClass = TypeMapper.getConcreteClass(sysType, muType.getSysKind());
		}

		// A stored key type that is not a subtype of the declared one falls back to the declared
		// key type; the same rule applies to values.
		final OType keyType = this.keyType.getSysType().isAssignableFrom(muType.getKeyType().getSysType())
				? muType.getKeyType() : this.keyType;
		final OType valueType = this.valueType.getSysType().isAssignableFrom(muType.getValueType().getSysType())
				? muType.getValueType() : this.valueType;
		final Comparator comparator = muType.getComparator();

		// A full type specification is needed only for specific key or value types or a
		// comparator.
		if (!keyType.isObject() || !valueType.isObject() || comparator != null) {
			return manager.getTypeOf(new TypeSpec(mapClass, keyType.getSysType(), valueType.getSysType(), comparator));
		}
		return manager.getTypeOf(mapClass);
	}
}
