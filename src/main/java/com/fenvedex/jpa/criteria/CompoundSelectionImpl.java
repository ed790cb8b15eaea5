/*
 * Holds an ordered copy of several selections and renders them as a comma-separated list, wrapped
 * in NEW with the fully qualified class name when the selection stands for a constructor call.
 * Item aliases are written as AS clauses only outside a constructor.
 */
package com.fenvedex.jpa.criteria;

import jakarta.persistence.criteria.CompoundSelection;
import jakarta.persistence.criteria.Selection;

import java.util.ArrayList;
import java.util.List;

/**
 * Several selected items: a tuple, an array, or the arguments of a constructor ("NEW C(...)").
 */
@SuppressWarnings({"rawtypes", "unchecked"})
final class CompoundSelectionImpl implements CompoundSelection, Renderable {

	final Class javaType;
	final boolean construct;
	final List<Selection<?>> items;
	String alias;

	CompoundSelectionImpl(Class javaType, boolean construct, List<? extends Selection<?>> items) {
		this.javaType = javaType;
		this.construct = construct;
		// The list is copied, so later changes to the caller's list or array do not affect this
		// selection.
		this.items = new ArrayList<>(items);
	}

	@Override
	public Selection alias(String name) {
		alias = name;
		return this;
	}

	@Override
	public String getAlias() {
		return alias;
	}

	@Override
	public Class getJavaType() {
		return javaType;
	}

	@Override
	public boolean isCompoundSelection() {
		return true;
	}

	@Override
	public List getCompoundSelectionItems() {
		return items;
	}

	@Override
	public void writeJpql(JpqlWriter w) {
		if (construct) {
			w.append("NEW " + javaType.getName() + "(");
		}
		for (int i = 0; i < items.size(); i++) {
			Selection<?> item = items.get(i);
			w.append(i > 0 ? ", " : "").append(item);
			// Constructor arguments are written without AS even when an item has an alias.
			if (!construct && item.getAlias() != null) {
				w.append(" AS " + item.getAlias());
			}
		}
		if (construct) {
			w.append(")");
		}
	}
}
