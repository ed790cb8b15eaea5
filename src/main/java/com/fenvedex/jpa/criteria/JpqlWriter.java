package com.fenvedex.jpa.criteria;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Renders a criteria query as JPQL text. Literals other than numbers and booleans are written as
 * the parameters "$$cmlp1", "$$cmlp2", ... when parameterLiterals is set, their values kept in
 * order for getLiterals; froms without an alias get "$1", "$2", ... when generateAliases is set.
 */
public final class JpqlWriter {

	private final StringBuilder text = new StringBuilder();
	private final boolean parameterLiterals;
	private final boolean generateAliases;
	private final List<Object> literals = new ArrayList<>();
	private final Map<Object, String> aliases = new IdentityHashMap<>();
	private final Set<ParameterImpl> parameters = new LinkedHashSet<>();

	public JpqlWriter(boolean parameterLiterals, boolean generateAliases) {
		this.parameterLiterals = parameterLiterals;
		this.generateAliases = generateAliases;
	}

	JpqlWriter append(String s) {
		text.append(s);
		return this;
	}

	JpqlWriter append(Object expression) {
		((Renderable) expression).writeJpql(this);
		return this;
	}

	/**
	 * Writes a list of expressions separated by ", ".
	 */
	JpqlWriter appendList(List<?> expressions) {
		for (int i = 0; i < expressions.size(); i++) {
			if (i > 0) {
				text.append(", ");
			}
			append(expressions.get(i));
		}
		return this;
	}

	void writeLiteral(Object value) {
		if (value == null) {
			text.append("NULL");
		} else if (value instanceof Number || value instanceof Boolean) {
			// Booleans are written as TRUE or FALSE.
			text.append(value instanceof Boolean ? value.toString().toUpperCase() : value.toString());
		} else if (parameterLiterals) {
			// The number is the literal's position from 1, so getLiterals()[0] binds $$cmlp1.
			literals.add(value);
			text.append(":$$cmlp").append(literals.size());
		} else if (value instanceof String || value instanceof Character) {
			// Quotes are doubled: O'Brien becomes 'O''Brien'.
			text.append('\'').append(value.toString().replace("'", "''")).append('\'');
		} else if (value instanceof Enum) {
			// A nested enum's binary name holds "$", written as "."; Outer$Status.OPEN becomes
			// Outer.Status.OPEN.
			text.append(((Enum) value).getDeclaringClass().getName().replace('$', '.')).append('.').append(((Enum) value).name());
		} else {
			throw new IllegalArgumentException("Literal " + value + " can be passed only as a parameter");
		}
	}

	/**
	 * The name under which a parameter expression appears in the text, recorded for getParameters.
	 */
	String parameterName(ParameterImpl parameter) {
		parameters.add(parameter);
		return parameter.getJpqlName();
	}

	Set<ParameterImpl> getParameters() {
		return parameters;
	}

	String alias(FromImpl from) {
		String alias = from.getAlias();
		if (alias != null) {
			return alias;
		}
		if (!generateAliases) {
			throw new IllegalStateException("No alias was given to " + from.getJavaType().getName());
		}
		// Keyed by identity and numbered from $1 in the order first asked for; a name once given
		// never changes.
		return aliases.computeIfAbsent(from, f -> "$" + (aliases.size() + 1));
	}

	/**
	 * The literal values written as parameters, in their order, or null when there are none.
	 */
	public Object[] getLiterals() {
		// Callers must check for null rather than an empty array.
		return literals.isEmpty() ? null : literals.toArray();
	}

	@Override
	public String toString() {
		return text.toString();
	}
}
