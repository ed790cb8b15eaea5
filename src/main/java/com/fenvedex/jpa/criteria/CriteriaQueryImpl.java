/*
 * Holds the parts of a criteria query and renders them as JPQL. Selection, roots, WHERE, GROUP BY,
 * HAVING and the distinct flag live in a QueryBody, while the ORDER BY list is kept here.
 * writeJpql writes the body first and then appends ORDER BY when the list has entries. Each
 * builder method replaces its part and returns this so calls can chain. getParameters renders the
 * whole query into a fresh writer, so it reflects whatever state the query has when it is called.
 */
package com.fenvedex.jpa.criteria;

import jakarta.persistence.Tuple;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.Expression;
import jakarta.persistence.criteria.Order;
import jakarta.persistence.criteria.ParameterExpression;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;
import jakarta.persistence.criteria.Selection;
import jakarta.persistence.criteria.Subquery;
import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.Metamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A criteria query, rendered to JPQL by writeJpql for the entity manager to run.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public final class CriteriaQueryImpl<T> implements CriteriaQuery<T> {

	final Class<T> resultType;
	final QueryBody body;
	// Kept outside the body so writeJpql can append it after everything the body writes;
	// orderBy(List) replaces it as a whole.
	List<Order> orderBy = new ArrayList<>();

	CriteriaQueryImpl(Metamodel metamodel, Class<T> resultType) {
		this.resultType = resultType;
		this.body = new QueryBody(metamodel);
	}

	/**
	 * Writes the query as JPQL.
	 */
	public void writeJpql(JpqlWriter w) {
		body.write(w);
		// An empty list writes no ORDER BY clause at all.
		if (!orderBy.isEmpty()) {
			w.append(" ORDER BY ").appendList(orderBy);
		}
	}

	@Override
	public CriteriaQuery<T> select(Selection<? extends T> selection) {
		body.selection = selection;
		return this;
	}

	@Override
	public CriteriaQuery<T> multiselect(Selection<?>... selections) {
		return multiselect(Arrays.asList(selections));
	}

	@Override
	public CriteriaQuery<T> multiselect(List<Selection<?>> selections) {
		// Tuple and Object[] queries wrap the selections in a compound of that type. An Object
		// query with exactly one selection returns that selection itself, so multiselect(a) yields
		// a's value; with two or more it falls back to an Object[] compound. Any other result type
		// gets a compound of that type built with the flag set to true.
		if (resultType == Tuple.class || resultType == Object[].class) {
			body.selection = new CompoundSelectionImpl(resultType, false, selections);
		} else if (resultType == Object.class) {
			body.selection = selections.size() == 1 ? selections.get(0) : new CompoundSelectionImpl(Object[].class, false, selections);
		} else {
			body.selection = new CompoundSelectionImpl(resultType, true, selections);
		}
		return this;
	}

	@Override
	public <X> Root<X> from(Class<X> entityClass) {
		return body.from(body.metamodel.entity(entityClass));
	}

	@Override
	public <X> Root<X> from(EntityType<X> entity) {
		return body.from(entity);
	}

	@Override
	public CriteriaQuery<T> where(Expression<Boolean> restriction) {
		body.where = QueryBody.restriction(restriction);
		return this;
	}

	@Override
	public CriteriaQuery<T> where(Predicate... restrictions) {
		body.where = QueryBody.restriction(restrictions);
		return this;
	}

	@Override
	public CriteriaQuery<T> where(List<Predicate> restrictions) {
		// Converting the list to an array sends both forms through the varargs method.
		return where(restrictions.toArray(new Predicate[0]));
	}

	@Override
	public CriteriaQuery<T> groupBy(Expression<?>... grouping) {
		body.groupBy(grouping);
		return this;
	}

	@Override
	public CriteriaQuery<T> groupBy(List<Expression<?>> grouping) {
		body.groupBy(grouping);
		return this;
	}

	@Override
	public CriteriaQuery<T> having(Expression<Boolean> restriction) {
		body.having = QueryBody.restriction(restriction);
		return this;
	}

	@Override
	public CriteriaQuery<T> having(Predicate... restrictions) {
		body.having = QueryBody.restriction(restrictions);
		return this;
	}

	@Override
	public CriteriaQuery<T> having(List<Predicate> restrictions) {
		return having(restrictions.toArray(new Predicate[0]));
	}

	@Override
	public CriteriaQuery<T> orderBy(Order... orders) {
		return orderBy(Arrays.asList(orders));
	}

	@Override
	public CriteriaQuery<T> orderBy(List<Order> orders) {
		// Copying means later changes to the caller's list, or to the array behind Arrays.asList
		// in the varargs form, do not alter the query.
		orderBy = new ArrayList<>(orders);
		return this;
	}

	@Override
	public CriteriaQuery<T> distinct(boolean distinct) {
		body.distinct = distinct;
		return this;
	}

	@Override
	public List<Order> getOrderList() {
		// Returns the stored list itself, so a caller who modifies it changes this query's
		// ordering.
		return orderBy;
	}

	@Override
	public Set<Root<?>> getRoots() {
		return body.roots;
	}

	@Override
	public Selection<T> getSelection() {
		return body.selection;
	}

	@Override
	public List<Expression<?>> getGroupList() {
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
	public Class<T> getResultType() {
		return resultType;
	}

	@Override
	public <U> Subquery<U> subquery(Class<U> type) {
		// The subquery gets the shared metamodel and this query as its parent; the EntityType form
		// below passes the entity's Java type.
		return new SubqueryImpl(body.metamodel, this, type);
	}

	@Override
	public <U> Subquery<U> subquery(EntityType<U> type) {
		return new SubqueryImpl(body.metamodel, this, type.getJavaType());
	}

	@Override
	public Predicate getRestriction() {
		return body.where;
	}

	/**
	 * The parameter expressions used in the query, found by rendering it.
	 */
	@Override
	public Set<ParameterExpression<?>> getParameters() {
		// A fresh writer is filled just to collect parameters; the LinkedHashSet drops duplicates
		// and keeps the order in which they were first written.
		JpqlWriter w = new JpqlWriter(true, true);
		writeJpql(w);
		return new LinkedHashSet(w.getParameters());
	}
}
