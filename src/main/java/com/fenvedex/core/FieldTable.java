package com.fenvedex.core;

import com.fenvedex.spi.OType;

/**
 * The runner of a fetch plan, as fetch callbacks see it: it loads references and collects the
 * field and collection loads that are later run in batches, one batch per member.
 */
public interface FieldTable {

	/**
	 * The entity whose fetch callback is running, or null.
	 */
	Object getCascadeRoot();

	/**
	 * Loads the elements of a loaded collection (a reference each), to a fetch depth.
	 */
	void cascadeCollection(ClassProvider provider, OType type, int fetchDepth, FetchCallback callback,
			FetchCallback nestedFetch);

	/**
	 * Registers the load of a collection or map that is not loaded yet; the loads of one member
	 * are run together.
	 */
	void registerCollectionLoad(ClassProvider provider, int fetchDepth, FetchCallback callback,
			FetchCallback nestedFetch);

	/**
	 * Registers the load of a reference field of an owner (the holder of the field); the loads
	 * of one member are run together.
	 */
	void registerFieldLoad(Object container, Object owner, ObjectMember member, int fetchDepth,
			FetchCallback nestedFetch);

	/**
	 * Loads a referenced value (an entity, or a container or embedded value walked further) to
	 * a fetch depth.
	 */
	void loadReference(Object value, int fetchDepth, FetchCallback callback);
}
