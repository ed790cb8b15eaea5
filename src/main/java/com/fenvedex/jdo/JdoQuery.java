/*
 * Holds a JPA query's parameter values, hints, paging, lock and cache modes, and runs it through
 * the inherited executor. The parameters the text declares are found lazily by scanning the text
 * once (declared), and every setParameter and getParameter checks its key against that set through
 * require before touching the values map. run turns the bound values into an argument map and
 * calls executor.fetch while holding the entity manager's lock; getResultList feeds
 * getSingleResult, getSingleResultOrNull and executeUpdate. Runtime errors are handed to
 * em.onDbError, which supplies the exception that is thrown.
 */
package com.fenvedex.jdo;

import com.fenvedex.core.AbstractQuery;
import com.fenvedex.core.EntityType;
import com.fenvedex.core.ObjectMember;
import com.fenvedex.core.LockModes;
import com.fenvedex.core.ObjectHashMap;
import com.fenvedex.jpa.EMImpl;
import com.fenvedex.jpa.criteria.ParameterImpl;

import jakarta.persistence.CacheRetrieveMode;
import jakarta.persistence.CacheStoreMode;
import jakarta.persistence.FlushModeType;
import jakarta.persistence.LockModeType;
import jakarta.persistence.NoResultException;
import jakarta.persistence.NonUniqueResultException;
import jakarta.persistence.Parameter;
import jakarta.persistence.TemporalType;
import jakarta.persistence.Tuple;
import jakarta.persistence.TupleElement;
import jakarta.persistence.TypedQuery;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A JPA query of an entity manager: its text, parameters, paging, lock mode and hints; runs
 * through the session's query executor.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class JdoQuery<X> extends AbstractQuery implements TypedQuery<X> {

	// The list result form of QueryExecutor.fetch.
	private static final int LIST = 3;

	// The entity manager: its monitor serializes run, it converts failures in onDbError, and its
	// flush mode is the default for getFlushMode.
	final EMImpl em;
	// Bound values keyed by name (String) or position (Integer), in binding order; a null value
	// still counts as bound.
	final Map<Object, Object> values = new LinkedHashMap<>();
	final Map<String, Object> hints = new HashMap<>();
	FlushModeType flushMode;
	CacheRetrieveMode cacheRetrieveMode;
	CacheStoreMode cacheStoreMode;
	// Built on the first call to declared() and never cleared here.
	private Map<Object, Parameter<?>> declared;

	public JdoQuery(String text, EMImpl em, Class resultClass) {
		super(text, em, resultClass);
		this.em = em;
		// A JPA query is a SELECT, UPDATE or DELETE statement as its text says (kind 0).
		def.kind = 0;
	}

	// The hints are applied first and then recorded; each key is stored as String.valueOf(key).
	public void setHints(ObjectHashMap map) {
		applyHints(map);
		ObjectHashMap.PropertyEntry[] entries = new ObjectHashMap.PropertyEntry[map.getSize()];
		map.copyEntries(entries);
		for (ObjectHashMap.PropertyEntry entry : entries) {
			hints.put(String.valueOf(entry.key), entry.value);
		}
	}

	/**
	 * Binds a literal of a criteria query, written in its JPQL text as a parameter.
	 */
	public void setLiteralParameter(String name, Object value) {
		// Bypasses require, so the name need not be among the declared parameters.
		values.put(name, value);
	}

	/**
	 * The parameters of the query text (":name" and "?position"), in order of first use; string
	 * literals are skipped.
	 */
	private Map<Object, Parameter<?>> declared() {
		if (declared == null) {
			declared = new LinkedHashMap<>();
			String text = def.queryText;
			for (int i = 0; i < text.length(); i++) {
				char c = text.charAt(i);
				// A quote skips to the next quote, so markers inside literals are ignored; in
				// 'it''s' the doubled quote closes and reopens a literal, with the same effect. An
				// unterminated literal ends the scan.
				if (c == '\'') {
					i = text.indexOf('\'', i + 1);
					if (i < 0) {
						break;
					}
				} else if ((c == ':' || c == '?') && i + 1 < text.length()) {
					int end = i + 1;
					while (end < text.length() && (c == ':' ? Character.isJavaIdentifierPart(text.charAt(end))
							: Character.isDigit(text.charAt(end)))) {
						end++;
					}
					if (end > i + 1) {
						String id = text.substring(i + 1, end);
						// ":name" gives the key "name"; "?2" gives the Integer 2, matching how
						// bind keys positions.
						Object key = c == ':' ? id : (Object) Integer.valueOf(id);
						if (!(key instanceof String && ((String) key).startsWith("$$cmlp"))) {
							// putIfAbsent keeps the order of first use and one entry per repeated
							// parameter.
							declared.putIfAbsent(key, new QueryParameter(key));
						}
						// Set to end - 1 so the loop's i++ resumes at the first character after
						// the identifier.
						i = end - 1;
					}
				}
			}
			// JDOQL implicit parameters are declared by name in a PARAMETERS clause.
			java.util.regex.Matcher m = java.util.regex.Pattern.compile(
					"(?i)\\bPARAMETERS\\s+(.*?)(?=\\b(?:VARIABLES|IMPORT|IMPORTS|GROUP|ORDER|RANGE)\\b|$)").matcher(text);
			// The clause runs to the next listed keyword or the end of the text; the last word of
			// each comma-separated part is the name, so "PARAMETERS String name, int age" declares
			// "name" and "age".
			if (m.find()) {
				for (String declaration : m.group(1).split(",")) {
					String[] words = declaration.trim().split("\\s+");
					declared.putIfAbsent(words[words.length - 1], new QueryParameter(words[words.length - 1]));
				}
			}
		}
		return declared;
	}

	// A ParameterImpl is keyed by its JPQL name; any other parameter by name, else position. A
	// parameter with neither yields null, which require rejects.
	private Object keyOf(Parameter<?> parameter) {
		if (parameter instanceof ParameterImpl) {
			return ((ParameterImpl) parameter).getJpqlName();
		}
		return parameter.getName() != null ? parameter.getName() : parameter.getPosition();
	}

	private Parameter<?> require(Object key) {
		Parameter<?> parameter = declared().get(key);
		if (parameter == null) {
			throw new IllegalArgumentException("Parameter " + key + " is not in the query");
		}
		return parameter;
	}

	// Throws IllegalArgumentException for a key the text does not declare; otherwise stores the
	// value and returns this for chaining.
	private JdoQuery<X> bind(Object key, Object value) {
		require(key);
		values.put(key, value);
		return this;
	}

	/**
	 * Runs the query: the values are passed by name (positions as integers).
	 */
	private Object run(Boolean unique, int type) {
		// Integer positions are passed as strings, so position 1 arrives as "1"; when nothing is
		// bound, null is passed instead of an empty map.
		ObjectHashMap args = new ObjectHashMap(values.size() * 2 + 1, 0.75f);
		for (Map.Entry<Object, Object> entry : values.entrySet()) {
			args.put(entry.getKey() instanceof Integer ? String.valueOf(entry.getKey()) : entry.getKey(), entry.getValue());
		}
		// Queries of one entity manager run one at a time. Only the query's own flush mode is read
		// here, so an unset mode passes false even when the manager flushes on commit.
		synchronized (em) {
			return executor.fetch(this, toQuery(unique), args.isEmpty() ? null : args,
					flushMode == FlushModeType.COMMIT, fetchMode, type);
		}
	}

	@Override
	public List<X> getResultList() {
		try {
			// getSpecialResult returns this when there is no special result.
			Object special = getSpecialResult();
			if (special != this) {
				return Collections.singletonList((X) special);
			}
			Object result = run(null, LIST);
			// A List is returned as is, another Collection is copied into a list, and a single
			// value is wrapped.
			return result instanceof List ? (List<X>) result
					: result instanceof Collection ? new ArrayList<>((Collection) result) : Collections.singletonList((X) result);
		} catch (RuntimeException e) {
			throw em.onDbError(e);
		}
	}

	@Override
	public X getSingleResult() {
		// The whole list is fetched before the size check: none throws NoResultException, more
		// than one NonUniqueResultException.
		List<X> list = getResultList();
		if (list.isEmpty()) {
			throw em.onDbError(new NoResultException("No result for " + def.queryText));
		}
		if (list.size() > 1) {
			throw em.onDbError(new NonUniqueResultException(list.size() + " results for " + def.queryText));
		}
		return list.get(0);
	}

	@Override
	public X getSingleResultOrNull() {
		List<X> list = getResultList();
		if (list.size() > 1) {
			throw em.onDbError(new NonUniqueResultException(list.size() + " results for " + def.queryText));
		}
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * Runs a JPQL UPDATE or DELETE: the query selects the target entities (and, for an UPDATE,
	 * the new value of each SET item, named by its field); each entity is deleted, or its fields
	 * set, in the persistence context, and written by the commit. Returns the number of entities.
	 */
	@Override
	public int executeUpdate() {
		try {
			if (!def.isModifying()) {
				throw new IllegalStateException("Not an UPDATE or DELETE query: " + def.queryText);
			}
			em.checkActive("execute an update query");
			boolean tuple = def.tupleResult;
			// For an UPDATE each row becomes a Tuple whose element 0 is the target entity and
			// whose other elements are aliased by field name; for a DELETE each row is the entity
			// itself.
			def.tupleResult = def.isUpdate(); // the SET values by field name
			invalidate();
			List<?> rows;
			// The finally block restores the flag and calls invalidate again even when run throws.
			try {
				rows = (List<?>) run(null, LIST);
			} finally {
				def.tupleResult = tuple;
				invalidate();
			}
			for (Object result : rows) {
				if (def.isDelete()) {
					em.deleteObject(result);
					continue;
				}
				Tuple row = (Tuple) result;
				Object target = row.get(0);
				EntityType type = (EntityType) em.getTypeManager().getTypeOfInstance(target);
				List<TupleElement<?>> items = row.getElements();
				// Elements from index 1 are the SET values; each is converted to the field's type
				// before it is set.
				for (int i = 1; i < items.size(); i++) {
					ObjectMember member = type.getMembers().getMemberByName(items.get(i).getAlias());
					member.setReferenceValue(target, convert(row.get(i), member.getValueType().getSysType()));
				}
			}
			// Returns the number of selected rows, not of changed fields.
			return rows.size();
		} catch (RuntimeException e) {
			throw em.onDbError(e);
		}
	}

	/**
	 * A number converted to the numeric class of the field it is assigned to.
	 */
	static Object convert(Object value, Class type) {
		// Non-numbers and values already of the class pass through. isInstance is false for
		// primitive classes, so a Long 5 assigned to an int field becomes Integer 5. An unlisted
		// class, such as BigDecimal, keeps the value unchanged.
		if (!(value instanceof Number) || type.isInstance(value)) {
			return value;
		}
		Number n = (Number) value;
		return type == int.class || type == Integer.class ? (Object) n.intValue()
				: type == long.class || type == Long.class ? (Object) n.longValue()
				: type == short.class || type == Short.class ? (Object) n.shortValue()
				: type == byte.class || type == Byte.class ? (Object) n.byteValue()
				: type == double.class || type == Double.class ? (Object) n.doubleValue()
				: type == float.class || type == Float.class ? (Object) n.floatValue() : value;
	}

	@Override
	public JdoQuery<X> setMaxResults(int maxResults) {
		if (maxResults < 0) {
			throw new IllegalArgumentException("Negative max results: " + maxResults);
		}
		// Zero is accepted.
		limit = maxResults;
		return this;
	}

	@Override
	public int getMaxResults() {
		// A limit of Integer.MAX_VALUE or more is reported as Integer.MAX_VALUE.
		return limit >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) limit;
	}

	@Override
	public JdoQuery<X> setFirstResult(int startPosition) {
		if (startPosition < 0) {
			throw new IllegalArgumentException("Negative first result: " + startPosition);
		}
		offset = startPosition;
		return this;
	}

	@Override
	public int getFirstResult() {
		// A negative stored offset is reported as 0.
		return offset < 0 ? 0 : (int) offset;
	}

	@Override
	public JdoQuery<X> setHint(String name, Object value) {
		// If applyHint throws, the hint is not recorded.
		applyHint(name, value);
		hints.put(name, value);
		return this;
	}

	@Override
	public Map<String, Object> getHints() {
		return hints;
	}

	@Override
	public JdoQuery<X> setTimeout(Integer timeout) {
		// The timeout is kept only as a hint.
		return setHint("jakarta.persistence.query.timeout", timeout);
	}

	@Override
	public Integer getTimeout() {
		Object timeout = hints.get("jakarta.persistence.query.timeout");
		// Parsed from its string form, so the Integer 5000 and the string "5000" both give 5000; a
		// non-numeric hint throws NumberFormatException.
		return timeout == null ? null : Integer.valueOf(String.valueOf(timeout));
	}

	@Override
	public JdoQuery<X> setFlushMode(FlushModeType mode) {
		flushMode = mode;
		return this;
	}

	@Override
	public FlushModeType getFlushMode() {
		return flushMode != null ? flushMode : em.getFlushMode();
	}

	@Override
	public JdoQuery<X> setLockMode(LockModeType mode) {
		// The lock mode is kept in def.limit; NONE is converted as null.
		def.limit = LockModes.toLockValue(mode == LockModeType.NONE ? null : mode);
		invalidate();
		return this;
	}

	@Override
	public LockModeType getLockMode() {
		return LockModes.toLockModeType(def.limit);
	}

	@Override
	public JdoQuery<X> setCacheRetrieveMode(CacheRetrieveMode mode) {
		cacheRetrieveMode = mode;
		return this;
	}

	@Override
	public JdoQuery<X> setCacheStoreMode(CacheStoreMode mode) {
		cacheStoreMode = mode;
		return this;
	}

	@Override
	public CacheRetrieveMode getCacheRetrieveMode() {
		return cacheRetrieveMode;
	}

	@Override
	public CacheStoreMode getCacheStoreMode() {
		return cacheStoreMode;
	}

	// Parameters

	@Override
	public <T> JdoQuery<X> setParameter(Parameter<T> parameter, T value) {
		return bind(keyOf(parameter), value);
	}

	@Override
	public JdoQuery<X> setParameter(Parameter<Calendar> parameter, Calendar value, TemporalType type) {
		// The TemporalType is ignored here and in the other temporal overloads; the value is
		// stored as given.
		return bind(keyOf(parameter), value);
	}

	@Override
	public JdoQuery<X> setParameter(Parameter<Date> parameter, Date value, TemporalType type) {
		return bind(keyOf(parameter), value);
	}

	@Override
	public JdoQuery<X> setParameter(String name, Object value) {
		return bind(name, value);
	}

	@Override
	public JdoQuery<X> setParameter(String name, Calendar value, TemporalType type) {
		return bind(name, value);
	}

	@Override
	public JdoQuery<X> setParameter(String name, Date value, TemporalType type) {
		return bind(name, value);
	}

	@Override
	public JdoQuery<X> setParameter(int position, Object value) {
		return bind(position, value);
	}

	@Override
	public JdoQuery<X> setParameter(int position, Calendar value, TemporalType type) {
		return bind(position, value);
	}

	@Override
	public JdoQuery<X> setParameter(int position, Date value, TemporalType type) {
		return bind(position, value);
	}

	@Override
	public Set<Parameter<?>> getParameters() {
		// A copy, in order of first use.
		return new java.util.LinkedHashSet<>(declared().values());
	}

	@Override
	public Parameter<?> getParameter(String name) {
		return require(name);
	}

	@Override
	public <T> Parameter<T> getParameter(String name, Class<T> type) {
		return (Parameter<T>) require(name);
	}

	@Override
	public Parameter<?> getParameter(int position) {
		return require(position);
	}

	@Override
	public <T> Parameter<T> getParameter(int position, Class<T> type) {
		return (Parameter<T>) require(position);
	}

	@Override
	public boolean isBound(Parameter<?> parameter) {
		// True once a key has been bound, even to null; an undeclared parameter gives false rather
		// than an exception.
		return values.containsKey(keyOf(parameter));
	}

	@Override
	public <T> T getParameterValue(Parameter<T> parameter) {
		return (T) getParameterValue(keyOf(parameter));
	}

	@Override
	public Object getParameterValue(String name) {
		return getParameterValue((Object) name);
	}

	@Override
	public Object getParameterValue(int position) {
		return getParameterValue((Object) position);
	}

	// An undeclared key throws IllegalArgumentException; a declared but unbound one throws
	// IllegalStateException.
	private Object getParameterValue(Object key) {
		require(key);
		if (!values.containsKey(key)) {
			throw new IllegalStateException("Parameter " + key + " is not bound");
		}
		return values.get(key);
	}

	@Override
	public <T> T unwrap(Class<T> type) {
		// Succeeds only for a class or interface this query implements.
		if (type.isInstance(this)) {
			return (T) this;
		}
		throw new jakarta.persistence.PersistenceException("Cannot unwrap a query as " + type.getName());
	}

	/**
	 * A parameter of the query text, by name or position.
	 */
	static final class QueryParameter<T> implements Parameter<T> {

		/**
		 * A String name or an Integer position, as declared() found it.
		 */
		final Object key;

		QueryParameter(Object key) {
			this.key = key;
		}

		@Override
		public String getName() {
			return key instanceof String ? (String) key : null;
		}

		@Override
		public Integer getPosition() {
			return key instanceof Integer ? (Integer) key : null;
		}

		@Override
		public Class<T> getParameterType() {
			// No type is derived from the query text.
			return null;
		}
	}
}
