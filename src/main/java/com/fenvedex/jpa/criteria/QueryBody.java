/*
 * Holds the clauses shared by a query and a subquery; the owning query object sets them directly.
 * write emits them in JPQL clause order. The selection comes first, or the single root when no
 * selection is set. Then each root is declared with its joins, followed by the joins made from
 * correlated variables. Correlated variables are not declared themselves, because they stand for
 * outer variables.
 */
package com.fenvedex.jpa.criteria;

import jakarta.persistence.criteria.Expression;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Selection;
import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.Metamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The clauses that a criteria query and a subquery share (roots, selection, WHERE, GROUP BY,
 * HAVING, DISTINCT), and their JPQL.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
final class QueryBody {

	final Metamodel metamodel;
	final Set roots = new LinkedHashSet();
	final List<FromImpl> correlated = new ArrayList<>();
	Selection selection;
	PredicateImpl where;
	List groupBy = new ArrayList();
	PredicateImpl having;
	boolean distinct;

	QueryBody(Metamodel metamodel) {
		this.metamodel = metamodel;
	}

	RootImpl from(EntityType type) {
		RootImpl root = new RootImpl(metamodel, type);
		roots.add(root);
		return root;
	}

	static PredicateImpl restriction(Expression... restrictions) {
		return PredicateImpl.junction(Predicate.BooleanOperator.AND, restrictions);
	}

	void groupBy(List expressions) {
		// The list is copied, so later changes to the caller's list do not reach the query.
		groupBy = new ArrayList(expressions);
	}

	void groupBy(Expression... expressions) {
		groupBy(Arrays.asList(expressions));
	}

	void write(JpqlWriter w) {
		w.append("SELECT ");
		if (distinct) {
			w.append("DISTINCT ");
		}
		if (selection != null) {
			w.append(selection);
			// Compound selections are not aliased as a whole; a single aliased selection writes
			// "expr AS name".
			if (!selection.isCompoundSelection() && selection.getAlias() != null) {
				w.append(" AS " + selection.getAlias());
			}
		} else if (roots.size() == 1) {
			// With no selection and one root, that root's alias is selected; zero or several roots
			// throw.
			w.append(roots.iterator().next());
		} else {
			throw new IllegalStateException("No selection was given in a query with " + roots.size() + " roots");
		}
		w.append(" FROM ");
		String separator = "";
		for (Object root : roots) {
			w.append(separator);
			((RootImpl) root).writeDeclaration(w);
			separator = ", ";
		}
		// Correlated variables contribute only their joins, appended after the last root:
		// correlating root o and joining o.items writes " JOIN o.items a2" with o's outer alias.
		for (FromImpl from : correlated) {
			from.writeJoins(w);
		}
		if (where != null) {
			w.append(" WHERE ").append(where);
		}
		if (!groupBy.isEmpty()) {
			w.append(" GROUP BY ").appendList(groupBy);
		}
		if (having != null) {
			w.append(" HAVING ").append(having);
		}
	}
}
