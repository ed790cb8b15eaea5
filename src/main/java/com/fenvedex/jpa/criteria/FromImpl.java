/*
 * Keeps the joins and fetch joins made from a range variable and writes them after its
 * declaration. All member and name based join and fetch methods go through the private join, which
 * builds a JoinImpl with this variable as its source and adds it to either the joins or the
 * fetches set. Entity-class joins are added to joins directly. writeJoins is called by whoever
 * writes this variable's declaration, and each JoinImpl it writes in turn writes its own joins.
 * writeJpql renders the variable as an alias, taking the enclosing query's alias when the variable
 * is a correlated copy.
 */
package com.fenvedex.jpa.criteria;

import jakarta.persistence.criteria.From;
import jakarta.persistence.criteria.JoinType;
import jakarta.persistence.metamodel.Attribute;
import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.Metamodel;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A range variable of a query (a root or a join), with the joins and fetch joins made from it.
 * It is written as its alias; writeDeclaration writes its joins into the FROM clause.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
abstract class FromImpl extends PathImpl implements From {

	// Insertion-ordered, so joins are written in the order they were made; getJoins hands out this
	// same set, so callers see later additions.
	final Set joins = new LinkedHashSet();
	final Set fetches = new LinkedHashSet();
	// Set by SubqueryImpl.correlate; when non-null, this variable is a copy standing for a
	// variable of the enclosing query.
	FromImpl correlationParent;

	FromImpl(Metamodel metamodel, PathImpl parent, Attribute attribute, Class javaType) {
		super(metamodel, parent, attribute, javaType);
	}

	/**
	 * Writes the joins and fetch joins made from this variable, each after a space.
	 */
	void writeJoins(JpqlWriter w) {
		// Plain joins are written before all fetch joins, whatever the creation order: fetch(a)
		// followed by join(b) writes b's JOIN first.
		for (Object join : joins) {
			((JoinImpl) join).writeDeclaration(w);
		}
		for (Object fetch : fetches) {
			((JoinImpl) fetch).writeDeclaration(w);
		}
	}

	@Override
	public void writeJpql(JpqlWriter w) {
		// A correlated copy writes the outer variable's alias, so subquery paths refer to the
		// outer row; w.alias throws IllegalStateException if there is no alias and alias
		// generation is off.
		w.append(correlationParent != null ? w.alias(correlationParent) : w.alias(this));
	}

	private JoinImpl join(Attribute member, JoinType type, boolean fetch) {
		// The overloads without a JoinType pass null, which becomes INNER here; the flag decides
		// whether the join lands in fetches or joins.
		JoinImpl join = new JoinImpl(this, member, type == null ? JoinType.INNER : type, fetch, null);
		(fetch ? fetches : joins).add(join);
		return join;
	}

	private JoinImpl join(String name, JoinType type, boolean fetch) {
		// attributeOf resolves the name against this variable's managed type and throws
		// IllegalArgumentException when it is not found.
		return join(attributeOf(name), type, fetch);
	}

	@Override
	public Set getJoins() {
		return joins;
	}

	@Override
	public boolean isCorrelated() {
		return correlationParent != null;
	}

	@Override
	public From getCorrelationParent() {
		if (correlationParent == null) {
			throw new IllegalStateException("Not a correlated variable");
		}
		return correlationParent;
	}

	@Override
	public JoinImpl join(Class entityClass) {
		return join(entityClass, JoinType.INNER);
	}

	@Override
	public JoinImpl join(Class entityClass, JoinType type) {
		// The type is kept as given, so a null type is written as a plain JOIN; entity joins have
		// no attribute and take their condition from on().
		JoinImpl join = new JoinImpl(this, null, type, false, entityClass);
		joins.add(join);
		return join;
	}

	@Override
	public JoinImpl join(EntityType entityType) {
		return join(entityType.getJavaType(), JoinType.INNER);
	}

	@Override
	public JoinImpl join(EntityType entityType, JoinType type) {
		return join(entityType.getJavaType(), type);
	}

	@Override
	public JoinImpl join(jakarta.persistence.metamodel.SingularAttribute member) {
		return join(member, null, false);
	}

	@Override
	public JoinImpl join(jakarta.persistence.metamodel.SingularAttribute member, JoinType type) {
		return join(member, type, false);
	}

	@Override
	public JoinImpl join(jakarta.persistence.metamodel.CollectionAttribute member) {
		return join(member, null, false);
	}

	@Override
	public JoinImpl join(jakarta.persistence.metamodel.SetAttribute member) {
		return join(member, null, false);
	}

	@Override
	public JoinImpl join(jakarta.persistence.metamodel.ListAttribute member) {
		return join(member, null, false);
	}

	@Override
	public JoinImpl join(jakarta.persistence.metamodel.MapAttribute member) {
		return join(member, null, false);
	}

	@Override
	public JoinImpl join(jakarta.persistence.metamodel.CollectionAttribute member, JoinType type) {
		return join(member, type, false);
	}

	@Override
	public JoinImpl join(jakarta.persistence.metamodel.SetAttribute member, JoinType type) {
		return join(member, type, false);
	}

	@Override
	public JoinImpl join(jakarta.persistence.metamodel.ListAttribute member, JoinType type) {
		return join(member, type, false);
	}

	@Override
	public JoinImpl join(jakarta.persistence.metamodel.MapAttribute member, JoinType type) {
		return join(member, type, false);
	}

	@Override
	public JoinImpl join(String name) {
		return join(name, null, false);
	}

	@Override
	public JoinImpl joinCollection(String name) {
		// The name-based collection, set, list and map variants all resolve the name the same way
		// and do not check the attribute's kind.
		return join(name, null, false);
	}

	@Override
	public JoinImpl joinSet(String name) {
		return join(name, null, false);
	}

	@Override
	public JoinImpl joinList(String name) {
		return join(name, null, false);
	}

	@Override
	public JoinImpl joinMap(String name) {
		return join(name, null, false);
	}

	@Override
	public JoinImpl join(String name, JoinType type) {
		return join(name, type, false);
	}

	@Override
	public JoinImpl joinCollection(String name, JoinType type) {
		return join(name, type, false);
	}

	@Override
	public JoinImpl joinSet(String name, JoinType type) {
		return join(name, type, false);
	}

	@Override
	public JoinImpl joinList(String name, JoinType type) {
		return join(name, type, false);
	}

	@Override
	public JoinImpl joinMap(String name, JoinType type) {
		return join(name, type, false);
	}

	@Override
	public Set getFetches() {
		return fetches;
	}

	@Override
	public JoinImpl fetch(jakarta.persistence.metamodel.SingularAttribute member) {
		// Fetch joins go to the fetches set, so getJoins does not list them, and they are written
		// without an alias.
		return join(member, null, true);
	}

	@Override
	public JoinImpl fetch(jakarta.persistence.metamodel.SingularAttribute member, JoinType type) {
		return join(member, type, true);
	}

	@Override
	public JoinImpl fetch(jakarta.persistence.metamodel.PluralAttribute member) {
		return join(member, null, true);
	}

	@Override
	public JoinImpl fetch(jakarta.persistence.metamodel.PluralAttribute member, JoinType type) {
		return join(member, type, true);
	}

	@Override
	public JoinImpl fetch(String name) {
		return join(name, null, true);
	}

	@Override
	public JoinImpl fetch(String name, JoinType type) {
		return join(name, type, true);
	}
}
