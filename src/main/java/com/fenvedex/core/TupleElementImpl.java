/*
 * Describes one column of a Tuple result row: its position in the row's value array, its alias
 * (which may be null) and its Java class.
 */
package com.fenvedex.core;

import jakarta.persistence.TupleElement;

/**
 * A column of a Tuple query result: its position, alias and class.
 */
public final class TupleElementImpl<X> implements TupleElement<X> {

	final int index;
	final String alias;
	final Class<? extends X> javaType;

	public TupleElementImpl(int index, String alias, Class<? extends X> javaType) {
		this.index = index;
		this.alias = alias;
		this.javaType = javaType;
	}

	public int getIndex() {
		return index;
	}

	@Override
	public Class<? extends X> getJavaType() {
		return javaType;
	}

	@Override
	public String getAlias() {
		return alias;
	}

	@Override
	public String toString() {
		// A column without an alias is shown by position, so the third column prints as #2.
		return (alias != null) ? alias : "#" + index;
	}
}
