package com.fenvedex.jpa.criteria;

import jakarta.persistence.criteria.ParameterExpression;

/**
 * A parameter of a criteria query, named or unnamed; written as ":name".
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public final class ParameterImpl extends ExpressionImpl implements ParameterExpression {

	// Shared by all instances, so generated names differ across queries.
	private static final java.util.concurrent.atomic.AtomicInteger unnamed = new java.util.concurrent.atomic.AtomicInteger();

	final String name;
	private String jpqlName;

	ParameterImpl(Class javaType, String name) {
		super(javaType);
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	/**
	 * The name under which the parameter appears in the JPQL text: its own name, or one made once
	 * for an unnamed parameter.
	 */
	public synchronized String getJpqlName() {
		if (jpqlName == null) {
			// The counter is drawn only on first use, under the lock, so later renderings reuse
			// the same name.
			jpqlName = name != null ? name : "$$param" + unnamed.incrementAndGet();
		}
		return jpqlName;
	}

	@Override
	public Integer getPosition() {
		// Parameters are only named, never positional.
		return null;
	}

	@Override
	public Class getParameterType() {
		return javaType;
	}

	@Override
	public void writeJpql(JpqlWriter w) {
		w.append(":" + w.parameterName(this));
	}
}
