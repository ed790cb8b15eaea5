package com.fenvedex.core;

import java.util.Comparator;

/**
 * A container class with the classes of its keys and values (elements) and the comparator of a
 * sorted container: the description of a type that its class alone does not give. A TypeSpec is
 * used where a class is used to look up a type, so two specs with the same classes and the same
 * comparator class are equal.
 */
public final class TypeSpec {

	final Class rawType;
	final Class keyType;
	final Class valueType;
	final Comparator comparator;

	public TypeSpec(Class rawType, Class keyType, Class valueType, Comparator comparator) {
		this.rawType = rawType;
		this.keyType = keyType;
		this.valueType = valueType;
		this.comparator = comparator;
	}

	/**
	 * The class of a class or a TypeSpec.
	 */
	public static Class classOf(Object classOrSpec) {
		// Anything other than a TypeSpec must be a Class, or the cast throws.
		if (classOrSpec instanceof TypeSpec) {
			return ((TypeSpec) classOrSpec).rawType;
		}
		return (Class) classOrSpec;
	}

	/**
	 * The TypeSpec itself, or null for a class.
	 */
	public static TypeSpec of(Object classOrSpec) {
		return (classOrSpec instanceof TypeSpec) ? (TypeSpec) classOrSpec : null;
	}

	public Class getRawType() {
		return rawType;
	}

	public Class getKeyType() {
		return keyType;
	}

	public Class getValueType() {
		return valueType;
	}

	public Comparator getComparator() {
		return comparator;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof TypeSpec)) {
			return false;
		}
		TypeSpec other = (TypeSpec) obj;
		// Comparators are compared by class, as the schema stores only the class name.
		return rawType == other.rawType && keyType == other.keyType && valueType == other.valueType
				&& comparatorClass(comparator) == comparatorClass(other.comparator);
	}

	static Class comparatorClass(Comparator comparator) {
		return (comparator != null) ? comparator.getClass() : null;
	}

	@Override
	public int hashCode() {
		// rawType must not be null. The comparator is left out of the hash, which stays consistent
		// with equals because equals compares the three classes by identity. Specs (Map, null, X)
		// and (Map, X, null) hash alike but are not equal.
		int h = rawType.hashCode();
		if (keyType != null) {
			h = h * 31 + keyType.hashCode();
		}
		if (valueType != null) {
			h = h * 31 + valueType.hashCode();
		}
		return h;
	}
}
