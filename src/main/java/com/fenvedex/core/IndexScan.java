package com.fenvedex.core;

/**
 * Reads the values of the indexed fields out of the records of an entity type and passes them to
 * the readers of the type's indexes (its children), one reader per index of the type.
 * <p>
 * A record holds the version header (a marker byte, then the packed version when the marker is
 * not 0), the type version id and the values of the content members of that type version, in
 * member order. The record is read from {@link #reader}, {@link #keyLength} bytes from its
 * position; {@link #current} is the reference to the object the record belongs to.
 */
abstract class IndexScan {

	final Indexer indexer;
	final EntityType entityType;
	/** The id of the entity type. */
	final int type;

	/** Reads the record; set by the subclass. */
	ByteReader reader;
	/** The object of the record being read. */
	RefValue current;
	/** The length of the record in bytes. */
	int keyLength;

	IndexScan(Indexer indexer, EntityType entType) {
		this.indexer = indexer;
		this.entityType = entType;
		this.type = entType.getId();
	}

	/** Returns the reader of the index at the given position of the type's index list. */
	abstract IndexReader getChild(int i);

	/** True when the current object gets entries in the given index. */
	abstract boolean isWithinBound(IndexDescriptor2 index);

	/**
	 * Reads the record at the position of the reader and passes its field values to the reader
	 * of each index the current object is within the bound of.
	 */
	void readKey() {
		IndexDescriptor2[] indexes = entityType.getIndexes();
		// With no indexes the record is not read, and the reader position stays where it was.
		if (indexes.length == 0) {
			return;
		}
		ByteReader reader = this.reader;
		// The limit keeps the reads of this record within its keyLength bytes.
		reader.setLimit(reader.getPosition() + keyLength);

		// Version header, as EntityType.writeVersioned writes it:
		if (reader.readByte() != 0) {
			// The version is skipped; only the marker byte and the packed long are consumed.
			reader.readPackedLong();
		}
		int vid = reader.readInt();

		String[] names;
		if (vid == entityType.getVersionId()) {
			names = entityType.getMembers().getContentMembers().getNames();
		} else {
			// A version id beyond the known history was written by a newer schema load.
			if (vid >= entityType.getOldVersions().length) {
				entityType.refreshVersions();
			}
			// Names come in the member order of the version that wrote the record, so values[i]
			// belongs to names[i].
			names = entityType.getOldVersions()[vid].getMemberNames();
		}

		Value[] values = new Value[names.length];
		for (int i = 0; i < values.length; i++) {
			// Every value is read, indexed or not, because the values follow each other without
			// offsets.
			values[i] = ValueUtil.readValue(reader);
		}

		for (int i = 0; i < indexes.length; i++) {
			// Child i must be the reader of indexes[i], as both follow the order of the type's
			// index list.
			if (isWithinBound(indexes[i])) {
				getChild(i).add(names, values, current);
			}
		}
	}
}
