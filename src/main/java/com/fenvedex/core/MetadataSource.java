package com.fenvedex.core;

/**
 * Where a type manager takes its settings and the stored metadata from.
 */
public interface MetadataSource {

	/**
	 * The settings that the type manager is built with.
	 */
	Config getConfig();

	/**
	 * Returns the stored schema, or null when it has no more than knownCount entries (a type
	 * manager that has built knownCount entries has nothing new to read); 0 always returns it.
	 */
	TypeData loadData(int knownCount);
}
