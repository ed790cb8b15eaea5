package com.fenvedex.spi;

import com.fenvedex.core.ByteReader;

/**
 * Reads stored values as objects: the elements of object records, with the context that the
 * types need while reading (the owner tracker and member, member flags, the stack of embedded
 * objects, failure points).
 * <p>
 * Primitive reads, the position and the limit come from ByteReader. The limit is narrowed to the
 * end of a value that has a length (an embedded value) while it is read.
 */
public abstract class OReader extends ByteReader {

	/**
	 * Subclasses supply the context and the element reads; the primitive reads, position and limit
	 * come from ByteReader.
	 */
	protected OReader() {
	}

	// =========================================================================
	// Context

	/**
	 * Sets the tracker of the object whose values are read; new trackable values are bound to it.
	 */
	public abstract void setOwnerTracker(Tracker owner);

	/**
	 * The tracker set by setOwnerTracker; new trackable values read now are bound to it.
	 */
	public abstract Tracker getOwnerTracker();

	/**
	 * Sets the member whose value is read (nested calls keep the outermost member), or, with
	 * null, ends one such call.
	 */
	public abstract void setOwnerMember(OMember owner);

	/**
	 * The outermost member set by setOwnerMember, while a member value is being read.
	 */
	public abstract OMember getOwnerMember();

	/**
	 * Sets the flags of the member whose value is read.
	 * @return the previous flags, for the caller to restore.
	 */
	public abstract int setMemberFlags(int flags);

	/**
	 * Returns true if the member whose value is read is a dependent member.
	 */
	public abstract boolean isDependentMember();

	/**
	 * Enables or disables pending content: content kept as bytes and read on first use.
	 */
	public abstract void setPendingContentEnabled(boolean enabled);

	public abstract boolean isPendingContentEnabled();

	/**
	 * Returns true if embedded objects may refer back to embedded objects read before them.
	 */
	public abstract boolean isEmbeddedCirclesEnabled();

	/**
	 * Marks the read as one that produced an object that cannot be tracked.
	 */
	public abstract void setUntrackable();

	// =========================================================================
	// Elements

	/**
	 * Reads the next element as an object.
	 */
	public abstract Object readElement();

	/**
	 * Reads the rest of an element whose first byte (tag) was already read.
	 */
	public abstract Object completeRead(int tag);

	/**
	 * Records an embedded object, so that later elements can refer back to it.
	 */
	public abstract void addEmbeddedToStack(Object obj);

	/**
	 * Records a sorted collection whose elements are sorted once the read completes.
	 */
	public abstract void registerSortedCollection(TrackableSysType collection);

	/**
	 * Ends a read: sorts the recorded collections.
	 */
	public abstract void completeLoad();

	/**
	 * Moves past the content of the value being read, to the limit (the content is kept by
	 * toByteArray).
	 */
	public void skipRawContent() {
		// Correct only while the limit is narrowed to the end of the value; otherwise this skips
		// everything up to the reader's limit.
		setPosition(getLimit());
	}

	// =========================================================================
	// Primitive values (as written by the matching OWriter methods), converted if needed

	public abstract boolean readBooleanValue();

	/**
	 * Each read must match the OWriter write used for the value, in the same order; a stored value
	 * of another type is converted.
	 */
	public abstract byte readSByteValue();

	public abstract char readCharValue();

	public abstract short readSInt16Value();

	public abstract int readSInt32Value();

	public abstract long readSInt64Value();

	public abstract float readFloatValue();

	public abstract double readDoubleValue();

	public abstract String readStringValue();

	// =========================================================================
	// Failure points

	/**
	 * Records that a value could not be read as its expected type at the current position.
	 */
	public abstract void addFailurePoint();

	/**
	 * Returns the positions of the failure points recorded in the current read.
	 */
	public abstract int[] getFailurePoints();
}
