package com.fenvedex.core;

import com.fenvedex.spi.OMember;
import com.fenvedex.spi.OReader;
import com.fenvedex.spi.OType;
import com.fenvedex.spi.OVisitor;
import com.fenvedex.spi.OWriter;
import com.fenvedex.spi.TrackableSysType;
import com.fenvedex.spi.Tracker;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;

/**
 * Type of collection values: creation, serialization, de-serialization and
 * reference visiting of collections.
 */
public final class CollectionType extends ContainerType {

	public CollectionType(final TypeManager typeManager, final int containerTypeCode, final OType elementType, final Comparator comparator) {
		// The container class is looked up from containerTypeCode. 7 is passed unchanged to
		// ContainerType.
		super(typeManager, TypeMapper.kindToClass(containerTypeCode), null, elementType, comparator, 7);
	}

	@Override
	public String getName() {

		// A missing element type gives a name like "X<>" instead of failing. getShortName() below
		// has no such guard.
		final String elementTypeName = valueType != null ? valueType.getName() : "";
		return super.getName() + "<" + elementTypeName + ">";
	}

	@Override
	public String getShortName() {
		return StringUtil.unqualifiedName(super.getName()) + "<" + valueType.getShortName() + ">";
	}

	public CollectionType withElementType(final OType elementType) {

		// This is an identity check. An equal but different type instance still builds a new spec.
		if (this.valueType == elementType) return this;

		final TypeSpec spec = new TypeSpec(sysType, null, elementType.getSysType(), comparator);
		return (CollectionType) manager.getTypeOf(spec);
	}

	public CollectionType withComparatorOf(final Object value) {
		// The result carries a comparator only for SortedSet values that have one. Natural
		// ordering keeps this type.
		if (!(value instanceof SortedSet)) return this;
		final Comparator comparator = ((SortedSet) value).comparator();
		if (comparator == null) return this;
		final TypeSpec spec = new TypeSpec(sysType, null, valueType.getSysType(), comparator);
		return (CollectionType) manager.getTypeOf(spec);
	}

	// ========================================================================
	// Basic Behavior
	// ========================================================================

	@Override
	public Object newInstance() {
		return newCollection();
	}

	/**
	 * Creates a new standard Collection instance.
	 */
	TrackableSysType newCollection() {
		// The comparator is used only for SortedSet containers. Other collections ignore it.
		if (comparator != null && SortedSet.class.isAssignableFrom(sysType)) {
			return trackable.__odbNewInstanceWithComparator(comparator);
		}
		return trackable.__odbNewInstance();
	}

	@Override
	public void visitRefs(final Object value, final OVisitor visitor, final int depth) {

		// Avoid traversing pending collections (content not loaded yet).
		if (visitor.shouldSkipPendingContent() && value instanceof TrackableSysType) {
			final Object content = ((TrackableSysType) value).__odbGetContent();
			// Content that is still non-null means the elements were not loaded. Traversing them
			// here would force a load.
			if (content != null) return;
		}

		// Skip proxies with no type, or with this type and not loaded when pending content is skipped.
		if (value instanceof ClassProvider) {
			final Object type = ((ClassProvider) value).getType();
			if (type == null || (type == this && visitor.shouldSkipPendingContent() && ((ClassProvider) value).getValue() == null)) return;
		}

		final Collection col = (Collection) value;

		// Small collections are iterated directly. Larger ones are copied with toArray() first, so
		// the visitor works on a snapshot.
		if (col.size() < 10) {
			for (final Iterator it = col.iterator(); it.hasNext();) {
				final Object element = it.next();
				if (element != null) visitor.visitReference(element);
			}
		}
		else {
			final Object [] arr = col.toArray();
			for (int i = 0; i < arr.length; i++) {
				final Object element = arr[i];
				if (element != null) visitor.visitReference(element);
			}
		}
	}

	@Override
	public void writeStrictly(final Object value, final OWriter writer) {

		// Pending collections that still hold their serialized content are
		// written "as-is".
		if (value instanceof TrackableSysType) {
			final Object content = ((TrackableSysType) value).__odbGetContent();
			if (content instanceof byte[]) {
				// Unloaded serialized content is copied as stored; this avoids deserializing and
				// serializing it again.
				writer.writeRaw((byte[]) content);
				return;
			}
		}

		final Object[] elements = getElements(value);
		// The element count is written before the elements, and readArray() reads it back in that
		// order.
		writer.writeVarInt(elements.length);
		valueType.writeArray(elements, valueType, writer);
	}

