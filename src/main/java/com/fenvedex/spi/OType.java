package com.fenvedex.spi;

import com.fenvedex.core.DescNode;
import com.fenvedex.core.LogNode;
import com.fenvedex.core.StringUtil;

import java.lang.reflect.Array;

/**
 * A type as the database sees it: the Java class of a value (system class, container or user
 * class), its id in the database, and the way its values are written, read and described.
 * <p>
 * The kind checks (isEntity, isContainer, ...) answer false here; each kind of type answers true
 * for its own.
 */
public abstract class OType implements Comparable {

	/**
	 * The id of the type in the database; values of the type are stored with it.
	 */
	public abstract int getId();

	/**
	 * The type code: for a system type the value code of its class (see ValueUtil.codeOf); the
	 * other kinds of types have codes of their own.
	 */
	public abstract int getCode();

	public abstract String getName();

	/**
	 * The name without its package.
	 */
	public String getShortName() {
		return StringUtil.unqualifiedName(getName());
	}

	/**
	 * The Java class of the type's values.
	 */
	public abstract Class getSysType();

	/**
	 * The key under which the type is found by its class: the class itself, or, for a type that
	 * has more than its class (element types, a comparator), a TypeSpec.
	 */
	public Object getExtSysType() {
		// Types whose values need more than their class to be described override this with a
		// TypeSpec.
		return getSysType();
	}

	/**
	 * Returns true if values described by a class or a TypeSpec are of this type.
	 */
	public boolean canRepresent(Object extSysType) {
		// Matching uses equals of this type's key with the given one, so it is exactly as strict
		// as that key's equals.
		return getExtSysType().equals(extSysType);
	}

	/**
	 * The type that a navigation through a value of this type reaches: the element type of a
	 * container, the type itself otherwise.
	 */
	public OType getTargetType() {
		return this;
	}

	/**
	 * The instance that stands for the type's class and creates its instances, or null when the
	 * class is not enhanced.
	 */
	public TrackableUserType getDelegate() {
		return null;
	}

	public abstract Object newInstance();

	// =========================================================================
	// Kinds

	/** The type of java.lang.Object, which takes any value. */
	public boolean isObject() {
		return false;
	}

	public boolean isEntity() {
		return false;
	}

	/** An entity, or the type of java.lang.Object (whose values may be entities). */
	public boolean isEntityOrObject() {
		// Used where an entity may appear, since an Object-typed member can hold one.
		return isEntity() || isObject();
	}

	public boolean isEmbeddable() {
		return false;
	}

	/** A user type: an entity, an embeddable or another class that the database stores. */
	public boolean isPersistable() {
		return false;
	}

	public boolean isEnum() {
		return false;
	}

	/** A container type: an array, a collection or a map of typed elements. */
	public boolean isContainer() {
		return false;
	}

	/** A container of several values whose content may be loaded apart from its owner. */
	public boolean isMulti() {
		return false;
	}

	public boolean isArray() {
		return false;
	}

	public boolean isCollection() {
		return false;
	}

	public boolean isMap() {
		return false;
	}

	public boolean isBoolean() {
		return false;
	}

	/** A primitive whose values pass through a long without loss (byte, short, char, int, long). */
	public boolean isPrimitiveNumber() {
		return false;
	}

	/** A system type whose instances report their changes to a tracker (TrackableSysType). */
	public boolean isSysTrackable() {
		return false;
	}

	// =========================================================================
	// Values

	/**
	 * Writes a value of exactly this type, with no type header.
	 */
	public abstract void writeStrictly(Object value, OWriter writer);

	/**
	 * Reads a value written by writeStrictly.
	 */
	public abstract Object readStrictly(OReader reader);

	/**
	 * Reads the next element and converts it to this type; an element that cannot be converted
	 * adds a failure point to the reader.
	 */
	public abstract Object readAndAdjust(OReader reader);

	/**
	 * Writes the elements of an array of this type's values, each as an element of the given
	 * declared type. Types of primitive values write their own primitive arrays.
	 */
	public void writeArray(Object array, OType elementType, OWriter writer) {
		// The cast fails for a primitive array, which is why types of primitive values override
		// this.
		Object[] elements = (Object[]) array;
		for (int i = 0; i < elements.length; i++) {
			// Each element is written with the declared element type, not with its runtime class.
			writer.writeElement(elementType, elements[i]);
		}
	}

	/**
	 * Reads size elements into a new array of this type's class.
	 */
	public Object readArray(int size, OReader reader) {
		// For a primitive class Array.newInstance gives a primitive array and the cast fails, so
		// primitive types override this too; a negative size throws NegativeArraySizeException.
		Object[] elements = (Object[]) Array.newInstance(getSysType(), size);
		for (int i = 0; i < size; i++) {
			// Elements are read in order; readAndAdjust records a failure point for any element it
			// cannot convert.
			elements[i] = readAndAdjust(reader);
		}
		return elements;
	}

	/**
	 * Returns true if a stored element starting with the given byte can be read as this type.
	 */
	public abstract boolean checkFirstByte(int firstByte);

	/**
	 * Passes the references held by a value of this type to a visitor.
	 */
	public abstract void visitRefs(Object value, OVisitor visitor, int depth);

	// =========================================================================
	// Descriptions

	public abstract LogNode newLogNode();

	/**
	 * Describes the next stored value of this type in a reader, under a parent.
	 */
	public abstract DescNode exposeContent(Object parent, OReader reader);

	/**
	 * Types are ordered by their ids.
	 */
	@Override
	public int compareTo(Object other) {
		// Integer.compare avoids the overflow of subtracting ids; equal ids compare as 0, and a
		// non-OType argument throws ClassCastException.
		return Integer.compare(getId(), ((OType) other).getId());
	}
}
