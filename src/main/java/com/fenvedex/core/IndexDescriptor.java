/*
 * Describes what a B-tree scan reads, an entity type or an index, through its id, field index and
 * id length.
 */
package com.fenvedex.core;

public interface IndexDescriptor extends Describable {

	boolean isEntityScan();

	boolean isUnique();

	int getFieldIndex();

	int getIndexId();

	boolean isRequired();

	int getIdLength();

	String describe(Class<?> type);

	default boolean isPolymorphic() {
		return true;
	}
}
