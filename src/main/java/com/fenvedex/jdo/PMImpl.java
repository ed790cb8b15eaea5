package com.fenvedex.jdo;

import com.fenvedex.core.ObjectManagerFactory;
import com.fenvedex.core.StorageEngine;
import com.fenvedex.core.TypeManager;
import com.fenvedex.jpa.EMImpl;

/**
 * The object manager that an entity manager factory creates for each entity manager.
 */
public class PMImpl extends EMImpl {

	/**
	 * Takes the same factory, storage engine and type manager as the entity manager it extends.
	 */
	public PMImpl(ObjectManagerFactory factory, StorageEngine storage, TypeManager types) {
		super(factory, storage, types);
	}
}
