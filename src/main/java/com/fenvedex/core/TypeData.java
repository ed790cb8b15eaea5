package com.fenvedex.core;

/**
 * The stored schema as a metadata source hands it to a type manager: one entry per type, its id
 * and its schema record (the category code as an int, then what the type's writeSchema writes).
 * A type session adds the records of the types it builds or upgrades; the source stores the
 * changed entries (getChanges) with its next commit.
 */
public final class TypeData {

	/**
	 * The schema record of one type.
	 */
	public static final class Entry {

		final int id;
		final byte[] record;

		public Entry(int id, byte[] record) {
			this.id = id;
			this.record = record;
		}

		public int getId() {
			return id;
		}

		public byte[] getRecord() {
			return record;
		}

		/** The category code that leads the record. */
		public int getCategory() {
			// Reads the leading int of the record again on every call.
			return new ByteReader(record).readInt();
		}
	}

	final Entry[] entries;

	final ObjectList changes = new ObjectList(4);

	public TypeData(Entry[] entries) {
		this.entries = entries;
	}

	/**
	 * The stored entries, ordered by id.
	 */
	public Entry[] getEntries() {
		return entries;
	}

	/**
	 * Records the schema of a type that is new or has changed.
	 */
	public synchronized void put(BaseType type) {
		ExtByteWriter writer = new ExtByteWriter(256);
		// The category goes first so that getCategory reads it back.
		writer.writeInt(type.getCategory());
		type.writeSchema(writer);
		// Appended, never replaced: an id put twice appears twice in getChanges.
		changes.add(new Entry(type.getId(), writer.toByteArray()));
	}

	/**
	 * The entries recorded by put, in the order of the calls (a later entry of an id replaces an
	 * earlier one).
	 */
	public synchronized Entry[] getChanges() {
		// A copy taken under the lock, so later put calls do not change it.
		Entry[] result = new Entry[changes.size()];
		changes.toArray(result);
		return result;
	}
}
