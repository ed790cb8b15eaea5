/*
 * Predicates take two forms, told apart by template. One is a junction of Boolean expressions,
 * written in parentheses and joined by AND or OR. The other is a template written through
 * writeTemplate with its args. junction collapses trivial cases, so where() and on() get null for
 * no restrictions or the lone predicate itself. not() wraps this predicate in a new NOT template
 * and leaves the original unchanged.
 */
package com.fenvedex.jpa.criteria;

import jakarta.persistence.criteria.Expression;
import jakarta.persistence.criteria.Predicate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A criteria predicate: either a conjunction or disjunction of expressions, or a condition written
 * by a JPQL template; negated by not().
 */
@SuppressWarnings({"rawtypes", "unchecked"})
class PredicateImpl extends ExpressionImpl<Boolean> implements Predicate {

	final BooleanOperator operator;
	final List<Expression<Boolean>> expressions;
	final String template;
	final List<ExpressionImpl> args = new ArrayList<>();
	boolean negated;

	PredicateImpl(BooleanOperator operator, List<? extends Expression<Boolean>> expressions) {
		super(Boolean.class);
		this.operator = operator;
		this.expressions = new ArrayList<>(expressions);
		this.template = null;
	}

	PredicateImpl(String template, Object... args) {
		super(Boolean.class);
		// Template predicates report AND and an empty expression list through getOperator and
		// getExpressions.
		this.operator = BooleanOperator.AND;
		this.expressions = new ArrayList<>();
		this.template = template;
		for (Object arg : args) {
			this.args.add(of(arg));
		}
	}

	/**
	 * The conjunction (or disjunction) of some restrictions; null for none.
	 */
	static PredicateImpl junction(BooleanOperator operator, Expression<Boolean>... restrictions) {
		// A lone PredicateImpl is returned itself; a lone Expression of another class is wrapped
		// in a one-element junction, written as "(expr)".
		return restrictions.length == 0 ? null : restrictions.length == 1 && restrictions[0] instanceof PredicateImpl
				? (PredicateImpl) restrictions[0] : new PredicateImpl(operator, Arrays.asList(restrictions));
	}

	@Override
	public BooleanOperator getOperator() {
		return operator;
	}

	@Override
	public boolean isNegated() {
		return negated;
	}

	@Override
	public List<Expression<Boolean>> getExpressions() {
		return expressions;
	}

	@Override
	public Predicate not() {
		PredicateImpl not = new PredicateImpl("NOT (?)", this);
		// The flag flips relative to this predicate, so not().not() reports not negated while
		// writing NOT (NOT (...)).
		not.negated = !negated;
		return not;
	}

	@Override
	public void writeJpql(JpqlWriter w) {
		if (template != null) {
			writeTemplate(w, template, args);
		} else if (expressions.isEmpty()) {
			// An empty AND is true and an empty OR is false, written as comparisons that hold or
			// fail on every row.
			w.append(operator == BooleanOperator.AND ? "1 = 1" : "1 = 0");
		} else {
			w.append("(");
			for (int i = 0; i < expressions.size(); i++) {
				if (i > 0) {
					w.append(operator == BooleanOperator.AND ? " AND " : " OR ");
				}
				w.append(expressions.get(i));
			}
			w.append(")");
		}
	}
}
