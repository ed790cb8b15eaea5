package com.fenvedex.jpa.criteria;

import jakarta.persistence.criteria.Root;
import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.Metamodel;

/**
 * A query root: a range variable over the instances of an entity class.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
class RootImpl extends FromImpl implements Root {

	final EntityType model;

	RootImpl(Metamodel metamodel, EntityType model) {
		super(metamodel, null, null, model.getJavaType());
		this.model = model;
	}

	@Override
	public EntityType getModel() {
		return model;
	}

	/**
	 * Writes "Entity alias" and the joins made from it.
	 */
	void writeDeclaration(JpqlWriter w) {
		// Uses the entity name rather than the class name, giving for example "Customer c".
		w.append(model.getName() + " " + w.alias(this));
		writeJoins(w);
	}
}
