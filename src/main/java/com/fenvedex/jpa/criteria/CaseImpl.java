/*
 * Collects the branches of a CASE or COALESCE expression in two parallel lists and renders them as
 * JPQL when writeJpql is called. The builder calls when, value and otherwise change this object
 * and return it, so branches keep their call order. The first non-null result also fixes the
 * expression's Java type, which starts as Object.
 */
package com.fenvedex.jpa.criteria;

import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.Expression;

import java.util.ArrayList;
import java.util.List;

/**
 * CASE expressions (general and simple) and COALESCE built value by value.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
final class CaseImpl extends ExpressionImpl implements CriteriaBuilder.Case, CriteriaBuilder.SimpleCase, CriteriaBuilder.Coalesce {

	final ExpressionImpl operand;
	final boolean coalesce;
	// The conditions and results lists always grow together, so index i of one pairs with index i
	// of the other. value() adds an entry built from a null condition, and COALESCE rendering
	// reads only results.
	final List<ExpressionImpl> conditions = new ArrayList<>();
	final List<ExpressionImpl> results = new ArrayList<>();
	ExpressionImpl otherwise;

	CaseImpl(Expression operand, boolean coalesce) {
		super(Object.class);
		this.operand = (ExpressionImpl) operand;
		this.coalesce = coalesce;
	}

	private CaseImpl add(Object condition, Object result) {
		conditions.add(of(condition));
		results.add(of(result));
		// Only the first non-null result sets the type: after when(c1, 5) and then when(c2, "x"),
		// the type stays that of 5.
		if (javaType == Object.class && result != null) {
			javaType = of(result).getJavaType();
		}
		return this;
	}

	@Override
	public Expression getExpression() {
		return operand;
	}

	@Override
	public CaseImpl when(Expression condition, Object result) {
		return add(condition, result);
	}

	@Override
	public CaseImpl when(Expression condition, Expression result) {
		return add(condition, result);
	}

	@Override
	public CaseImpl when(Object condition, Object result) {
		return add(condition, result);
	}

	@Override
	public CaseImpl when(Object condition, Expression result) {
		return add(condition, result);
	}

	@Override
	public Expression otherwise(Object result) {
		// A later otherwise call replaces any earlier one.
		otherwise = of(result);
		return this;
	}

	@Override
	public Expression otherwise(Expression result) {
		otherwise = of(result);
		return this;
	}

	@Override
	public CaseImpl value(Object value) {
		return add(null, value);
	}

	@Override
	public CaseImpl value(Expression value) {
		return add(null, value);
	}

	@Override
	public void writeJpql(JpqlWriter w) {
		if (coalesce) {
			// COALESCE ignores the operand, conditions and otherwise, and lists the results in
			// call order, for example COALESCE(a, b, 0).
			w.append("COALESCE(").appendList(results).append(")");
			return;
		}
		w.append("CASE");
		// With an operand this renders the simple form, CASE x WHEN v THEN r ... END; without one,
		// each WHEN holds a full condition.
		if (operand != null) {
			w.append(" ").append(operand);
		}
		for (int i = 0; i < conditions.size(); i++) {
			w.append(" WHEN ").append(conditions.get(i)).append(" THEN ").append(results.get(i));
		}
		if (otherwise != null) {
			w.append(" ELSE ").append(otherwise);
		}
		w.append(" END");
	}
}
