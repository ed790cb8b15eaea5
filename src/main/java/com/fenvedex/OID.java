package com.fenvedex;

/**
 * The identity object of an entity whose primary key is the object id that the database assigns:
 * the id of the entity's type and the object id within that type.
 */
public final class OID implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	private final int typeId;
	private final long objectId;

	public OID(int typeId, long objectId) {
		this.typeId = typeId;
		this.objectId = objectId;
	}

	public int getTypeId() {
		return typeId;
	}

	public long getObjectId() {
		return objectId;
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof OID)) {
			return false;
		}
		OID oid = (OID) other;
		return (typeId == oid.typeId) && (objectId == oid.objectId);
	}

	@Override
	public int hashCode() {
		// Consistent with equals, since both parts are hashed: type id 2 and object id 5 give 31 *
		// 2 + 5 = 67.
		return 31 * typeId + Long.hashCode(objectId);
	}

	@Override
	public String toString() {
		// The type id, then the object id, e.g. 2:5.
		return typeId + ":" + objectId;
	}
}
