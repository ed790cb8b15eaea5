/*
 * Represents a navigated path as a chain of parent links, each holding the metamodel attribute it
 * reached. writeJpql recurses up the chain, so a path writes as "alias.a.b". get(String) resolves
 * the name through attributeOf against the managed type of getModelClass, while the typed get
 * overloads take the attribute as given. Roots and joins extend this class and write their alias
 * instead.
 */
package com.fenvedex.jpa.criteria;

import jakarta.persistence.criteria.Expression;
import jakarta.persistence.criteria.Path;
import jakarta.persistence.metamodel.Attribute;
import jakarta.persistence.metamodel.Bindable;
import jakarta.persistence.metamodel.ManagedType;
import jakarta.persistence.metamodel.MapAttribute;
import jakarta.persistence.metamodel.Metamodel;
import jakarta.persistence.metamodel.PluralAttribute;
import jakarta.persistence.metamodel.SingularAttribute;

/**
 * A path: a member navigated from a parent path ("parent.name"), typed by the metamodel.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
class PathImpl<X> extends ExpressionImpl<X> implements Path<X> {

	final Metamodel metamodel;
	final PathImpl parent;
	final Attribute attribute;

	PathImpl(Metamodel metamodel, PathImpl parent, Attribute attribute, Class javaType) {
		super(javaType);
		this.metamodel = metamodel;
		this.parent = parent;
		this.attribute = attribute;
	}

	/**
	 * The attribute of this path's type with that name.
	 */
	Attribute attributeOf(String name) {
		ManagedType type;
		try {
			// managedType throws IllegalArgumentException for a class that is not managed, such as
			// navigating from a String path; it is rethrown naming the member and class.
			type = metamodel.managedType(getModelClass());
		} catch (IllegalArgumentException e) {
			throw new IllegalArgumentException("Cannot navigate " + name + " from a value of " + getModelClass().getName());
		}
		// getAttribute throws IllegalArgumentException when the type has no attribute of that
		// name.
		return type.getAttribute(name);
	}

	/**
	 * The class whose attributes this path reaches: the element class of a plural attribute.
	 */
	Class getModelClass() {
		// For a List<Item> member this is Item, so get("name") looks up Item's attributes;
		// singular paths use their own Java type.
		return attribute instanceof PluralAttribute ? ((PluralAttribute) attribute).getBindableJavaType() : javaType;
	}

	@Override
	public Bindable getModel() {
		// Null for a root, whose attribute is null; RootImpl overrides this to return its entity
		// type.
		return (Bindable) attribute;
	}

	@Override
	public Path<?> getParentPath() {
		return parent;
	}

	@Override
	public Path get(String name) {
		Attribute member = attributeOf(name);
		return new PathImpl(metamodel, this, member, member.getJavaType());
	}

	@Override
	public Path get(SingularAttribute member) {
		return new PathImpl(metamodel, this, member, member.getJavaType());
	}

	@Override
	public Expression get(PluralAttribute member) {
		return new PathImpl(metamodel, this, member, member.getJavaType());
	}

	@Override
	public Expression get(MapAttribute member) {
		return new PathImpl(metamodel, this, member, member.getJavaType());
	}

	@Override
	public Expression type() {
		return new Function(Class.class, "TYPE(?)", this);
	}

	@Override
	public void writeJpql(JpqlWriter w) {
		// The recursion ends at a root or join, whose writeJpql writes an alias.
		w.append(parent).append("." + attribute.getName());
	}
}
