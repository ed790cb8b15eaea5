package com.fenvedex.core;

/**
 * What a storage tells about one of its pages (StorageExtension.getPage). No caller reads it yet.
 */
public interface PageInfo {
}
