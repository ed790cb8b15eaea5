package com.fenvedex.core;

/**
 * An object that the explorer can list: it describes itself by properties, and collects the
 * objects of a given kind under it that match a description.
 */
public interface Explorable {

	/**
	 * Puts the properties that describe this object (name, id, ...) into desc.
	 */
	void describe(ObjectHashMap desc);

	/**
	 * Adds to result the objects of the given kind under this object that match desc.
	 */
	void visitStore(String kind, ObjectHashMap desc, ObjectList result);
}
