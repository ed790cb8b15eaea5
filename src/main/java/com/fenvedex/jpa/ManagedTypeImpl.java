/*
 * Presents one EntityType of the type manager as a JPA managed type, answering as an entity, an
 * embeddable or a mapped superclass according to kind(). The attributes that this class itself
 * declares are built once, lazily and under the instance lock, as AttributeImpl objects keyed by
 * name in member order. The full attribute map is rebuilt on each call by walking the superclass
 * chain through the metamodel, so a subclass attribute with the same name replaces the inherited
 * one. Every typed lookup goes through find, select or findFlagged, which filter by kind code and
 * compare classes after boxing.
 */
package com.fenvedex.jpa;

import com.fenvedex.core.EntityType;
import com.fenvedex.core.ObjectMember;

import jakarta.persistence.metamodel.Attribute;
import jakarta.persistence.metamodel.EmbeddableType;
import jakarta.persistence.metamodel.IdentifiableType;
import jakarta.persistence.metamodel.MappedSuperclassType;
import jakarta.persistence.metamodel.PluralAttribute;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.Type;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * A managed type of the JPA metamodel (an entity, an embeddable or a mapped superclass), made from
 * the type manager's EntityType and its persistent members.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
final class ManagedTypeImpl implements jakarta.persistence.metamodel.EntityType, EmbeddableType, MappedSuperclassType {

	final MetamodelImpl metamodel;
	final EntityType type;
	final Class javaType;
	// Stays null until declared() first runs and is then kept for the life of this object.
	private Map<String, AttributeImpl> declared;

	ManagedTypeImpl(MetamodelImpl metamodel, EntityType type) {
		this.metamodel = metamodel;
		this.type = type;
		// The Java class is read once from the EntityType. declared() compares members' owner
		// classes against it, and superType() climbs from it.
		this.javaType = type.getSysType();
	}

	/**
	 * 1 for an entity, 2 for an embeddable, 3 for a mapped superclass.
	 */
	int kind() {
		// Mapped is tested before embeddable, so a type flagged as both counts as a mapped
		// superclass (3). Any type with neither flag is an entity (1).
		return type.isMapped() ? 3 : type.isEmbeddable() ? 2 : 1;
	}

	/**
	 * The persistent members declared by this class (not inherited), by name.
	 */
	synchronized Map<String, AttributeImpl> declared() {
		// The map is built on the first call under the instance lock. Later calls return the same
		// map, so the AttributeImpl objects keep their identity across lookups.
		if (declared == null) {
			declared = new LinkedHashMap<>();
			for (ObjectMember member : type.getMembers().getAllMembers()) {
				// Only members whose owner class is exactly this Java class and whose definition
				// is persistent are kept, so inherited members appear only in a supertype's map.
				if (member.getOwnerClass() == javaType && member.getMemberDef().isPersistent()) {
					declared.put(member.getMemberName(), new AttributeImpl(this, member));
				}
			}
		}
		return declared;
	}

	ManagedTypeImpl superType() {
		Class superClass = javaType.getSuperclass();
		// Only the direct superclass is looked up. When it is not managed, for example Object or
		// an unmanaged base class, the chain stops there even if a class higher up is managed.
		return superClass != null ? metamodel.find(superClass) : null;
	}

	private Map<String, AttributeImpl> all() {
		Map<String, AttributeImpl> map = new LinkedHashMap<>();
		ManagedTypeImpl superType = superType();
		if (superType != null) {
			// Supertype attributes go in first, so that putAll of the declared map lets a
			// same-named subclass attribute replace the inherited one. LinkedHashMap keeps the
			// inherited entry's position, so order stays supertype first.
			map.putAll(superType.all());
		}
		map.putAll(declared());
		return map;
	}

	private AttributeImpl find(String name, boolean declaredOnly, int kind, Class elementType) {
		AttributeImpl attribute = (declaredOnly ? declared() : all()).get(name);
		// A missing name, a wrong kind and an incompatible class all give the same exception. The
		// class is checked against valueClass with both sides boxed, so Integer.class passes for
		// an int member, Long.class fails for it, and Item.class passes for a List<Item>.
		if (attribute == null || !attribute.is(kind)
				|| (elementType != null && !AttributeImpl.box(elementType).isAssignableFrom(AttributeImpl.box(attribute.valueClass())))) {
			throw new IllegalArgumentException("Attribute " + name + " is not present in " + getName());
		}
		return attribute;
	}

