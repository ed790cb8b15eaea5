package com.fenvedex.core;

import com.fenvedex.spi.OReader;
import com.fenvedex.spi.OType;
import com.fenvedex.spi.OVisitor;
import com.fenvedex.spi.OWriter;

import java.lang.reflect.Array;

/**
 * Type of arrays whose elements are not system values (entities, embeddables, containers,
 * objects): an array is stored as its length followed by its elements, each as the element type
 * writes it. The arrays of system values have system array types of their own (SysType).
 */
public final class ART extends ContainerType {

	/**
	 * @param arrayClass the array class, or null to take the array class of the element type
	 *        (an array type read from the schema before its element's class is loaded gets it
	 *        in initSysType)
	 */
	public ART(final TypeManager manager, final Class arrayClass, final OType elementType) {
		// Without a given array class, the class is taken from the element type; it stays null
		// until initSysType while the element class is not known.
		super(manager, arrayClass != null ? arrayClass : arrayClassOf(elementType), null, elementType, null, TypeCategory.ARRAY);
	}

	/**
	 * The class of arrays of the element type's class, or null while that class is not known.
	 */
	static Class arrayClassOf(final OType elementType) {
		final Class elementClass = elementType != null ? elementType.getSysType() : null;
		// The class of an empty array of the element class, e.g. String gives String[].
		return elementClass != null ? Array.newInstance(elementClass, 0).getClass() : null;
	}

	@Override
	public void initSysType() {
		if (sysType == null) {
			// Both the value class and the instantiated class become the array class; while the
			// element class is still unknown they stay null, and the next call tries again.
			sysType = runtimeClass = arrayClassOf(valueType);
		}
	}

	@Override
	public Class getSysType() {
		initSysType();
		return sysType;
	}

	/**
	 * The array class alone describes an array type (its element class is part of it), so the
	 * type is found by its class.
	 */
	@Override
	boolean isPlain() {
		return true;
	}

	@Override
	public boolean canRepresent(final Object extSysType) {
		// Only the exact array class matches: an array of a subclass of the element class is a
		// different class.
		return extSysType == getSysType();
	}

	@Override
	public String getName() {
		return valueType.getName() + "[]";
	}

	@Override
	public String getShortName() {
		return valueType.getShortName() + "[]";
	}

	@Override
	public Object newInstance() {
		// An empty array; readStrictly creates arrays of the stored length itself.
		return Array.newInstance(valueType.getSysType(), 0);
	}

	@Override
	public void visitRefs(final Object value, final OVisitor visitor, final int depth) {
		final Object[] elements = (Object[]) value;
		for (int i = 0; i < elements.length; i++) {
			final Object element = elements[i];
			// Null elements refer to nothing and are skipped.
			if (element != null) visitor.visitReference(element);
		}
	}

	@Override
	public void writeStrictly(final Object value, final OWriter writer) {
		final Object[] elements = (Object[]) value;
		// The length is written before the elements, as readStrictly reads them back.
		writer.writeVarInt(elements.length);
		valueType.writeArray(elements, valueType, writer);
	}

	@Override
	public Object readStrictly(final OReader reader) {
		final int size = reader.readVarInt();
		// Without embedded circles, the element type reads the whole array by itself.
		if (!reader.isEmbeddedCirclesEnabled()) {
			return valueType.readArray(size, reader);
		}
		// As a collection does, the array is pushed before its elements are read, so embedded
		// elements that refer back to it can resolve.
		final Object[] elements = (Object[]) Array.newInstance(valueType.getSysType(), size);
		reader.addEmbeddedToStack(elements);
		for (int i = 0; i < size; i++) {
			elements[i] = valueType.readAndAdjust(reader);
		}
		return elements;
	}

	/**
	 * A stored array or collection (the same layout: a count, then the elements) is read as an
	 * array of the stored element type when it is a subtype of the declared one, else of the
	 * declared element type; any other stored type cannot be read as an array.
	 */
	@Override
	OType wrapType(final OType metaType) {
		// Any stored type other than an array or a collection is read through the root type.
		if (!metaType.isArray() && !metaType.isCollection()) return manager.getRootType();

		final OType storedElementType = ((ContainerType) metaType).getValueType();
		// E.g. declared Object elements with stored String elements give String[], while declared
		// String elements with stored Object elements stay String[].
		final OType elementType = valueType.getSysType().isAssignableFrom(storedElementType.getSysType())
				? storedElementType : valueType;

		return manager.getTypeOf(Array.newInstance(elementType.getSysType(), 0).getClass());
	}
}
