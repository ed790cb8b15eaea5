/*
 * Builds a QueryManager from a storage engine and a type manager.
 */
package com.fenvedex.core;

public interface QueryManagerFactory {
    public QueryManager createPlan(StorageEngine storageEngine, TypeManager typeManager);
}