	private Set select(boolean declaredOnly, int kind) {
		// A fresh LinkedHashSet in attribute order is returned each time; when nothing matches,
		// the set is empty rather than an error.
		Set set = new LinkedHashSet();
		for (AttributeImpl attribute : (declaredOnly ? declared() : all()).values()) {
			if (attribute.is(kind)) {
				set.add(attribute);
			}
		}
		return set;
	}

	private AttributeImpl findFlagged(boolean declaredOnly, boolean id, Class cls) {
		// Returns the first flagged attribute in map order, supertypes first. With several id
		// attributes, only the first one is checked against cls and returned.
		for (AttributeImpl attribute : (declaredOnly ? declared() : all()).values()) {
			if (id ? attribute.isId() : attribute.isVersion()) {
				// The check uses the member's own Java type rather than valueClass, with both
				// sides boxed, so Long.class accepts a long id.
				if (cls != null && !AttributeImpl.box(cls).isAssignableFrom(AttributeImpl.box(attribute.getJavaType()))) {
					throw new IllegalArgumentException("Attribute " + attribute.getName() + " is not of " + cls.getName());
				}
				return attribute;
			}
		}
		// Reached only when no attribute in the chosen map carries the flag.
		throw new IllegalArgumentException("No " + (id ? "id" : "version") + " attribute in " + getName());
	}

	@Override
	public String getName() {
		// The alias is the name that MetamodelImpl.entity(String) compares against.
		return type.getAlias();
	}

	@Override
	public PersistenceType getPersistenceType() {
		int kind = kind();
		return kind == 1 ? PersistenceType.ENTITY : kind == 2 ? PersistenceType.EMBEDDABLE : PersistenceType.MAPPED_SUPERCLASS;
	}

	@Override
	public Class getJavaType() {
		return javaType;
	}

	@Override
	public BindableType getBindableType() {
		// Embeddables and mapped superclasses also report ENTITY_TYPE here.
		return BindableType.ENTITY_TYPE;
	}

	@Override
	public Class getBindableJavaType() {
		return javaType;
	}

	@Override
	public Set getAttributes() {
		return select(false, AttributeImpl.ANY);
	}

	@Override
	public Set getDeclaredAttributes() {
		return select(true, AttributeImpl.ANY);
	}

	@Override
	public Attribute getAttribute(String name) {
		return find(name, false, AttributeImpl.ANY, null);
	}

	@Override
	public Attribute getDeclaredAttribute(String name) {
		return find(name, true, AttributeImpl.ANY, null);
	}

	@Override
	public Set getSingularAttributes() {
		return select(false, AttributeImpl.SINGULAR);
	}

	@Override
	public Set getDeclaredSingularAttributes() {
		return select(true, AttributeImpl.SINGULAR);
	}

	@Override
	public SingularAttribute getSingularAttribute(String name, Class cls) {
		return find(name, false, AttributeImpl.SINGULAR, cls);
	}

	@Override
	public SingularAttribute getDeclaredSingularAttribute(String name, Class cls) {
		return find(name, true, AttributeImpl.SINGULAR, cls);
	}

	@Override
	public SingularAttribute getSingularAttribute(String name) {
		return find(name, false, AttributeImpl.SINGULAR, null);
	}

	@Override
	public SingularAttribute getDeclaredSingularAttribute(String name) {
		return find(name, true, AttributeImpl.SINGULAR, null);
	}

	@Override
	public Set getPluralAttributes() {
		return select(false, AttributeImpl.PLURAL);
	}

	@Override
	public Set getDeclaredPluralAttributes() {
		return select(true, AttributeImpl.PLURAL);
	}

	@Override
	public AttributeImpl getCollection(String name, Class cls) {
		return find(name, false, AttributeImpl.COLLECTION, cls);
	}

	@Override
	public AttributeImpl getDeclaredCollection(String name, Class cls) {
		return find(name, true, AttributeImpl.COLLECTION, cls);
	}

	@Override
	public AttributeImpl getCollection(String name) {
		return find(name, false, AttributeImpl.COLLECTION, null);
	}

