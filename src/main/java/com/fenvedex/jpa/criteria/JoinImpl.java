/*
 * One class serves every join kind and also serves as a fetch. An attribute join navigates
 * source.member, while an entity join has no attribute, names an entity class and takes its
 * condition from on(). FromImpl creates the instances, and writeDeclaration is called from the
 * source's writeJoins; it writes the join clause and then this join's own joins. key(), entry()
 * and index() wrap this join in KEY, ENTRY and INDEX templates for map and list joins.
 */
package com.fenvedex.jpa.criteria;

import com.fenvedex.jpa.AttributeImpl;

import jakarta.persistence.criteria.CollectionJoin;
import jakarta.persistence.criteria.Expression;
import jakarta.persistence.criteria.Fetch;
import jakarta.persistence.criteria.JoinType;
import jakarta.persistence.criteria.ListJoin;
import jakarta.persistence.criteria.MapJoin;
import jakarta.persistence.criteria.Path;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.SetJoin;
import jakarta.persistence.metamodel.Attribute;

/**
 * A join (or fetch join) from a range variable over a member, or over an entity class with an ON
 * condition; one class for the singular, collection, set, list and map joins.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
final class JoinImpl extends FromImpl implements SetJoin, ListJoin, MapJoin, CollectionJoin, Fetch {

	final FromImpl source;
	final JoinType joinType;
	final boolean fetch;
	final Class entityClass;
	// When set, the member is written as TREAT(source.member AS Entity).
	Class treatAs;
	PredicateImpl on;

	JoinImpl(FromImpl source, Attribute attribute, JoinType joinType, boolean fetch, Class entityClass) {
		// The Java type is the entity class for an entity join, the element type for a plural
		// member (a Set<Order> member gives Order), or otherwise the member's own type.
		super(source.metamodel, source, attribute, entityClass != null ? entityClass
				: attribute instanceof jakarta.persistence.metamodel.PluralAttribute
				? ((jakarta.persistence.metamodel.PluralAttribute) attribute).getBindableJavaType() : attribute.getJavaType());
		this.source = source;
		this.joinType = joinType;
		this.fetch = fetch;
		this.entityClass = entityClass;
	}

	@Override
	Class getModelClass() {
		// javaType already holds the element or entity class chosen in the constructor, so names
		// navigated from this join resolve against it.
		return javaType;
	}

	/**
	 * Writes " [LEFT|RIGHT] JOIN [FETCH] source.member alias [ON ...]" and the joins made from it.
	 */
	void writeDeclaration(JpqlWriter w) {
		// INNER and a null type both fall through to a plain JOIN.
		w.append(joinType == JoinType.LEFT ? " LEFT JOIN " : joinType == JoinType.RIGHT ? " RIGHT JOIN " : " JOIN ");
		if (fetch) {
			w.append("FETCH ");
		}
		if (entityClass != null) {
			w.append(metamodel.entity(entityClass).getName());
		} else {
			w.append(treatAs != null ? "TREAT(" : "").append(source).append("." + attribute.getName());
			if (treatAs != null) {
				w.append(" AS " + metamodel.entity(treatAs).getName() + ")");
			}
		}
		// Fetch joins are written without an alias.
		if (!fetch) {
			w.append(" " + w.alias(this));
		}
		if (on != null) {
			w.append(" ON ").append(on);
		}
		writeJoins(w);
	}

	@Override
	public JoinImpl on(Expression restriction) {
		// Each call replaces the previous ON condition; an empty restriction array makes junction
		// return null, which drops the ON clause.
		on = PredicateImpl.junction(Predicate.BooleanOperator.AND, restriction);
		return this;
	}

	@Override
	public JoinImpl on(Predicate... restrictions) {
		on = PredicateImpl.junction(Predicate.BooleanOperator.AND, restrictions);
		return this;
	}

	@Override
	public Predicate getOn() {
		return on;
	}

	@Override
	public Attribute getAttribute() {
		return attribute;
	}

	@Override
	public AttributeImpl getModel() {
		// Null for an entity join, whose attribute is null.
		return (AttributeImpl) attribute;
	}

	@Override
	public FromImpl getParent() {
		return source;
	}

	@Override
	public JoinType getJoinType() {
		return joinType;
	}

	@Override
	public Path key() {
		// The key type is read through AttributeImpl; for a map join this writes KEY(alias)
		// through the template.
		return new KeyPath(this, "KEY(?)", ((AttributeImpl) attribute).getKeyJavaType());
	}

	@Override
	public Path value() {
		// The join itself stands for the map value and is written as its alias.
		return this;
	}

	@Override
	public Expression entry() {
		return new Function(java.util.Map.Entry.class, "ENTRY(?)", this);
	}

	@Override
	public Expression index() {
		return new Function(Integer.class, "INDEX(?)", this);
	}

	/**
	 * The key of a map join, a path from which members of the key can be navigated.
	 */
	static final class KeyPath extends PathImpl {

		final String template;

		KeyPath(JoinImpl join, String template, Class javaType) {
			super(join.metamodel, join, null, javaType);
			this.template = template;
		}

		@Override
		public void writeJpql(JpqlWriter w) {
			writeTemplate(w, template, java.util.List.of(parent));
		}
	}
}