	@Override
	public Object readStrictly(final OReader reader) {

		final Tracker tracker = reader.getOwnerTracker();
		final Object parentType = tracker != null ? tracker.getObject() : null;
		final OMember member = reader.getOwnerMember();

		TrackableSysType collection;

		// Lazy loading applies unless the owning member is eager. The raw bytes are kept and
		// skipped in the stream.
		if (reader.isPendingContentEnabled() && (member == null || !member.isEager())) {
			collection = newCollection();
			collection.__odbInit(tracker, parentType, member, this, reader.toByteArray());
			reader.skipRawContent();
		}
		else if (!reader.isEmbeddedCirclesEnabled()) {
			final Object[] elements = readArray(reader);
			if (trackable instanceof SortedSet) {
				collection = newCollection();
				collection.__odbInit(tracker, parentType, member, this, elements);
				// Sorted sets are given their elements through __odbInit and registered, so
				// sorting can happen once all elements are available.
				reader.registerSortedCollection(collection);
			}
			else {
				final List list = Arrays.asList(elements);
				collection = trackable.__odbNewInstanceWithData(list);
				collection.__odbInit(tracker, parentType, member, this, null);
			}
		}
		else {
			collection = newCollection();
			// The tracker is cleared while elements are read, then restored by __odbInit. This way
			// additions during reading are not tracked as changes.
			collection.__odbSetTracker(null);
			// The collection is pushed before its elements are read, so embedded elements that
			// refer back to it can resolve.
			reader.addEmbeddedToStack(collection);
			// When adding sorted collection, we need to wait until the embedded
			// elements are resolved.
			final Object[] elements = readArray(reader);
			if (collection instanceof SortedSet) {
				collection.__odbInit(tracker, parentType, member, this, elements);
				reader.registerSortedCollection(collection);
			}
			else {
				((Collection) collection).addAll(Arrays.asList(elements));
				collection.__odbInit(tracker, parentType, member, this, null);
			}
		}

		if (reader.isDependentMember()) {
			collection.__odbSetDepended(true);
		}

		return collection;
	}

	public void addElements(final Collection collection, final Object content, final TypeTracker tracker) {

		Object[] elements;

		if (content instanceof byte[]) {
			OMember member = null;
			if (collection instanceof TrackableSysType) {
				member = ((TrackableSysType) collection).__odbGetMember();
			}
			// Raw bytes are decoded using the collection's own member when it has one.
			elements = readArray(content, tracker, member);
		}
		else {
			elements = (Object[]) content;
		}

		// Defer sorting while the elements are added to a sorted set.
		if (collection instanceof SortedSet) {
			// Sorting is deferred so that addAll does not re-sort after every element.
			tracker.deferSorting();
		}

		collection.addAll(Arrays.asList(elements));
	}

	public Object[] getElements(final Object value) {

		if (value instanceof TrackableSysType) {
			final TrackableSysType col = (TrackableSysType) value;
			final TypeTracker tracker = (TypeTracker) col.__odbGetTracker();
			final Object content = col.__odbGetContent();

			// Content that is already an array of elements is used directly.
			if (content instanceof Object[]) return (Object[]) content;

			// Serialized content is read once and kept as an elements array.
			if (content instanceof byte[]) {
				final Object[] arr = readArray(content, tracker, null);
				// Caches the decoded array in place of the bytes, so the next call takes the
				// Object[] path.
				col.__odbSetContent(arr);
				tracker.registerSortedCollection(col);
				return arr;
			}
		}
		return ((Collection) value).toArray();
	}

	Object[] readArray(final Object content, final TypeTracker tracker, final OMember member) {

		final OReader reader = tracker.newTypeReader();
		reader.setBytes((byte[]) content);
		if (member != null) reader.setOwnerMember(member);

		try {
			Object[] elements = readArray(reader);
			// The entities read are loaded before the elements are used:
			reader.completeLoad();
			return elements;
		}
		finally {
			// The owner member set above is cleared, so a reused reader does not keep it (a null
			// member sets nothing: an unpaired null call would unbalance the reader's nesting).
			if (member != null) reader.setOwnerMember(null);
		}
	}

	Object[] readArray(final OReader reader) {
		return (Object[]) valueType.readArray(reader.readVarInt(), reader);
	}

	// ========================================================================
	// Meta Type Resolution
	// ========================================================================

	@Override
	protected OType wrapType(final OType metaType) {

		// Only array and collection meta-types are resolved to a container type.
		if (!metaType.isArray() && !metaType.isCollection()) return manager.getRootType();

		final ContainerType muType = (ContainerType) metaType;

		Class collectionType = muType.getSysType();

		// Abstract or incompatible classes are replaced by a concrete class chosen by the
		// container code.
		if (!sysType.isAssignableFrom(collectionType) || TypeHelper.isAbstract(sysType)) {
			collectionType = TypeMapper.getConcreteClass(sysType, muType.getSysKind());
		}

		OType elementType;

		// The stored element type is kept only when it is a subtype of the declared one; otherwise
		// the declared type is used.
		if (this.valueType.getSysType().isAssignableFrom(muType.getValueType().getSysType())) {
			elementType = muType.getValueType();
		}
		else {
			elementType = this.valueType; 
		}

		final Comparator comparator = muType.getComparator();

		// A full type specification is needed only for a specific element type
		// or a comparator.
		if (!elementType.isObject() || comparator != null) { 
			TypeSpec spec = new TypeSpec(collectionType, null, elementType.getSysType(), comparator);
			return manager.getTypeOf(spec);
		}

		return manager.getTypeOf(collectionType);
	}
}
