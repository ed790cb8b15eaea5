/*
 * Implements the criteria builder by turning each call into a small expression object. Most
 * operations become a Function or a PredicateImpl holding a JPQL template whose question marks
 * stand, in order, for the operands passed after it, whether expressions or plain values. A
 * derived expression takes its Java type from an expression operand when the result follows the
 * input (sum, max, abs); otherwise the type is fixed, such as Long for counts and Double for
 * averages. The metamodel given to the constructor is passed to new queries and resolves entity
 * names for TREAT. Bulk update and delete and the set operations throw
 * UnsupportedOperationException.
 */
package com.fenvedex.jpa.criteria;

import jakarta.persistence.Tuple;
import jakarta.persistence.criteria.CollectionJoin;
import jakarta.persistence.criteria.CompoundSelection;
import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaDelete;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.CriteriaSelect;
import jakarta.persistence.criteria.CriteriaUpdate;
import jakarta.persistence.criteria.Expression;
import jakarta.persistence.criteria.Join;
import jakarta.persistence.criteria.ListJoin;
import jakarta.persistence.criteria.MapJoin;
import jakarta.persistence.criteria.Nulls;
import jakarta.persistence.criteria.Order;
import jakarta.persistence.criteria.ParameterExpression;
import jakarta.persistence.criteria.Path;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;
import jakarta.persistence.criteria.Selection;
import jakarta.persistence.criteria.SetJoin;
import jakarta.persistence.criteria.Subquery;
import jakarta.persistence.criteria.TemporalField;
import jakarta.persistence.metamodel.Metamodel;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.temporal.Temporal;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Builds criteria queries and their expressions; each expression renders itself as JPQL, which the
 * entity manager compiles like a query string.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public final class CriteriaBuilderImpl implements CriteriaBuilder {

	final Metamodel metamodel;

	public CriteriaBuilderImpl(Metamodel metamodel) {
		this.metamodel = metamodel;
	}

	// The type argument becomes the expression's Java type, and args fill the template's
	// placeholders.
	private static ExpressionImpl fn(Class type, String template, Object... args) {
		return new ExpressionImpl.Function(type, template, args);
	}

	private static Predicate is(String template, Object... args) {
		return new PredicateImpl(template, args);
	}

	// Gives the Java type of an operand after ExpressionImpl.of, so that sum, max, neg and similar
	// methods keep their input's type; a sum over an Integer path is typed Integer.
	private static Class typeOf(Object expression) {
		return ExpressionImpl.of(expression).getJavaType();
	}

	private static Object escape(char c) {
		// A char operand is passed as a one-character String, so escape and trim characters travel
		// in the same form as string operands.
		return String.valueOf(c);
	}

	// Queries and selections

	@Override
	public CriteriaQuery<Object> createQuery() {
		// An untyped query selects Object.
		return new CriteriaQueryImpl<>(metamodel, Object.class);
	}

	@Override
	public <T> CriteriaQuery<T> createQuery(Class<T> resultClass) {
		return new CriteriaQueryImpl<>(metamodel, resultClass);
	}

	@Override
	public CriteriaQuery<Tuple> createTupleQuery() {
		return new CriteriaQueryImpl<>(metamodel, Tuple.class);
	}

	/**
	 * Criteria bulk updates are not run by the entity manager (its createQuery(CriteriaUpdate)
	 * rejects them); JPQL UPDATE statements are.
	 */
	@Override
	public <T> CriteriaUpdate<T> createCriteriaUpdate(Class<T> targetEntity) {
		throw new UnsupportedOperationException("Criteria UPDATE; use a JPQL UPDATE query");
	}

	@Override
	public <T> CriteriaDelete<T> createCriteriaDelete(Class<T> targetEntity) {
		// Bulk deletes, like bulk updates, are left to JPQL DELETE queries.
		throw new UnsupportedOperationException("Criteria DELETE; use a JPQL DELETE query");
	}

	@Override
	public <Y> CompoundSelection<Y> construct(Class<Y> resultClass, Selection<?>... selections) {
		return new CompoundSelectionImpl(resultClass, true, Arrays.asList(selections));
	}

	@Override
	public CompoundSelection<Tuple> tuple(Selection<?>... selections) {
		// The varargs forms of tuple and array delegate to the list forms, so both render
		// identically.
		return tuple(Arrays.asList(selections));
	}

	@Override
	public CompoundSelection<Tuple> tuple(List<Selection<?>> selections) {
		// Tuple and array selections render without NEW and keep item aliases as AS clauses.
		return new CompoundSelectionImpl(Tuple.class, false, selections);
	}

	@Override
	public CompoundSelection<Object[]> array(Selection<?>... selections) {
		return array(Arrays.asList(selections));
	}

	@Override
	public CompoundSelection<Object[]> array(List<Selection<?>> selections) {
		return new CompoundSelectionImpl(Object[].class, false, selections);
	}

	@Override
	public Order asc(Expression<?> x) {
		// Nulls.NONE requests no explicit placement of nulls in the ordering.
		return new OrderImpl(x, true, Nulls.NONE);
	}

	@Override
	public Order desc(Expression<?> x) {
		return new OrderImpl(x, false, Nulls.NONE);
	}

	@Override
	public Order asc(Expression<?> x, Nulls nulls) {
		return new OrderImpl(x, true, nulls);
	}

	@Override
	public Order desc(Expression<?> x, Nulls nulls) {
		return new OrderImpl(x, false, nulls);
	}

	// Aggregates

	@Override
	public <N extends Number> Expression<Double> avg(Expression<N> x) {
		// AVG is typed Double whatever the operand type.
		return fn(Double.class, "AVG(?)", x);
	}

	@Override
	public <N extends Number> Expression<N> sum(Expression<N> x) {
		// SUM keeps the operand's type, so a sum over a Long path is typed Long; sumAsLong and
		// sumAsDouble fix Long and Double instead.
		return fn(typeOf(x), "SUM(?)", x);
	}

	@Override
	public Expression<Long> sumAsLong(Expression<Integer> x) {
		return fn(Long.class, "SUM(?)", x);
	}

	@Override
	public Expression<Double> sumAsDouble(Expression<Float> x) {
		return fn(Double.class, "SUM(?)", x);
	}

	@Override
	public <N extends Number> Expression<N> max(Expression<N> x) {
		return fn(typeOf(x), "MAX(?)", x);
	}

	@Override
	public <N extends Number> Expression<N> min(Expression<N> x) {
		return fn(typeOf(x), "MIN(?)", x);
	}

	@Override
	public <X extends Comparable<? super X>> Expression<X> greatest(Expression<X> x) {
		// greatest and least render as the MAX and MIN aggregates, typed like their operand.
		return fn(typeOf(x), "MAX(?)", x);
	}

	@Override
	public <X extends Comparable<? super X>> Expression<X> least(Expression<X> x) {
		return fn(typeOf(x), "MIN(?)", x);
	}

	@Override
	public Expression<Long> count(Expression<?> x) {
		// Both count forms are typed Long.
		return fn(Long.class, "COUNT(?)", x);
	}

	@Override
	public Expression<Long> countDistinct(Expression<?> x) {
		return fn(Long.class, "COUNT(DISTINCT ?)", x);
	}

	// Subqueries

	@Override
	public Predicate exists(Subquery<?> subquery) {
		return is("EXISTS ?", subquery);
	}

	@Override
	public <Y> Expression<Y> all(Subquery<Y> subquery) {
		// ALL, SOME and ANY take the subquery's Java type, so the result can be compared with a
		// value of that type.
		return fn(subquery.getJavaType(), "ALL ?", subquery);
	}

	@Override
	public <Y> Expression<Y> some(Subquery<Y> subquery) {
		return fn(subquery.getJavaType(), "SOME ?", subquery);
	}

	@Override
	public <Y> Expression<Y> any(Subquery<Y> subquery) {
		return fn(subquery.getJavaType(), "ANY ?", subquery);
	}

	// Boolean operators

	@Override
	public Predicate and(Expression<Boolean> x, Expression<Boolean> y) {
		// The two-operand, varargs and list forms all build one PredicateImpl from a boolean
		// operator and an operand list.
		return new PredicateImpl(Predicate.BooleanOperator.AND, Arrays.asList(x, y));
	}

	@Override
	public Predicate and(Predicate... restrictions) {
		return new PredicateImpl(Predicate.BooleanOperator.AND, Arrays.asList(restrictions));
	}

	@Override
	public Predicate and(List<Predicate> restrictions) {
		return new PredicateImpl(Predicate.BooleanOperator.AND, restrictions);
	}

	@Override
	public Predicate or(Expression<Boolean> x, Expression<Boolean> y) {
		return new PredicateImpl(Predicate.BooleanOperator.OR, Arrays.asList(x, y));
	}

	@Override
	public Predicate or(Predicate... restrictions) {
		return new PredicateImpl(Predicate.BooleanOperator.OR, Arrays.asList(restrictions));
	}

	@Override
	public Predicate or(List<Predicate> restrictions) {
		return new PredicateImpl(Predicate.BooleanOperator.OR, restrictions);
	}

	@Override
	public Predicate not(Expression<Boolean> restriction) {
		// A Predicate negates itself through not(). Any other boolean expression is wrapped as NOT
		// (x), with the parentheses keeping x whole inside the negation.
		return restriction instanceof Predicate ? ((Predicate) restriction).not() : is("NOT (?)", restriction);
	}

	@Override
	public Predicate conjunction() {
		// conjunction and disjunction are and() and or() with no operands, which JPA defines as
		// always true and always false.
		return and();
	}

	@Override
	public Predicate disjunction() {
		return or();
	}

	@Override
	public Predicate isTrue(Expression<Boolean> x) {
		// isTrue and isFalse compare against the TRUE and FALSE literals.
		return is("? = TRUE", x);
	}

	@Override
	public Predicate isFalse(Expression<Boolean> x) {
		return is("? = FALSE", x);
	}

	@Override
	public Predicate isNull(Expression<?> x) {
		return is("? IS NULL", x);
	}

	@Override
	public Predicate isNotNull(Expression<?> x) {
		return is("? IS NOT NULL", x);
	}

	// Comparisons

	@Override
	public Predicate equal(Expression<?> x, Expression<?> y) {
		// Overloads that take a plain value put it in the operand list as an expression would be,
		// so both forms share one template.
		return is("? = ?", x, y);
	}

	@Override
	public Predicate equal(Expression<?> x, Object y) {
		return is("? = ?", x, y);
	}

	@Override
	public Predicate notEqual(Expression<?> x, Expression<?> y) {
		return is("? <> ?", x, y);
	}

	@Override
	public Predicate notEqual(Expression<?> x, Object y) {
		return is("? <> ?", x, y);
	}

	@Override
	public <Y extends Comparable<? super Y>> Predicate greaterThan(Expression<? extends Y> x, Expression<? extends Y> y) {
		return is("? > ?", x, y);
	}

	@Override
	public <Y extends Comparable<? super Y>> Predicate greaterThan(Expression<? extends Y> x, Y y) {
		return is("? > ?", x, y);
	}

	@Override
	public <Y extends Comparable<? super Y>> Predicate greaterThanOrEqualTo(Expression<? extends Y> x, Expression<? extends Y> y) {
		return is("? >= ?", x, y);
	}

	@Override
	public <Y extends Comparable<? super Y>> Predicate greaterThanOrEqualTo(Expression<? extends Y> x, Y y) {
		return is("? >= ?", x, y);
	}

	@Override
	public <Y extends Comparable<? super Y>> Predicate lessThan(Expression<? extends Y> x, Expression<? extends Y> y) {
		return is("? < ?", x, y);
	}

	@Override
	public <Y extends Comparable<? super Y>> Predicate lessThan(Expression<? extends Y> x, Y y) {
		return is("? < ?", x, y);
	}

	@Override
	public <Y extends Comparable<? super Y>> Predicate lessThanOrEqualTo(Expression<? extends Y> x, Expression<? extends Y> y) {
		return is("? <= ?", x, y);
	}

	@Override
	public <Y extends Comparable<? super Y>> Predicate lessThanOrEqualTo(Expression<? extends Y> x, Y y) {
		return is("? <= ?", x, y);
	}

	@Override
	public <Y extends Comparable<? super Y>> Predicate between(Expression<? extends Y> v, Expression<? extends Y> x, Expression<? extends Y> y) {
		// The operands v, x, y fill the template as v BETWEEN x AND y.
		return is("? BETWEEN ? AND ?", v, x, y);
	}

	@Override
	public <Y extends Comparable<? super Y>> Predicate between(Expression<? extends Y> v, Y x, Y y) {
		return is("? BETWEEN ? AND ?", v, x, y);
	}

	@Override
	public Predicate gt(Expression<? extends Number> x, Expression<? extends Number> y) {
		// gt, ge, lt and le are the numeric forms of the comparisons and use the same templates.
		return is("? > ?", x, y);
	}

	@Override
	public Predicate gt(Expression<? extends Number> x, Number y) {
		return is("? > ?", x, y);
	}

	@Override
	public Predicate ge(Expression<? extends Number> x, Expression<? extends Number> y) {
		return is("? >= ?", x, y);
	}

	@Override
	public Predicate ge(Expression<? extends Number> x, Number y) {
		return is("? >= ?", x, y);
	}

	@Override
	public Predicate lt(Expression<? extends Number> x, Expression<? extends Number> y) {
		return is("? < ?", x, y);
	}

	@Override
	public Predicate lt(Expression<? extends Number> x, Number y) {
		return is("? < ?", x, y);
	}

	@Override
	public Predicate le(Expression<? extends Number> x, Expression<? extends Number> y) {
		return is("? <= ?", x, y);
	}

	@Override
	public Predicate le(Expression<? extends Number> x, Number y) {
		return is("? <= ?", x, y);
	}

	// Arithmetic

	@Override
	public Expression<Integer> sign(Expression<? extends Number> x) {
		// SIGN is typed Integer.
		return fn(Integer.class, "SIGN(?)", x);
	}

	@Override
	public <N extends Number> Expression<N> neg(Expression<N> x) {
		// Negation renders as a minus sign directly before the operand and is typed like it.
		return fn(typeOf(x), "-?", x);
	}

	@Override
	public <N extends Number> Expression<N> abs(Expression<N> x) {
		return fn(typeOf(x), "ABS(?)", x);
	}

	@Override
	public <N extends Number> Expression<N> ceiling(Expression<N> x) {
		return fn(typeOf(x), "CEILING(?)", x);
	}

	@Override
	public <N extends Number> Expression<N> floor(Expression<N> x) {
		return fn(typeOf(x), "FLOOR(?)", x);
	}

	@Override
	public <N extends Number> Expression<N> sum(Expression<? extends N> x, Expression<? extends N> y) {
		// Binary arithmetic is parenthesised so that nesting keeps its meaning: prod(sum(a, b), c)
		// renders as ((a + b) * c). The type comes from the left operand when both are
		// expressions.
		return fn(typeOf(x), "(? + ?)", x, y);
	}

	@Override
	public <N extends Number> Expression<N> sum(Expression<? extends N> x, N y) {
		return fn(typeOf(x), "(? + ?)", x, y);
	}

	@Override
	public <N extends Number> Expression<N> sum(N x, Expression<? extends N> y) {
		// With a plain number on the left, the type is taken from the right-hand expression.
		return fn(typeOf(y), "(? + ?)", x, y);
	}

	@Override
	public <N extends Number> Expression<N> prod(Expression<? extends N> x, Expression<? extends N> y) {
		return fn(typeOf(x), "(? * ?)", x, y);
	}

	@Override
	public <N extends Number> Expression<N> prod(Expression<? extends N> x, N y) {
		return fn(typeOf(x), "(? * ?)", x, y);
	}

	@Override
	public <N extends Number> Expression<N> prod(N x, Expression<? extends N> y) {
		return fn(typeOf(y), "(? * ?)", x, y);
	}

	@Override
	public <N extends Number> Expression<N> diff(Expression<? extends N> x, Expression<? extends N> y) {
		return fn(typeOf(x), "(? - ?)", x, y);
	}

	@Override
	public <N extends Number> Expression<N> diff(Expression<? extends N> x, N y) {
		return fn(typeOf(x), "(? - ?)", x, y);
	}

	@Override
	public <N extends Number> Expression<N> diff(N x, Expression<? extends N> y) {
		return fn(typeOf(y), "(? - ?)", x, y);
	}

	@Override
	public Expression<Number> quot(Expression<? extends Number> x, Expression<? extends Number> y) {
		// Quotients are typed Number whatever the operand types.
		return fn(Number.class, "(? / ?)", x, y);
	}

	@Override
	public Expression<Number> quot(Expression<? extends Number> x, Number y) {
		return fn(Number.class, "(? / ?)", x, y);
	}

	@Override
	public Expression<Number> quot(Number x, Expression<? extends Number> y) {
		return fn(Number.class, "(? / ?)", x, y);
	}

	@Override
	public Expression<Integer> mod(Expression<Integer> x, Expression<Integer> y) {
		// MOD is typed Integer, matching its Integer-only signatures.
		return fn(Integer.class, "MOD(?, ?)", x, y);
	}

	@Override
	public Expression<Integer> mod(Expression<Integer> x, Integer y) {
		return fn(Integer.class, "MOD(?, ?)", x, y);
	}

	@Override
	public Expression<Integer> mod(Integer x, Expression<Integer> y) {
		return fn(Integer.class, "MOD(?, ?)", x, y);
	}

	@Override
	public Expression<Double> sqrt(Expression<? extends Number> x) {
		// SQRT, EXP, LN and POWER are all typed Double.
		return fn(Double.class, "SQRT(?)", x);
	}

	@Override
	public Expression<Double> exp(Expression<? extends Number> x) {
		return fn(Double.class, "EXP(?)", x);
	}

	@Override
	public Expression<Double> ln(Expression<? extends Number> x) {
		return fn(Double.class, "LN(?)", x);
	}

	@Override
	public Expression<Double> power(Expression<? extends Number> x, Expression<? extends Number> y) {
		return fn(Double.class, "POWER(?, ?)", x, y);
	}

	@Override
	public Expression<Double> power(Expression<? extends Number> x, Number y) {
		return fn(Double.class, "POWER(?, ?)", x, y);
	}

	@Override
	public <T extends Number> Expression<T> round(Expression<T> x, Integer n) {
		// ROUND keeps the operand's type; n is the second operand, the number of decimal places.
		return fn(typeOf(x), "ROUND(?, ?)", x, n);
	}

	// Conversions

	@Override
	public Expression<Long> toLong(Expression<? extends Number> x) {
		// Each conversion delegates to the operand's own as() with the target class.
		return x.as(Long.class);
	}

	@Override
	public Expression<Integer> toInteger(Expression<? extends Number> x) {
		return x.as(Integer.class);
	}

	@Override
	public Expression<Float> toFloat(Expression<? extends Number> x) {
		return x.as(Float.class);
	}

	@Override
	public Expression<Double> toDouble(Expression<? extends Number> x) {
		return x.as(Double.class);
	}

	@Override
	public Expression<BigDecimal> toBigDecimal(Expression<? extends Number> x) {
		return x.as(BigDecimal.class);
	}

	@Override
	public Expression<BigInteger> toBigInteger(Expression<? extends Number> x) {
		return x.as(BigInteger.class);
	}

	@Override
	public Expression<String> toString(Expression<Character> x) {
		return x.as(String.class);
	}

	// Literals and parameters

	@Override
	public <T> Expression<T> literal(T value) {
		// Null literals are refused here; nullLiteral gives a typed NULL instead.
		if (value == null) {
			throw new IllegalArgumentException("A literal cannot be null; use nullLiteral");
		}
		return new ExpressionImpl.Literal(value);
	}

	@Override
	public <T> Expression<T> nullLiteral(Class<T> resultClass) {
		// A template with no operands, rendered as NULL and typed as resultClass.
		return fn(resultClass, "NULL");
	}

	@Override
	public <T> ParameterExpression<T> parameter(Class<T> paramClass) {
		// An unnamed parameter is created with a null name.
		return new ParameterImpl(paramClass, null);
	}

	@Override
	public <T> ParameterExpression<T> parameter(Class<T> paramClass, String name) {
		return new ParameterImpl(paramClass, name);
	}

	// Collections

	@Override
	public <C extends Collection<?>> Predicate isEmpty(Expression<C> collection) {
		return is("? IS EMPTY", collection);
	}

	@Override
	public <C extends Collection<?>> Predicate isNotEmpty(Expression<C> collection) {
		return is("? IS NOT EMPTY", collection);
	}

	@Override
	public <C extends Collection<?>> Expression<Integer> size(Expression<C> collection) {
		return fn(Integer.class, "SIZE(?)", collection);
	}

	@Override
	public <C extends Collection<?>> Expression<Integer> size(C collection) {
		// The size of an in-memory collection is computed at once and becomes a literal, so a list
		// of three elements gives 3.
		return new ExpressionImpl.Literal(collection.size());
	}

	@Override
	public <E, C extends Collection<E>> Predicate isMember(Expression<E> elem, Expression<C> collection) {
		// The element comes first and the collection second, giving x MEMBER OF c.
		return is("? MEMBER OF ?", elem, collection);
	}

	@Override
	public <E, C extends Collection<E>> Predicate isMember(E elem, Expression<C> collection) {
		return is("? MEMBER OF ?", elem, collection);
	}

	@Override
	public <E, C extends Collection<E>> Predicate isNotMember(Expression<E> elem, Expression<C> collection) {
		return is("? NOT MEMBER OF ?", elem, collection);
	}

	@Override
	public <E, C extends Collection<E>> Predicate isNotMember(E elem, Expression<C> collection) {
		return is("? NOT MEMBER OF ?", elem, collection);
	}

	@Override
	public <V, M extends Map<?, V>> Expression<Collection<V>> values(M map) {
		// values and keys wrap the map's in-memory value or key collection as a single literal.
		return new ExpressionImpl.Literal(map.values());
	}

	@Override
	public <K, M extends Map<K, ?>> Expression<Set<K>> keys(M map) {
		return new ExpressionImpl.Literal(map.keySet());
	}

	// Strings

	@Override
	public Predicate like(Expression<String> x, Expression<String> pattern) {
		return is("? LIKE ?", x, pattern);
	}

	@Override
	public Predicate like(Expression<String> x, String pattern) {
		return is("? LIKE ?", x, pattern);
	}

	@Override
	public Predicate like(Expression<String> x, Expression<String> pattern, Expression<Character> escapeChar) {
		return is("? LIKE ? ESCAPE ?", x, pattern, escapeChar);
	}

	@Override
	public Predicate like(Expression<String> x, Expression<String> pattern, char escapeChar) {
		// The char escape forms go through escape, so they carry the same one-character string as
		// other string operands.
		return is("? LIKE ? ESCAPE ?", x, pattern, escape(escapeChar));
	}

	@Override
	public Predicate like(Expression<String> x, String pattern, Expression<Character> escapeChar) {
		return is("? LIKE ? ESCAPE ?", x, pattern, escapeChar);
	}

	@Override
	public Predicate like(Expression<String> x, String pattern, char escapeChar) {
		return is("? LIKE ? ESCAPE ?", x, pattern, escape(escapeChar));
	}

	@Override
	public Predicate notLike(Expression<String> x, Expression<String> pattern) {
		return is("? NOT LIKE ?", x, pattern);
	}

	@Override
	public Predicate notLike(Expression<String> x, String pattern) {
		return is("? NOT LIKE ?", x, pattern);
	}

	@Override
	public Predicate notLike(Expression<String> x, Expression<String> pattern, Expression<Character> escapeChar) {
		return is("? NOT LIKE ? ESCAPE ?", x, pattern, escapeChar);
	}

	@Override
	public Predicate notLike(Expression<String> x, Expression<String> pattern, char escapeChar) {
		return is("? NOT LIKE ? ESCAPE ?", x, pattern, escape(escapeChar));
	}

	@Override
	public Predicate notLike(Expression<String> x, String pattern, Expression<Character> escapeChar) {
		return is("? NOT LIKE ? ESCAPE ?", x, pattern, escapeChar);
	}

	@Override
	public Predicate notLike(Expression<String> x, String pattern, char escapeChar) {
		return is("? NOT LIKE ? ESCAPE ?", x, pattern, escape(escapeChar));
	}

	@Override
	public Expression<String> concat(List<Expression<String>> expressions) {
		// Adds one placeholder per expression, so three expressions give CONCAT(?, ?, ?) and an
		// empty list gives CONCAT().
		StringBuilder template = new StringBuilder("CONCAT(");
		for (int i = 0; i < expressions.size(); i++) {
			template.append(i > 0 ? ", ?" : "?");
		}
		// toArray supplies the operands in list order to match the placeholders.
		return fn(String.class, template.append(")").toString(), expressions.toArray());
	}

	@Override
	public Expression<String> concat(Expression<String> x, Expression<String> y) {
		return fn(String.class, "CONCAT(?, ?)", x, y);
	}

	@Override
	public Expression<String> concat(Expression<String> x, String y) {
		return fn(String.class, "CONCAT(?, ?)", x, y);
	}

	@Override
	public Expression<String> concat(String x, Expression<String> y) {
		return fn(String.class, "CONCAT(?, ?)", x, y);
	}

	@Override
	public Expression<String> substring(Expression<String> x, Expression<Integer> from) {
		return fn(String.class, "SUBSTRING(?, ?)", x, from);
	}

	@Override
	public Expression<String> substring(Expression<String> x, int from) {
		// The int position is boxed and passed as an operand like an expression.
		return fn(String.class, "SUBSTRING(?, ?)", x, from);
	}

	@Override
	public Expression<String> substring(Expression<String> x, Expression<Integer> from, Expression<Integer> len) {
		return fn(String.class, "SUBSTRING(?, ?, ?)", x, from, len);
	}

	@Override
	public Expression<String> substring(Expression<String> x, int from, int len) {
		return fn(String.class, "SUBSTRING(?, ?, ?)", x, from, len);
	}

	@Override
	public Expression<String> trim(Expression<String> x) {
		return fn(String.class, "TRIM(?)", x);
	}

	@Override
	public Expression<String> trim(Trimspec ts, Expression<String> x) {
		// The Trimspec name is placed in the template text itself, so LEADING gives TRIM(LEADING
		// FROM ?).
		return fn(String.class, "TRIM(" + ts.name() + " FROM ?)", x);
	}

	@Override
	public Expression<String> trim(Expression<Character> t, Expression<String> x) {
		return fn(String.class, "TRIM(? FROM ?)", t, x);
	}

	@Override
	public Expression<String> trim(Trimspec ts, Expression<Character> t, Expression<String> x) {
		// With both a spec and a character, the template is TRIM(BOTH ? FROM ?), with the
		// character first and the string second.
		return fn(String.class, "TRIM(" + ts.name() + " ? FROM ?)", t, x);
	}

	@Override
	public Expression<String> trim(char t, Expression<String> x) {
		return fn(String.class, "TRIM(? FROM ?)", escape(t), x);
	}

	@Override
	public Expression<String> trim(Trimspec ts, char t, Expression<String> x) {
		return fn(String.class, "TRIM(" + ts.name() + " ? FROM ?)", escape(t), x);
	}

	@Override
	public Expression<String> lower(Expression<String> x) {
		return fn(String.class, "LOWER(?)", x);
	}

	@Override
	public Expression<String> upper(Expression<String> x) {
		return fn(String.class, "UPPER(?)", x);
	}

	@Override
	public Expression<Integer> length(Expression<String> x) {
		return fn(Integer.class, "LENGTH(?)", x);
	}

	@Override
	public Expression<String> left(Expression<String> x, int len) {
		return fn(String.class, "LEFT(?, ?)", x, len);
	}

	@Override
	public Expression<String> right(Expression<String> x, int len) {
		return fn(String.class, "RIGHT(?, ?)", x, len);
	}

	@Override
	public Expression<String> left(Expression<String> x, Expression<Integer> len) {
		return fn(String.class, "LEFT(?, ?)", x, len);
	}

	@Override
	public Expression<String> right(Expression<String> x, Expression<Integer> len) {
		return fn(String.class, "RIGHT(?, ?)", x, len);
	}

	@Override
	public Expression<String> replace(Expression<String> x, Expression<String> substring, Expression<String> replacement) {
		return fn(String.class, "REPLACE(?, ?, ?)", x, substring, replacement);
	}

	@Override
	public Expression<String> replace(Expression<String> x, String substring, Expression<String> replacement) {
		return fn(String.class, "REPLACE(?, ?, ?)", x, substring, replacement);
	}

	@Override
	public Expression<String> replace(Expression<String> x, Expression<String> substring, String replacement) {
		return fn(String.class, "REPLACE(?, ?, ?)", x, substring, replacement);
	}

	@Override
	public Expression<String> replace(Expression<String> x, String substring, String replacement) {
		return fn(String.class, "REPLACE(?, ?, ?)", x, substring, replacement);
	}

	@Override
	public Expression<Integer> locate(Expression<String> x, Expression<String> pattern) {
		// The operands are reordered because JPQL LOCATE takes the pattern first and the searched
		// string second, so locate(name, p) fills LOCATE(p, name).
		return fn(Integer.class, "LOCATE(?, ?)", pattern, x);
	}

	@Override
	public Expression<Integer> locate(Expression<String> x, String pattern) {
		return fn(Integer.class, "LOCATE(?, ?)", pattern, x);
	}

	@Override
	public Expression<Integer> locate(Expression<String> x, Expression<String> pattern, Expression<Integer> from) {
		// The start position follows as a third operand.
		return fn(Integer.class, "LOCATE(?, ?, ?)", pattern, x, from);
	}

	@Override
	public Expression<Integer> locate(Expression<String> x, String pattern, int from) {
		return fn(Integer.class, "LOCATE(?, ?, ?)", pattern, x, from);
	}

	// Dates and times

	@Override
	public Expression<Date> currentDate() {
		// CURRENT_DATE, CURRENT_TIMESTAMP and CURRENT_TIME have no operands and are typed with the
		// java.sql classes.
		return fn(Date.class, "CURRENT_DATE");
	}

	@Override
	public Expression<Timestamp> currentTimestamp() {
		return fn(Timestamp.class, "CURRENT_TIMESTAMP");
	}

	@Override
	public Expression<Time> currentTime() {
		return fn(Time.class, "CURRENT_TIME");
	}

	@Override
	public Expression<LocalDate> localDate() {
		// LOCAL DATE, LOCAL DATETIME and LOCAL TIME have no operands and are typed with the
		// java.time classes.
		return fn(LocalDate.class, "LOCAL DATE");
	}

	@Override
	public Expression<LocalDateTime> localDateTime() {
		return fn(LocalDateTime.class, "LOCAL DATETIME");
	}

	@Override
	public Expression<LocalTime> localTime() {
		return fn(LocalTime.class, "LOCAL TIME");
	}

	@Override
	public <N, T extends Temporal> Expression<N> extract(TemporalField<N, T> field, Expression<T> temporal) {
		// The field's toString is spliced into the template, and the result is typed Number.
		return fn(Number.class, "EXTRACT(" + field + " FROM ?)", temporal);
	}

	// IN, CASE, COALESCE, NULLIF, functions

	@Override
	public <T> In<T> in(Expression<? extends T> expression) {
		// The raw cast adapts InImpl to the generic In interface.
		return (In) new InImpl(expression);
	}

	@Override
	public <Y> Expression<Y> coalesce(Expression<? extends Y> x, Expression<? extends Y> y) {
		// Two-argument COALESCE and NULLIF take their type from the first operand.
		return fn(typeOf(x), "COALESCE(?, ?)", x, y);
	}

	@Override
	public <Y> Expression<Y> coalesce(Expression<? extends Y> x, Y y) {
		return fn(typeOf(x), "COALESCE(?, ?)", x, y);
	}

	@Override
	public <Y> Expression<Y> nullif(Expression<Y> x, Expression<?> y) {
		return fn(typeOf(x), "NULLIF(?, ?)", x, y);
	}

	@Override
	public <Y> Expression<Y> nullif(Expression<Y> x, Y y) {
		return fn(typeOf(x), "NULLIF(?, ?)", x, y);
	}

	@Override
	public <T> Coalesce<T> coalesce() {
		// coalesce(), selectCase(x) and selectCase() all return a CaseImpl, told apart by the
		// coalesce flag and by whether an operand is given.
		return new CaseImpl(null, true);
	}

	@Override
	public <C, R> SimpleCase<C, R> selectCase(Expression<? extends C> expression) {
		return new CaseImpl(expression, false);
	}

	@Override
	public <R> Case<R> selectCase() {
		return new CaseImpl(null, false);
	}

	@Override
	public <T> Expression<T> function(String name, Class<T> type, Expression<?>... args) {
		// The name is used as given, followed by one placeholder per argument, so
		// function("UPPER", String.class, a) fills UPPER(?) with a.
		StringBuilder template = new StringBuilder(name).append('(');
		for (int i = 0; i < args.length; i++) {
			template.append(i > 0 ? ", ?" : "?");
		}
		// The cast to Object[] passes the expressions as the varargs array itself rather than as a
		// single element.
		return fn(type, template.append(')').toString(), (Object[]) args);
	}

	// Downcasts

	private JoinImpl treatJoin(Object join, Class type) {
		// Builds a second join with the same source, attribute, join type and fetch flag, and
		// marks it with the target class. It then adds that join to the source's join list, so the
		// treated join is part of the query alongside the original.
		JoinImpl source = (JoinImpl) join;
		JoinImpl treated = new JoinImpl(source.source, source.attribute, source.joinType, source.fetch, null);
		treated.treatAs = type;
		source.source.joins.add(treated);
		return treated;
	}

	@Override
	public <X, T, V extends T> Join<X, V> treat(Join<X, T> join, Class<V> type) {
		return treatJoin(join, type);
	}

	@Override
	public <X, T, E extends T> CollectionJoin<X, E> treat(CollectionJoin<X, T> join, Class<E> type) {
		return treatJoin(join, type);
	}

	@Override
	public <X, T, E extends T> SetJoin<X, E> treat(SetJoin<X, T> join, Class<E> type) {
		return treatJoin(join, type);
	}

	@Override
	public <X, T, E extends T> ListJoin<X, E> treat(ListJoin<X, T> join, Class<E> type) {
		return treatJoin(join, type);
	}

	@Override
	public <X, K, T, V extends T> MapJoin<X, K, V> treat(MapJoin<X, K, T> join, Class<V> type) {
		return treatJoin(join, type);
	}

	@Override
	public <X, T extends X> Path<T> treat(Path<X> path, Class<T> type) {
		// The type must be an entity, since metamodel.entity throws IllegalArgumentException
		// otherwise. Its entity name is kept for rendering.
		return new TreatPath((PathImpl) path, type, metamodel.entity(type).getName());
	}

	@Override
	public <X, T extends X> Root<T> treat(Root<X> root, Class<T> type) {
		RootImpl source = (RootImpl) root;
		// The treated root is an anonymous RootImpl over the subclass entity that renders
		// TREAT(original AS Name) in place of a plain root.
		return new RootImpl(metamodel, metamodel.entity(type)) {
			@Override
			public void writeJpql(JpqlWriter w) {
				w.append("TREAT(").append(source).append(" AS " + model.getName() + ")");
			}
		};
	}

	/**
	 * "TREAT(path AS Entity)", from which members of the subclass can be navigated.
	 */
	static final class TreatPath extends PathImpl {

		/**
		 * The entity name, fixed at creation, is written after AS.
		 */
		final String entityName;

		TreatPath(PathImpl path, Class type, String entityName) {
			// The wrapped path is passed as the parent, which writeJpql renders inside TREAT.
			super(path.metamodel, path, null, type);
			this.entityName = entityName;
		}

		@Override
		public void writeJpql(JpqlWriter w) {
			w.append("TREAT(").append(parent).append(" AS " + entityName + ")");
		}
	}

	// Set operations: JPQL queries here are single SELECT statements.

	@Override
	public <T> CriteriaSelect<T> union(CriteriaSelect<? extends T> left, CriteriaSelect<? extends T> right) {
		// Every set operation throws UnsupportedOperationException naming that operation.
		throw new UnsupportedOperationException("UNION");
	}

	@Override
	public <T> CriteriaSelect<T> unionAll(CriteriaSelect<? extends T> left, CriteriaSelect<? extends T> right) {
		throw new UnsupportedOperationException("UNION ALL");
	}

	@Override
	public <T> CriteriaSelect<T> intersect(CriteriaSelect<? super T> left, CriteriaSelect<? super T> right) {
		throw new UnsupportedOperationException("INTERSECT");
	}

	@Override
	public <T> CriteriaSelect<T> intersectAll(CriteriaSelect<? super T> left, CriteriaSelect<? super T> right) {
		throw new UnsupportedOperationException("INTERSECT ALL");
	}

	@Override
	public <T> CriteriaSelect<T> except(CriteriaSelect<T> left, CriteriaSelect<?> right) {
		throw new UnsupportedOperationException("EXCEPT");
	}

	@Override
	public <T> CriteriaSelect<T> exceptAll(CriteriaSelect<T> left, CriteriaSelect<?> right) {
		throw new UnsupportedOperationException("EXCEPT ALL");
	}
}
