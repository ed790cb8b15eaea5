/*
 * Holds one ORDER BY item and writes it as "expr ASC|DESC [NULLS FIRST|LAST]"; reverse returns a
 * new item with the direction flipped and the nulls placement kept.
 */
package com.fenvedex.jpa.criteria;

import jakarta.persistence.criteria.Expression;
import jakarta.persistence.criteria.Nulls;
import jakarta.persistence.criteria.Order;

/**
 * An ORDER BY item: an expression, its direction and where nulls go.
 */
final class OrderImpl implements Order, Renderable {

	final Expression<?> expression;
	final boolean ascending;
	final Nulls nulls;

	OrderImpl(Expression<?> expression, boolean ascending, Nulls nulls) {
		this.expression = expression;
		this.ascending = ascending;
		this.nulls = nulls;
	}

	@Override
	public Order reverse() {
		return new OrderImpl(expression, !ascending, nulls);
	}

	@Override
	public boolean isAscending() {
		return ascending;
	}

	@Override
	public Nulls getNullPrecedence() {
		return nulls;
	}

	@Override
	public Expression<?> getExpression() {
		return expression;
	}

	@Override
	public void writeJpql(JpqlWriter w) {
		w.append(expression).append(ascending ? " ASC" : " DESC");
		// Any other Nulls value, or null, writes no NULLS clause.
		if (nulls == Nulls.FIRST || nulls == Nulls.LAST) {
			w.append(" NULLS " + nulls.name());
		}
	}
}
