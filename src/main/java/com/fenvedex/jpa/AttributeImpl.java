/*
 * Wraps one persistent member of a managed type as a JPA metamodel attribute, with one class
 * serving every singular and plural attribute interface. The constructor finds the Java member by
 * reflection (the getter for a property, otherwise the declared field) and records its raw and
 * generic types. It then sorts the member into a kind code based on the raw type. That code drives
 * the singular and plural answers, while valueClass picks either the member type or a type
 * argument, which the owner's metamodel maps to a managed or basic type. ManagedTypeImpl calls is
 * and valueClass to filter attributes and check their classes.
 */
package com.fenvedex.jpa;

import com.fenvedex.core.FieldDef;
import com.fenvedex.core.ObjectMember;

import jakarta.persistence.metamodel.CollectionAttribute;
import jakarta.persistence.metamodel.ListAttribute;
import jakarta.persistence.metamodel.ManagedType;
import jakarta.persistence.metamodel.MapAttribute;
import jakarta.persistence.metamodel.SetAttribute;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.Type;

import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An attribute of a managed type of the JPA metamodel, for one persistent member. The same class
 * serves singular and plural (collection, set, list, map) attributes; its Java member tells which.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public final class AttributeImpl implements SingularAttribute, CollectionAttribute, SetAttribute, ListAttribute, MapAttribute {

	// Each attribute stores one of SINGULAR through MAP. ANY and PLURAL are only request codes
	// read by is: ANY matches every kind, and PLURAL matches every kind except SINGULAR.
	static final int ANY = 0, SINGULAR = 1, PLURAL = 2, COLLECTION = 3, SET = 4, LIST = 5, MAP = 6;

	final ManagedTypeImpl owner;
	final ObjectMember member;
	final Member javaMember;
	final Class javaType;
	final java.lang.reflect.Type genericType;
	final int kind;

	AttributeImpl(ManagedTypeImpl owner, ObjectMember member) {
		this.owner = owner;
		this.member = member;
		FieldDef def = member.getMemberDef();
		Member found = null;
		try {
			// The lookup uses getDeclared*, so only members that the owner class itself declares
			// are found. A missing getter or field leaves found null.
			found = def.isProperty() ? owner.javaType.getDeclaredMethod(def.getGetterName())
					: owner.javaType.getDeclaredField(member.getMemberName());
		} catch (NoSuchMethodException | NoSuchFieldException e) {
			// A member of a stored schema whose class no longer declares it: its type is unknown.
		}
		this.javaMember = found;
		// With no member found, both the raw and generic types fall back to Object, so the
		// attribute becomes SINGULAR and has no type arguments.
		this.javaType = found instanceof Field ? ((Field) found).getType()
				: found instanceof Method ? ((Method) found).getReturnType() : Object.class;
		this.genericType = found instanceof Field ? ((Field) found).getGenericType()
				: found instanceof Method ? ((Method) found).getGenericReturnType() : Object.class;
		// Map is tested first, then List before Set before the general Collection. For example, an
		// ArrayList field is LIST, a HashSet field is SET, and a String field is SINGULAR.
		this.kind = Map.class.isAssignableFrom(javaType) ? MAP : List.class.isAssignableFrom(javaType) ? LIST
				: Set.class.isAssignableFrom(javaType) ? SET : Collection.class.isAssignableFrom(javaType) ? COLLECTION
				: SINGULAR;
	}

	// Maps a primitive class to its wrapper so that assignability checks treat int and Integer
	// alike; box(int.class) gives Integer.class. The one primitive not listed, void, gives
	// Void.class, and non-primitives come back unchanged.
	static Class box(Class cls) {
		if (!cls.isPrimitive()) {
			return cls;
		}
		return cls == int.class ? Integer.class : cls == long.class ? Long.class : cls == boolean.class ? Boolean.class
				: cls == double.class ? Double.class : cls == float.class ? Float.class : cls == short.class ? Short.class
				: cls == byte.class ? Byte.class : cls == char.class ? Character.class : Void.class;
	}

	boolean is(int requested) {
		// For example, a LIST attribute matches ANY, PLURAL and LIST, but not COLLECTION or SET.
		return requested == ANY || requested == kind || (requested == PLURAL && kind != SINGULAR);
	}

	/**
	 * The class of a type argument of the member's generic type (0 = first), or Object.
	 */
	private Class typeArgument(int index) {
		if (genericType instanceof ParameterizedType) {
			java.lang.reflect.Type[] args = ((ParameterizedType) genericType).getActualTypeArguments();
			if (index < args.length) {
				java.lang.reflect.Type arg = args[index];
				if (arg instanceof ParameterizedType) {
					// A nested parameterized argument, such as the List<String> values of a map,
					// is reduced to its raw class List. Wildcards and type variables fall through
					// to Object.
					arg = ((ParameterizedType) arg).getRawType();
				}
				if (arg instanceof Class) {
					return (Class) arg;
				}
			}
		}
		return Object.class;
	}

	/**
	 * The value class: the member's class for a singular attribute, the element (or map value)
	 * class for a plural one.
	 */
	Class valueClass() {
		// For a map, the value class is the second type argument (Map<String, Item> gives Item).
		// For other collections it is the first (Set<Item> gives Item).
		return kind == SINGULAR ? javaType : typeArgument(kind == MAP ? 1 : 0);
	}

	@Override
	public String getName() {
		return member.getMemberName();
	}

	@Override
	public PersistentAttributeType getPersistentAttributeType() {
		// An unmanaged value class gives BASIC or ELEMENT_COLLECTION, and an embeddable gives
		// EMBEDDED or ELEMENT_COLLECTION. Other managed targets are split by whether the member
		// def names an inverse: with one the result is ONE_TO_ONE or ONE_TO_MANY, without one it
		// is MANY_TO_ONE or MANY_TO_MANY.
		boolean managed = owner.metamodel.find(valueClass()) != null;
		boolean embedded = managed && owner.metamodel.find(valueClass()).kind() == 2;
		if (kind != SINGULAR) {
			return !managed ? PersistentAttributeType.ELEMENT_COLLECTION
					: embedded ? PersistentAttributeType.ELEMENT_COLLECTION
					: member.getMemberDef().getInverseName() != null ? PersistentAttributeType.ONE_TO_MANY
					: PersistentAttributeType.MANY_TO_MANY;
		}
		return !managed ? PersistentAttributeType.BASIC : embedded ? PersistentAttributeType.EMBEDDED
				: member.getMemberDef().getInverseName() != null ? PersistentAttributeType.ONE_TO_ONE
				: PersistentAttributeType.MANY_TO_ONE;
	}

	@Override
	public ManagedType getDeclaringType() {
		return owner;
	}

	@Override
	public Class getJavaType() {
		return javaType;
	}

	@Override
	public Member getJavaMember() {
		return javaMember;
	}

	@Override
	public boolean isAssociation() {
		ManagedTypeImpl target = owner.metamodel.find(valueClass());
		// Only a value class whose managed type has kind 1, an entity, counts as an association;
		// embeddables and mapped superclasses do not.
		return target != null && target.kind() == 1;
	}

	@Override
	public boolean isCollection() {
		return kind != SINGULAR;
	}

	@Override
	public boolean isId() {
		return member.getMemberDef().isPrimaryKey();
	}

	@Override
	public boolean isVersion() {
		return member.getMemberDef().getKind() == 2;
	}

	@Override
	public boolean isOptional() {
		// Primitive members cannot hold null, and id members are treated as required, so both
		// report not optional.
		return !javaType.isPrimitive() && !isId();
	}

	@Override
	public Type getType() {
		return owner.metamodel.typeOf(valueClass());
	}

	@Override
	public BindableType getBindableType() {
		return kind == SINGULAR ? BindableType.SINGULAR_ATTRIBUTE : BindableType.PLURAL_ATTRIBUTE;
	}

	@Override
	public Class getBindableJavaType() {
		return valueClass();
	}

	@Override
	public CollectionType getCollectionType() {
		// This is meaningful only for plural kinds; a SINGULAR attribute falls through to the
		// final COLLECTION branch.
		return kind == MAP ? CollectionType.MAP : kind == LIST ? CollectionType.LIST
				: kind == SET ? CollectionType.SET : CollectionType.COLLECTION;
	}

	@Override
	public Type getElementType() {
		return owner.metamodel.typeOf(valueClass());
	}

	@Override
	public Class getKeyJavaType() {
		// The key is the first type argument, for example String for Map<String, Item>. Only for
		// MAP attributes does it differ from the element class.
		return typeArgument(0);
	}

	@Override
	public Type getKeyType() {
		return owner.metamodel.typeOf(typeArgument(0));
	}

	@Override
	public String toString() {
		// Rendered as the owner's alias and the member name joined by a dot, for example
		// Order.items.
		return owner.getName() + "." + getName();
	}
}
