package com.fenvedex.jpa;

import com.fenvedex.core.EntityType;
import com.fenvedex.core.TypeManager;
import com.fenvedex.spi.OType;

import jakarta.persistence.metamodel.BasicType;
import jakarta.persistence.metamodel.EmbeddableType;
import jakarta.persistence.metamodel.ManagedType;
import jakarta.persistence.metamodel.Metamodel;
import jakarta.persistence.metamodel.Type;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * The JPA metamodel of a persistence unit: a view of the entity, embeddable and mapped superclass
 * types that the type manager knows, built lazily per class.
 */
public final class MetamodelImpl implements Metamodel {

	final TypeManager typeManager;
	/**
	 * Filled by find() under the metamodel's lock. Classes found not to be managed are not cached,
	 * so each later call looks them up again.
	 */
	private final Map<Class, ManagedTypeImpl> types = new HashMap<>();

	public MetamodelImpl(TypeManager typeManager) {
		this.typeManager = typeManager;
	}

	/**
	 * Returns the managed type of a class, or null when the class is not a persistable user type.
	 */
	synchronized ManagedTypeImpl find(Class cls) {
		ManagedTypeImpl type = types.get(cls);
		if (type == null) {
			// Primitives and classes whose name starts with "java" (java.*, javax.* and the like)
			// are never passed to the type manager.
			OType otype = cls.isPrimitive() || cls.getName().startsWith("java") ? null : typeManager.getTypeOf(cls);
			if (!(otype instanceof EntityType) || !otype.isPersistable()) {
				return null;
			}
			type = new ManagedTypeImpl(this, (EntityType) otype);
			types.put(cls, type);
		}
		return type;
	}

	private ManagedTypeImpl require(Class cls, int kind) {
		ManagedTypeImpl type = find(cls);
		// Kind 0 accepts any managed type; 1 and 2 demand an entity or an embeddable.
		if (type == null || (kind != 0 && type.kind() != kind)) {
			throw new IllegalArgumentException("Not a managed " + (kind == 1 ? "entity " : kind == 2 ? "embeddable " : "")
					+ "class: " + cls.getName());
		}
		return type;
	}

	/**
	 * Returns the metamodel type of a value class: its managed type, or a basic type.
	 */
	Type typeOf(Class cls) {
		ManagedTypeImpl type = find(cls);
		// An unmanaged class gets a new basic type object on each call.
		return type != null ? type : new BasicTypeImpl(cls);
	}

	/**
	 * A basic (non-managed) type of an attribute or element.
	 */
	static final class BasicTypeImpl implements BasicType {

		final Class javaType;

		BasicTypeImpl(Class javaType) {
			this.javaType = javaType;
		}

		@Override
		public PersistenceType getPersistenceType() {
			return PersistenceType.BASIC;
		}

		@Override
		public Class getJavaType() {
			return javaType;
		}
	}

	@Override
	public <X> jakarta.persistence.metamodel.EntityType<X> entity(Class<X> cls) {
		return require(cls, 1);
	}

	@Override
	public jakarta.persistence.metamodel.EntityType<?> entity(String name) {
		for (jakarta.persistence.metamodel.EntityType<?> type : getEntities()) {
			// Names are compared exactly, with case, against each entity's alias.
			if (type.getName().equals(name)) {
				return type;
			}
		}
		throw new IllegalArgumentException("Not a managed entity name: " + name);
	}

	@Override
	public <X> ManagedType<X> managedType(Class<X> cls) {
		return require(cls, 0);
	}

	@Override
	public <X> EmbeddableType<X> embeddable(Class<X> cls) {
		return require(cls, 2);
	}

	@Override
	public Set<ManagedType<?>> getManagedTypes() {
		typeManager.initializeOnce(null); // the types of all the classes of the unit
		Set<ManagedType<?>> set = new LinkedHashSet<>();
		for (OType type : typeManager.getAllTypes()) {
			// The type manager's root type is left out, as are types that are not EntityType.
			Class cls = type instanceof EntityType && type != typeManager.getRootType() ? type.getSysType() : null;
			ManagedTypeImpl managed = cls != null ? find(cls) : null;
			if (managed != null) {
				set.add(managed);
			}
		}
		return set;
	}

	@Override
	public Set<jakarta.persistence.metamodel.EntityType<?>> getEntities() {
		Set<jakarta.persistence.metamodel.EntityType<?>> set = new LinkedHashSet<>();
		for (ManagedType<?> type : getManagedTypes()) {
			if (((ManagedTypeImpl) type).kind() == 1) {
				set.add((ManagedTypeImpl) type);
			}
		}
		return set;
	}

	@Override
	public Set<EmbeddableType<?>> getEmbeddables() {
		Set<EmbeddableType<?>> set = new LinkedHashSet<>();
		for (ManagedType<?> type : getManagedTypes()) {
			if (((ManagedTypeImpl) type).kind() == 2) {
				set.add((ManagedTypeImpl) type);
			}
		}
		return set;
	}
}
