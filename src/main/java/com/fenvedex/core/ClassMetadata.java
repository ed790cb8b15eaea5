package com.fenvedex.core;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;

/**
 * The metadata of one persistable class while it is collected from annotations and XML: the
 * type definition flags, the identity class, the access type, the field metadata by name, and
 * the indexes, named queries and fetch groups of the class.
 * <p>
 * Flags are those of the type definition; the category bits are 1 entity, 2 embeddable and
 * 4 mapped superclass.
 */
public final class ClassMetadata {

	final Class type;

	/** Receives the warnings about annotations that are ignored (may be null). */
	final LogChannel logger;

	int flags;

	boolean propertyAccess;

	Class objectIdClass;

	/** FieldMetadata by field / property name. */
	final ObjectHashMap fields = new ObjectHashMap();

	final ObjectList<IndexDescriptor2> indexes = new ObjectList<>(4);
	final ObjectList<NamedQuery> queries = new ObjectList<>(4);
	final ObjectList<FetchGroup> fetchGroups = new ObjectList<>(4);

	ClassMetadata(Class type, boolean propertyAccess, LogChannel logger) {
		this.type = type;
		this.propertyAccess = propertyAccess;
		this.logger = logger;
	}

	public Class getType() {
		return type;
	}

	public String getName() {
		return type.getName();
	}

	public void addFlags(int newFlags) {
		flags |= newFlags;
	}

	public void removeFlags(int oldFlags) {
		flags &= ~oldFlags;
	}

	/**
	 * Makes the class embeddable only (category embeddable instead of entity).
	 */
	public void setEmbeddedOnly() {
		// 7 covers the three category bits. 0x11 becomes 0x12: the other bits are kept.
		flags = (flags & ~7) | 2;
	}

	public void setObjectIdClass(Class objectIdClass) {
		this.objectIdClass = objectIdClass;
	}

	public boolean isPropertyAccess() {
		return propertyAccess;
	}

	public void setPropertyAccess(boolean propertyAccess) {
		this.propertyAccess = propertyAccess;
	}

	public void addIndex(IndexDescriptor2 index) {
		indexes.add(index);
	}

	public void addQuery(NamedQuery query) {
		queries.add(query);
	}

	public void addFetchGroup(FetchGroup group) {
		fetchGroups.add(group);
	}

	/**
	 * Returns the metadata of a field (property false) or of a property (property true) of the
	 * class, created on first use, with the declared field or the get and set methods attached.
	 * A name that the class does not declare fails, with the location of the XML node if given.
	 */
	public FieldMetadata getFieldMetadata(String name, boolean property, XmlNode node) {
		// The same instance is returned for a name on every call, so repeated calls attach members
		// to it again.
		FieldMetadata fm = (FieldMetadata) fields.get(name);
		if (fm == null) {
			fm = new FieldMetadata(this, name);
			fields.put(name, fm);
		}
		boolean found = false;
		if (property) {
			// An empty name throws StringIndexOutOfBoundsException.
			String suffix = Character.toUpperCase(name.charAt(0)) + name.substring(1);
			for (Method method : type.getDeclaredMethods()) {
				String methodName = method.getName();
				if (methodName.equals("get" + suffix)) {
					fm.addGetter(method, true);
					found = true;
				} else if (methodName.equals("is" + suffix)) {
					fm.addIsGetter(method, false);
					found = true;
				} else if (methodName.equals("set" + suffix)) {
					// A set method alone does not count as found, so a property with only a setter
					// fails.
					fm.addSetter(method, false);
				}
			}
		} else {
			try {
				// Only fields declared by this class; inherited fields are not found.
				Field field = type.getDeclaredField(name);
				fm.setField(field);
				found = true;
			} catch (NoSuchFieldException e) {
				// not declared by the class
			}
		}
		if (!found) {
			String member = (property ? "Property " : "Field ") + getName() + '.' + name;
			throw Messages.memberNotFound.create(member, (node != null) ? node.describeLocation() : getName());
		}
		return fm;
	}

	/**
	 * Annotations on a member that is not used to access the value (a set method, or the side
	 * that the access type leaves out) have no effect; a warning names them.
	 */
	void checkAnnotations(Member member, Object[] annotations) {
		// Without a logger the warning is dropped.
		if (hasAnnotations(annotations) && logger != null) {
			logger.warn("Annotations on " + member + " are ignored");
		}
	}

	/**
	 * True when any of the annotations is a JPA or JDO mapping annotation.
	 */
	static boolean hasAnnotations(Object[] annotations) {
		for (Object annotation : annotations) {
			// Every element must be an Annotation, or the cast fails.
			String name = ((Annotation) annotation).annotationType().getName();
			if (name.startsWith("jakarta.persistence.") || name.startsWith("javax.jdo.annotations.")) {
				return true;
			}
		}
		return false;
	}
}
