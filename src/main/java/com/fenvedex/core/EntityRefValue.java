package com.fenvedex.core;

/**
 * A reference to an entity object: the low level reference (type id and primary key) together
 * with the object it was made for. It is written, ordered and hashed as its RefValue.
 */
public final class EntityRefValue extends Value {

	final RefValue ref;
	final Object entity;

	public EntityRefValue(final RefValue ref, final Object entity) {
		this.ref = ref;
		// The object is kept for toObject only. Writing, ordering and hashing use ref.
		this.entity = entity;
	}

	/** The low level form of the reference. */
	public RefValue toRefValue() {
		return ref;
	}

	@Override
	public Object toObject() {
		return entity;
	}

	@Override
	public int getTypeCode() {
		return ref.getTypeCode();
	}

	@Override
	public void writeTo(final ByteWriter out) {
		ref.writeTo(out);
	}

	@Override
	public int compareTo(final Object other) {
		// Another EntityRefValue is compared by its RefValue and any other value as given, so this
		// orders exactly like its RefValue.
		return ref.compareTo((other instanceof EntityRefValue) ? ((EntityRefValue) other).ref : other);
	}

	@Override
	public int hashCode() {
		return ref.hashCode();
	}
}
