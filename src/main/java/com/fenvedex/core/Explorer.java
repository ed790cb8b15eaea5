package com.fenvedex.core;

/**
 * The live objects that the explorer can list, by kind (such as "OMF"), and the test of an object
 * against a description.
 */
public final class Explorer {

	/** The registered objects: kind -> set of objects. */
	static final ObjectHashMap registry = new ObjectHashMap(7, 0.5f);

	private Explorer() {
	}

	public static void register(String kind, Object object) {
		// Every read and write of the registry and its sets holds this lock.
		synchronized (registry) {
			ObjectHashSet objects = (ObjectHashSet) registry.get(kind);
			if (objects == null) {
				// A kind's set is created on its first registration; unregister leaves an emptied
				// set in place.
				objects = new ObjectHashSet(11, 0.5f);
				registry.put(kind, objects);
			}
			objects.add(object);
		}
	}

	public static void unregister(String kind, Object object) {
		synchronized (registry) {
			ObjectHashSet objects = (ObjectHashSet) registry.get(kind);
			if (objects != null) objects.remove(object);
		}
	}

	/**
	 * Tells whether the description of the object has every property of desc with an equal value.
	 * An object that cannot describe itself matches only an empty description.
	 */
	public static boolean matches(Object object, ObjectHashMap desc) {
		// A null or empty description matches any object, even one that is not Explorable.
		if (desc == null || desc.getSize() == 0) return true;
		if (!(object instanceof Explorable)) return false;
		ObjectHashMap own = new ObjectHashMap(7, 0.5f);
		((Explorable) object).describe(own);
		// The keys are copied into an array before the loop reads each value by key.
		Object[] keys = new Object[desc.getSize()];
		desc.copyKeys(keys);
		for (Object key : keys) {
			Object value = desc.get(key);
			Object ownValue = own.get(key);
			// A null value in desc requires the property to be absent or null in the object's own
			// description.
			if (value == null ? ownValue != null : !value.equals(ownValue)) return false;
		}
		return true;
	}
}
