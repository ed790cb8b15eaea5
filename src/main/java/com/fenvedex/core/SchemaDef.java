package com.fenvedex.core;

/**
 * The common base of the records that make up a stored type definition (the definition itself,
 * its fields, indexes, fetch groups, callbacks, listeners, named queries and generators): a name,
 * a byte form, and the describe and log views.
 * <p>
 * An array of records is written as an int count followed by the records; each record class
 * reads it back with its own static readArray, which returns the shared EMPTY array for a count
 * of zero.
 */
public abstract class SchemaDef implements Describable {

	public abstract String getName();

	/**
	 * Writes the record. The full form also holds what the database assigns (slots, index ids,
	 * checksum); the other form is the one a definition checksum is computed from.
	 */
	public abstract void write(ByteWriter writer, boolean full);

	public abstract LogNode toLogNode();

	/**
	 * Writes the count and then each record of the array.
	 */
	static void writeArray(SchemaDef[] array, ByteWriter writer, boolean full) {
		// The count is written as an int before the records, for readArray to read back first.
		writer.writeInt(array.length);
		for (SchemaDef def : array) {
			// Every record is written with the same full flag, so checksum forms never mix with
			// full ones.
			def.write(writer, full);
		}
	}

	/**
	 * Appends the log node of each record of the array to parent.
	 */
	static void addArray(LogNode parent, SchemaDef[] array) {
		for (SchemaDef def : array) {
			parent.appendChild(def.toLogNode());
		}
	}
}
