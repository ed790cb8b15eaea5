/*
 * Base for criteria expressions that render themselves to JPQL through templates. Comparisons and
 * null tests build a PredicateImpl from a template whose "?" marks are filled by this expression
 * and the argument. The in methods collect values into an InImpl, and as and cast wrap this
 * expression in a Function. of turns plain values into Literals, so functions hold only
 * expressions. writeTemplate substitutes each "?" in a template with the next argument.
 */
package com.fenvedex.jpa.criteria;

import jakarta.persistence.criteria.Expression;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Selection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * The base of criteria expressions: a Java type, an optional alias, and the JPQL it renders.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
abstract class ExpressionImpl<T> implements Expression<T>, Renderable {

	Class javaType;
	String alias;

	ExpressionImpl(Class javaType) {
		this.javaType = javaType;
	}

	/**
	 * An expression for a value that may be a plain object (a literal) or an expression.
	 */
	static ExpressionImpl of(Object value) {
		// Existing expressions pass through unchanged; any other value, including null, becomes a
		// Literal.
		return value instanceof ExpressionImpl ? (ExpressionImpl) value : new Literal(value);
	}

	@Override
	public Class getJavaType() {
		return javaType;
	}

	@Override
	public Selection<T> alias(String name) {
		this.alias = name;
		// The alias is set on this expression itself, which then serves as the selection.
		return this;
	}

	@Override
	public String getAlias() {
		return alias;
	}

	@Override
	public boolean isCompoundSelection() {
		return false;
	}

	@Override
	public List<Selection<?>> getCompoundSelectionItems() {
		throw new IllegalStateException("Not a compound selection");
	}

	@Override
	public Predicate isNull() {
		return new PredicateImpl("? IS NULL", this);
	}

	@Override
	public Predicate isNotNull() {
		return new PredicateImpl("? IS NOT NULL", this);
	}

	@Override
	public Predicate equalTo(Expression<?> value) {
		return new PredicateImpl("? = ?", this, value);
	}

	@Override
	public Predicate equalTo(Object value) {
		return new PredicateImpl("? = ?", this, value);
	}

	@Override
	public Predicate notEqualTo(Expression<?> value) {
		return new PredicateImpl("? <> ?", this, value);
	}

	@Override
	public Predicate notEqualTo(Object value) {
		return new PredicateImpl("? <> ?", this, value);
	}

	@Override
	public Predicate in(Object... values) {
		InImpl in = new InImpl(this);
		for (Object value : values) {
			in.value(value);
		}
		return in;
	}

	@Override
	public Predicate in(Expression<?>... values) {
		// The cast to Object[] selects the in(Object...) overload; without it this call would
		// resolve to itself.
		return in((Object[]) values);
	}

	@Override
	public Predicate in(Collection<?> values) {
		return in(values.toArray());
	}

	@Override
	public Predicate in(Expression<Collection<?>> values) {
		// The whole collection expression fills the single "?" after IN.
		return new PredicateImpl("? IN ?", this, values);
	}

	@Override
	public <X> Expression<X> as(Class<X> type) {
		// The template "?" writes this expression unchanged; only the reported Java type differs.
		Function function = new Function(type, "?", this);
		return function;
	}

	@Override
	public <X> Expression<X> cast(Class<X> type) {
		// Uses the simple class name, so cast(String.class) on x writes "CAST(x AS String)".
		return new Function(type, "CAST(? AS " + type.getSimpleName() + ")", this);
	}

	/**
	 * A literal value, written inline or as a parameter by the writer.
	 */
	static final class Literal extends ExpressionImpl {

		final Object value;

		Literal(Object value) {
			// A null value has no class, so the literal reports Object.
			super(value != null ? value.getClass() : Object.class);
			this.value = value;
		}

		@Override
		public void writeJpql(JpqlWriter w) {
			w.writeLiteral(value);
		}
	}

	/**
	 * An expression made of a JPQL template whose "?" marks take the arguments in order.
	 */
	static class Function extends ExpressionImpl {

		final String template;
		final List<ExpressionImpl> args = new ArrayList<>();

		Function(Class javaType, String template, Object... args) {
			super(javaType);
			this.template = template;
			for (Object arg : args) {
				this.args.add(of(arg));
			}
		}

		@Override
		public void writeJpql(JpqlWriter w) {
			writeTemplate(w, template, args);
		}
	}

	static void writeTemplate(JpqlWriter w, String template, List<ExpressionImpl> args) {
		int next = 0;
		for (int i = 0; i < template.length(); i++) {
			char c = template.charAt(i);
			if (c == '?') {
				// Each "?" consumes the next argument in order. For "? = ?" with a and 5, it
				// writes a, then " = ", then the literal 5. A template with more marks than
				// arguments makes args.get throw, and any extra arguments are never written.
				w.append(args.get(next++));
			} else {
				w.append(String.valueOf(c));
			}
		}
	}

	// Returns a shared immutable empty list.
	static List<ExpressionImpl> none() {
		return Collections.emptyList();
	}
}
