/*
 * Implements a subquery by delegating its clauses to a QueryBody and writing them in parentheses
 * inside the enclosing query's text. correlate makes a fresh root or join whose correlationParent
 * is the enclosing variable and records it in body.correlated. That copy writes the outer alias,
 * and joins made from it are declared in this subquery's FROM. Nested subqueries take this one as
 * their parent. getParameters renders the subquery into a throwaway writer to collect the
 * parameters it uses.
 */
package com.fenvedex.jpa.criteria;

import jakarta.persistence.criteria.AbstractQuery;
import jakarta.persistence.criteria.CollectionJoin;
import jakarta.persistence.criteria.CommonAbstractCriteria;
import jakarta.persistence.criteria.Expression;
import jakarta.persistence.criteria.Join;
import jakarta.persistence.criteria.ListJoin;
import jakarta.persistence.criteria.MapJoin;
import jakarta.persistence.criteria.ParameterExpression;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;
import jakarta.persistence.criteria.SetJoin;
import jakarta.persistence.criteria.Subquery;
import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.Metamodel;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A subquery, written as "(SELECT ...)"; correlated variables stand for those of the enclosing
 * query and joins made from them are declared in the subquery.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
final class SubqueryImpl extends ExpressionImpl implements Subquery {

	final CommonAbstractCriteria parent;
	final QueryBody body;

	SubqueryImpl(Metamodel metamodel, CommonAbstractCriteria parent, Class javaType) {
		super(javaType);
		this.parent = parent;
		this.body = new QueryBody(metamodel);
	}

	@Override
	public void writeJpql(JpqlWriter w) {
		w.append("(");
		body.write(w);
		w.append(")");
	}

	private FromImpl correlate(FromImpl from, FromImpl copy) {
		// The copy is not added to roots, so no FROM entry is written for it; only the joins made
		// from it are.
		copy.correlationParent = from;
		body.correlated.add(copy);
		return copy;
	}

	@Override
	public Subquery select(Expression expression) {
		body.selection = expression;
		return this;
	}

	@Override
	public Subquery where(Expression restriction) {
		// Each call replaces the previous restriction; with no restrictions junction returns null
		// and no WHERE clause is written.
		body.where = QueryBody.restriction(restriction);
		return this;
	}

	@Override
	public Subquery where(Predicate... restrictions) {
		body.where = QueryBody.restriction(restrictions);
		return this;
	}

	@Override
	public Subquery where(List restrictions) {
		// An empty list gives a zero-length array, which clears the restriction.
		return where((Predicate[]) restrictions.toArray(new Predicate[0]));
	}

	@Override
	public Subquery groupBy(Expression... grouping) {
		body.groupBy(grouping);
		return this;
	}

	@Override
	public Subquery groupBy(List grouping) {
		body.groupBy(grouping);
		return this;
	}

	@Override
	public Subquery having(Expression restriction) {
		body.having = QueryBody.restriction(restriction);
		return this;
	}

	@Override
	public Subquery having(Predicate... restrictions) {
		body.having = QueryBody.restriction(restrictions);
		return this;
	}

	@Override
	public Subquery having(List restrictions) {
		return having((Predicate[]) restrictions.toArray(new Predicate[0]));
	}

	@Override
	public Subquery distinct(boolean distinct) {
		body.distinct = distinct;
		return this;
	}

	@Override
	public Root correlate(Root root) {
		// The root is cast to RootImpl, so it must come from this package's criteria classes.
		return (Root) correlate((FromImpl) root, new RootImpl(body.metamodel, ((RootImpl) root).model));
	}

	private JoinImpl correlateJoin(Object join) {
		JoinImpl source = (JoinImpl) join;
		// The copy keeps the original's source, attribute, join type and entity class, but it is
		// never a fetch, carries no ON condition or TREAT, and is not added to the source's joins
		// set.
		return (JoinImpl) correlate(source, new JoinImpl(source.source, source.attribute, source.joinType, false, source.entityClass));
	}

	@Override
	public Join correlate(Join join) {
		return correlateJoin(join);
	}

	@Override
	public CollectionJoin correlate(CollectionJoin join) {
		return correlateJoin(join);
	}

	@Override
	public SetJoin correlate(SetJoin join) {
		return correlateJoin(join);
	}

	@Override
	public ListJoin correlate(ListJoin join) {
		return correlateJoin(join);
	}

	@Override
	public MapJoin correlate(MapJoin join) {
		return correlateJoin(join);
	}

	@Override
	public AbstractQuery getParent() {
		// A subquery nested in an update or delete criteria has no AbstractQuery parent, so this
		// returns null there.
		return parent instanceof AbstractQuery ? (AbstractQuery) parent : null;
	}

	@Override
	public CommonAbstractCriteria getContainingQuery() {
		return parent;
	}

	@Override
	public Expression getSelection() {
		// The cast holds while the selection is set through select(Expression).
		return (Expression) body.selection;
	}

	@Override
	public Set getCorrelatedJoins() {
		// Built anew on each call from the correlated joins, leaving out correlated roots;
		// changing the result does not affect the subquery.
		Set joins = new LinkedHashSet();
		for (FromImpl from : body.correlated) {
			if (from instanceof JoinImpl) {
				joins.add(from);
			}
		}
		return joins;
	}

	@Override
	public Root from(Class entityClass) {
		// metamodel.entity throws IllegalArgumentException for a class that is not an entity.
		return body.from(body.metamodel.entity(entityClass));
	}

	@Override
	public Root from(EntityType entity) {
		return body.from(entity);
	}

	@Override
	public Set getRoots() {
		return body.roots;
	}

	@Override
	public List getGroupList() {
		return body.groupBy;
	}

	@Override
	public Predicate getGroupRestriction() {
		return body.having;
	}

	@Override
	public boolean isDistinct() {
		return body.distinct;
	}

	@Override
	public Class getResultType() {
		return javaType;
	}

	@Override
	public Subquery subquery(Class type) {
		return new SubqueryImpl(body.metamodel, this, type);
	}

	@Override
	public Subquery subquery(EntityType type) {
		return new SubqueryImpl(body.metamodel, this, type.getJavaType());
	}

	@Override
	public Predicate getRestriction() {
		return body.where;
	}

	@Override
	public Set<ParameterExpression<?>> getParameters() {
		// Literals are parameterized and aliases generated, so writing does not throw for
		// unaliased variables or literals that need parameters; unnamed parameters get their
		// generated name fixed here if they have none yet.
		JpqlWriter w = new JpqlWriter(true, true);
		writeJpql(w);
		return new LinkedHashSet(w.getParameters());
	}
}
