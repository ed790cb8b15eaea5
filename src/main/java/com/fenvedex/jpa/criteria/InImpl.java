/*
 * Builds an IN predicate by appending each added value to the inherited args after the tested
 * expression, and writes it as "x IN (a, b)".
 */
package com.fenvedex.jpa.criteria;

import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.Expression;

/**
 * An IN predicate whose values are added one by one: "x IN (a, b, ...)".
 */
@SuppressWarnings({"rawtypes", "unchecked"})
final class InImpl extends PredicateImpl implements CriteriaBuilder.In<Object> {

	final ExpressionImpl expression;

	InImpl(Expression expression) {
		super("? IN (?)", expression);
		this.expression = (ExpressionImpl) expression;
	}

	@Override
	public Expression<Object> getExpression() {
		return expression;
	}

	@Override
	public InImpl value(Object value) {
		args.add(of(value));
		return this;
	}

	@Override
	public InImpl value(Expression value) {
		args.add(of(value));
		return this;
	}

	@Override
	public void writeJpql(JpqlWriter w) {
		// args[0] is the tested expression from the constructor, so the value list starts at index
		// 1; with no values added this writes "x IN ()".
		w.append(expression).append(" IN (").appendList(args.subList(1, args.size())).append(")");
	}
}
