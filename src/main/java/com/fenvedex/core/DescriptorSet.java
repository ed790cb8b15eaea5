package com.fenvedex.core;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * The lifecycle callbacks of an entity type: listener objects with the callback methods they
 * have for each event, and the callback methods of the entity class itself. The events are those
 * of CallbackDef (1 pre-persist ... 7 post-load).
 * <p>
 * The listeners are notified before the entity's own methods; inherited listeners and methods
 * come before those of the type.
 */
public final class DescriptorSet {

	public static final DescriptorSet EMPTY = new DescriptorSet(TypeHelper.EMPTY_OBJECTS, new CallbackDef[0][]);

	/** The listener object of each entry, or null for an entry of the entity's own methods. */
	final Object[] descriptors;
	final CallbackDef[][] callbacks;

	/**
	 * A set of one listener object and its callbacks.
	 */
	public DescriptorSet(Object descriptor, CallbackDef[] callbacks) {
		this(new Object[] { descriptor }, new CallbackDef[][] { callbacks });
	}

	DescriptorSet(Object[] descriptors, CallbackDef[][] callbacks) {
		this.descriptors = descriptors;
		this.callbacks = callbacks;
	}

	/**
	 * The callbacks of a type: those of its super type, its listeners and its own methods, as its
	 * definition gives them.
	 */
	public static DescriptorSet create(EntityType type) {
		EntityType superType = type.getSuperType();
		// A missing super type, or one without a set, counts as EMPTY.
		DescriptorSet inherited = (superType != null) ? superType.getFieldState() : null;
		if (inherited == null) {
			inherited = EMPTY;
		}
		TypeDefinition def = type.getDefinition();
		ListenerDefinition[] listeners = def.getListeners();
		CallbackDef[] own = def.getCallbacks();

		// One slot more than the inherited and listener entries, for the entry of the type's own
		// methods.
		ObjectList ds = new ObjectList(inherited.descriptors.length + listeners.length + 1);
		ObjectList cs = new ObjectList(inherited.descriptors.length + listeners.length + 1);
		// listeners: inherited, then the type's own
		for (int i = 0; i < inherited.descriptors.length; i++) {
			if (inherited.descriptors[i] != null) {
				ds.add(inherited.descriptors[i]);
				cs.add(inherited.callbacks[i]);
			}
		}
		for (ListenerDefinition listener : listeners) {
			ds.add(TypeHelper.toDescriptor(type.getTypeManager().resolveClass(listener.getName())));
			cs.add(listener.getCallbacks());
		}
		// methods of the entity class: inherited, then the type's own
		for (int i = 0; i < inherited.descriptors.length; i++) {
			if (inherited.descriptors[i] == null) {
				ds.add(null);
				cs.add(inherited.callbacks[i]);
			}
		}
		// The type's own methods make one entry, with null as its listener.
		if (own.length > 0) {
			ds.add(null);
			cs.add(own);
		}
		if (ds.isEmpty()) {
			// With no entries the shared EMPTY is returned.
			return EMPTY;
		}
		Object[] d = new Object[ds.size()];
		CallbackDef[][] c = new CallbackDef[cs.size()][];
		ds.toArray(d);
		cs.toArray(c);
		return new DescriptorSet(d, c);
	}

	/**
	 * This set followed by another.
	 */
	public DescriptorSet append(DescriptorSet other) {
		// When one side is empty the other set itself is returned, not a copy.
		if (other.descriptors.length == 0) {
			return this;
		}
		if (descriptors.length == 0) {
			return other;
		}
		int n = descriptors.length;
		int m = other.descriptors.length;
		Object[] d = new Object[n + m];
		CallbackDef[][] c = new CallbackDef[n + m][];
		System.arraycopy(descriptors, 0, d, 0, n);
		System.arraycopy(other.descriptors, 0, d, n, m);
		System.arraycopy(callbacks, 0, c, 0, n);
		System.arraycopy(other.callbacks, 0, c, n, m);
		return new DescriptorSet(d, c);
	}

	/**
	 * Calls the callbacks of an event for an entity: a listener method gets the entity as its
	 * argument, a method of the entity is called on it with no argument.
	 */
	public void notifyEvent(int event, Object entity) {
		for (int i = 0; i < descriptors.length; i++) {
			// Entries run in array order, and every callback of the event in an entry is called,
			// in its order.
			for (CallbackDef callback : callbacks[i]) {
				if (callback.getEvent() == event) {
					Object target = descriptors[i];
					if (target == null) {
						invoke(findMethod(entity.getClass(), callback.getName(), null), entity);
					} else {
						// The runtime class of the entity is used, so a listener parameter of a
						// supertype matches.
						invoke(findMethod(target.getClass(), callback.getName(), entity.getClass()), target, entity);
					}
				}
			}
		}
	}

	/**
	 * The method of a class or of its superclasses with a name and either no parameter (argType
	 * null) or one parameter that takes an argType.
	 */
	static Method findMethod(Class cls, String name, Class argType) {
		// Superclasses are searched from the most derived upward, but interfaces are not. Within
		// one class getDeclaredMethods gives no defined order.
		for (Class c = cls; c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (m.getName().equals(name)) {
					Class[] params = m.getParameterTypes();
					if ((argType == null) ? (params.length == 0)
							: ((params.length == 1) && params[0].isAssignableFrom(argType))) {
						// Lets private and protected callback methods be called.
						m.setAccessible(true);
						return m;
					}
				}
			}
		}
		throw new InternalException("Callback method " + cls.getName() + "." + name + " is not found");
	}

	static void invoke(Method method, Object target, Object... args) {
		try {
			method.invoke(target, args);
		} catch (InvocationTargetException e) {
			// A callback's unchecked exceptions and errors reach the caller unwrapped. Checked
			// ones are wrapped in InternalException.
			Throwable cause = e.getCause();
			if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			}
			if (cause instanceof Error) {
				throw (Error) cause;
			}
			throw new InternalException(cause);
		} catch (IllegalAccessException e) {
			throw new InternalException(e);
		}
	}
}
