package com.fenvedex.core;

/**
 * Checks the user types of a type manager once they are built: each persistable type bound to
 * its own class must have a valid definition (TypeDefinition.checkValidity: no non-static inner
 * class, no id class or generated value where the category does not allow it, at most one id
 * member in the hierarchy). The first invalid type fails with its UserException.
 */
public final class TypeValidator {

	final TypeManager manager;

	public TypeValidator(TypeManager manager) {
		this.manager = manager;
	}

	public void validate() {
		EntityType[] types = manager.getTypesWithFlags(7);
		for (int i = 0; i < types.length; i++) {
			EntityType type = types[i];
			Class c = type.getSysType();
			// Synthetic types and types without a class or definition are skipped. The first
			// checkValidity that throws ends the loop.
			if (c != null && !type.isSyntheticType() && type.getDefinition() != null) {
				type.getDefinition().checkValidity(c);
			}
		}
	}
}
