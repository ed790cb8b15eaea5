package com.fenvedex.core;

/**
 * One version of the metadata of a store: the definitions of its B-trees by tree id, with the
 * schema and the root table that the type and object layers keep with them. A version is never
 * changed; a transaction that changes the metadata makes a new one and sets it on its Storage,
 * and its commit makes it the store's.
 */
public final class StorageSnapshot {

	final MetamodelStore store;
	final Object schema;
	final Object rootTable;
	final IntObjectMap trees;

	/**
	 * schema and rootTable may be null. The trees map is kept as given, not copied.
	 */
	public StorageSnapshot(MetamodelStore store, Object schema, Object rootTable, IntObjectMap trees) {
		this.store = store;
		this.schema = schema;
		this.rootTable = rootTable;
		this.trees = trees;
	}

	public MetamodelStore getStore() {
		return store;
	}

	/**
	 * The schema kept with this version (null until the type layer sets one); passed on
	 * unchanged by tree updates.
	 */
	public Object getSchema() {
		return schema;
	}

	/**
	 * The root table kept with this version (null until the object layer sets one); passed on
	 * unchanged by tree updates.
	 */
	public Object getRootTable() {
		return rootTable;
	}

	/**
	 * The tree definitions by tree id. The map must not be changed: a change copies it.
	 */
	public IntObjectMap getTrees() {
		// The same map is returned to every caller, so no caller may change it.
		return trees;
	}
}
