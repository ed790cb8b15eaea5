package com.fenvedex.spi;

/**
 * The methods that the enhancer adds to a user class: access to the persistent members by their
 * index, without reflection, and writing and reading of the whole content.
 */
public interface TrackableUserType extends Trackable {

	/**
	 * Creates a new instance of the class, with no tracker.
	 */
	Object __odbNewInstance();

	/**
	 * The checksum of the class definition that the class was enhanced with.
	 */
	long __odbGetVersionCrc();

	/**
	 * Resets every persistent member to its default value.
	 */
	void __odbClear();

	/**
	 * Every memberIx here is an OMember index (getMemberIx) of the class's type.
	 */
	void __odbClearMember(int memberIx);

	Object __odbGetMember(int memberIx);

	void __odbSetMember(int memberIx, Object value);

	/**
	 * The value of a primitive number member, as a long.
	 */
	long __odbGetNumMember(int memberIx);

	/**
	 * Sets a primitive number member from a long, the counterpart of __odbGetNumMember.
	 */
	void __odbSetNumMember(int memberIx, long value);

	void __odbWriteMember(OMember member, OWriter writer);

	/**
	 * Reads one member; the reader must be positioned at that member's value.
	 */
	void __odbReadMember(OMember member, OReader reader);

	/**
	 * Writes the persistent members in order, each as an element of the given type.
	 */
	void __odbWriteContent(OType[] memberTypes, OWriter writer);

	/**
	 * Reads the persistent members in order.
	 */
	void __odbReadContent(OMember[] members, OReader reader);
}
