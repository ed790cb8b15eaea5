package com.fenvedex.core;

/**
 * Where a type manager takes its settings and the stored metadata from.
 */
public interface MetadataSource {

	Config getConfig();
}
