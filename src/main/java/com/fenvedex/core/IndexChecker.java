package com.fenvedex.core;

/**
 * The doctor's check of the indexes of the types: an active index must have its B-tree. The
 * check runs at the end of each pass over the pages; the result of the last pass is reported.
 */
final class IndexChecker {

	final Doctor doctor;
	final ObjectList errors = new ObjectList(4);

	IndexChecker(Doctor doctor) {
		this.doctor = doctor;
	}

	/**
	 * Starts a pass: the errors of an earlier pass are dropped.
	 */
	void begin() {
		// Clearing here keeps the errors of an earlier pass from being reported again.
		errors.clear();
	}

	/**
	 * Ends a pass: each active index of the types is looked up among the trees of the file.
	 */
	void end() {
		MetamodelStore storage = doctor.storage;
		IntObjectMap trees = storage.getStorageSnapshot().getTrees();
		for (EntityType type : storage.getTypeManager().getTypesWithFlags(3)) {
			for (IndexDescriptor2 ixd : type.getIndexes()) {
				// An inactive index may lack its tree; only an active one without a tree is an
				// error, e.g. "Index Person[name] has no BTree #12".
				if (ixd.isRequired() && trees.get(ixd.getIndexId()) == null)
					errors.add("Index " + type.getName() + java.util.Arrays.toString(ixd.getFieldNames()) +
							" has no BTree #" + ixd.getIndexId());
			}
		}
	}

	/**
	 * Returns true if errors were found.
	 */
	boolean reportErrors() {
		return doctor.printErrors("Index Errors:", errors);
	}
}
