package com.fenvedex.spi;

/**
 * A persistent field or property of a user type, as the enhanced classes and the type readers see
 * it: its index in the type's member list and the type of its values.
 */
public abstract class OMember {

	/** The index of the member in the member list of its type. */
	protected int m_memberIx;

	/** The type of the member's values. */
	protected OType m_memberType;

	/**
	 * This index is the memberIx taken by the TrackableUserType accessors and by
	 * Tracker.beforeAccess and beforeModify.
	 */
	public final int getMemberIx() {
		return m_memberIx;
	}

	public final OType getType() {
		return m_memberType;
	}

	/**
	 * Returns true if the member's content is loaded with its owner, false if it may be loaded
	 * later.
	 */
	public abstract boolean isEager();

	/**
	 * Reads the member's next value from a reader, converted to the member's type.
	 */
	public abstract Object readAndAdjust(OReader reader);
}