	@Override
	public AttributeImpl getDeclaredCollection(String name) {
		return find(name, true, AttributeImpl.COLLECTION, null);
	}

	@Override
	public AttributeImpl getSet(String name, Class cls) {
		return find(name, false, AttributeImpl.SET, cls);
	}

	@Override
	public AttributeImpl getDeclaredSet(String name, Class cls) {
		return find(name, true, AttributeImpl.SET, cls);
	}

	@Override
	public AttributeImpl getSet(String name) {
		return find(name, false, AttributeImpl.SET, null);
	}

	@Override
	public AttributeImpl getDeclaredSet(String name) {
		return find(name, true, AttributeImpl.SET, null);
	}

	@Override
	public AttributeImpl getList(String name, Class cls) {
		return find(name, false, AttributeImpl.LIST, cls);
	}

	@Override
	public AttributeImpl getDeclaredList(String name, Class cls) {
		return find(name, true, AttributeImpl.LIST, cls);
	}

	@Override
	public AttributeImpl getList(String name) {
		return find(name, false, AttributeImpl.LIST, null);
	}

	@Override
	public AttributeImpl getDeclaredList(String name) {
		return find(name, true, AttributeImpl.LIST, null);
	}

	@Override
	public AttributeImpl getMap(String name, Class keyClass, Class valueClass) {
		AttributeImpl attribute = find(name, false, AttributeImpl.MAP, valueClass);
		// The value class was already checked by find. The key class is then tested against the
		// boxed first type argument, so a Map<String, Item> accepts String or Object as keyClass.
		if (keyClass != null && !keyClass.isAssignableFrom(AttributeImpl.box(attribute.getKeyJavaType()))) {
			throw new IllegalArgumentException("Attribute " + name + " has no " + keyClass.getName() + " keys");
		}
		return attribute;
	}

	@Override
	public AttributeImpl getDeclaredMap(String name, Class keyClass, Class valueClass) {
		AttributeImpl attribute = find(name, true, AttributeImpl.MAP, valueClass);
		// Same key check as getMap, but only attributes declared by this class are searched.
		if (keyClass != null && !keyClass.isAssignableFrom(AttributeImpl.box(attribute.getKeyJavaType()))) {
			throw new IllegalArgumentException("Attribute " + name + " has no " + keyClass.getName() + " keys");
		}
		return attribute;
	}

	@Override
	public AttributeImpl getMap(String name) {
		return find(name, false, AttributeImpl.MAP, null);
	}

	@Override
	public AttributeImpl getDeclaredMap(String name) {
		return find(name, true, AttributeImpl.MAP, null);
	}

	@Override
	public SingularAttribute getId(Class cls) {
		return findFlagged(false, true, cls);
	}

	@Override
	public SingularAttribute getDeclaredId(Class cls) {
		return findFlagged(true, true, cls);
	}

	@Override
	public SingularAttribute getVersion(Class cls) {
		return findFlagged(false, false, cls);
	}

	@Override
	public SingularAttribute getDeclaredVersion(Class cls) {
		return findFlagged(true, false, cls);
	}

	@Override
	public IdentifiableType getSupertype() {
		// Null when the direct superclass is not a managed type.
		return superType();
	}

	@Override
	public boolean hasSingleIdAttribute() {
		// A single id means exactly one id member and no id class declared for the type.
		return type.getMembers().getIdCount() == 1 && type.getMembers().getIdClass() == null;
	}

	@Override
	public boolean hasVersionAttribute() {
		return type.getMembers().getVersionMember() != null;
	}

	@Override
	public Set getIdClassAttributes() {
		Set set = new LinkedHashSet();
		// Collects every id attribute, inherited ones included, in supertype-first order; the
		// result is empty when there are none.
		for (AttributeImpl attribute : all().values()) {
			if (attribute.isId()) {
				set.add(attribute);
			}
		}
		return set;
	}

	@Override
	public Type getIdType() {
		// A declared id class is the id type. Otherwise the first id attribute's Java type is
		// used, and findFlagged throws if there is no id. The result is then mapped to a managed
		// or basic type.
		Class idClass = type.getMembers().getIdClass();
		if (idClass == null) {
			idClass = findFlagged(false, true, null).getJavaType();
		}
		return metamodel.typeOf(idClass);
	}

	@Override
	public String toString() {
		return getName();
	}
}
