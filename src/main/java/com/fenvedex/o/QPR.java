package com.fenvedex.o;

import com.fenvedex.core.Config;
import com.fenvedex.core.IntObjectMap;
import com.fenvedex.core.LogChannel;

/**
 * Builds the syntax tree of a query from its query text and from its
 * separately given clause strings.
 *
 * <p>All trees include a single root node 'QUERY'. A clause given as a
 * separate string replaces the matching clause of the query text, and an
 * empty clause string removes it.
 */
public final class QPR extends CFO {

	// Clause keyword token types that end a select list
	static final IntObjectMap j = new IntObjectMap(21, 0.5F);

	static {
		j.t(132, j);
		j.t(103, j);
		// Each clause keyword type maps to the table itself, so the table serves only as a set: n
		// tests membership with s(...) != null to find where a select list ends.
		j.t(164, j);
		j.t(150, j);
		j.t(166, j);
		j.t(165, j);
		j.t(167, j);
		j.t(104, j);
		j.t(129, j);
		j.t(168, j);
	}

	// The query being compiled
	final QRD g;

	// Separately given clauses
	final QJD c;

	// Query language mode
	final int f;

	// Parser of the query text, or null if there is no query text
	final QSP e;

	// Root of the built tree
	final TKN h = new TKN(67, "QUERY"); //$NON-NLS-1$

	// Optional select modifier token
	TKN i;

	// DISTINCT token of the select list
	TKN b;

	// Logger of the tokenizer channel
	final LogChannel d;

//----------- Initialization Methods ----------------------------------------

	public QPR(final Config config, final QRD queryData) {
		super(config);
		d = config.i().a("query.tokenizer"); //$NON-NLS-1$
		this.g = queryData;
		c = queryData.h;
		f = queryData.l;
		final String text = this.g.p;
		// e stays null when there is no query text, so every parse method must work from the
		// separate clause strings alone.
		this.e = text == null ? null : e(new TKS(null, text));
	}

//----------- Parse Methods -------------------------------------------------

	/**
	 * Builds the syntax tree of either a modifying query or a select query.
	 *
	 * @param ensureEOT whether the query text parser is finished after the last clause
	 * @return the root 'QUERY' token
	 */
	public TKN d(final boolean ensureEOT) {
		// The order of calls follows the clause order of the query text, because they all read
		// from the one sequential parser e; moving a call would make its clause go unrecognized.
		if (g.c()) {
			q();
			z();
		} else {
			x();
			r();
			z();
			y();
			v();
			t();
			s();
			u();
			w();
		}
		// With ensureEOT false, tokens after the last clause are left unread and no error is
		// raised.
		if (ensureEOT && (e != null)) {
			e.d();
		}
		if (d.m(100)) {
			d.c(h.v());
		}
		return h;
	}

	void q() {
		if (e.j(92) != null) {
			f();
		} else if (e.j(146) != null) {
			o();
		} else {
			throw e.j().w().a(" (UPDATE or DELETE is expected)"); //$NON-NLS-1$
		}
	}

	void f() {

		// Parse the FROM clause of the target
		final TKN from = r();
		if (from == null) {
			throw e.j().w().a(" (FROM is expected)"); //$NON-NLS-1$
		}
		final TKN fromChild = from.j();

		// Select the target variable by its name
		final TKN select = new TKN(132, "SELECT"); //$NON-NLS-1$
		select.a(new TKN(1, fromChild.YL()));
		this.h.a(select);

		// A DELETE selects the target variable taken from the first FROM child, so the FROM clause
		// must be parsed before the SELECT is built.
		g.i = true;
		g.c = 5;
	}

	void o() {

		// Parse the target type and its variable
		final TKN from = new TKN(103, "FROM"); //$NON-NLS-1$
		final QSP p = e;
		g(from, p);
		final String alias = from.j().YL();
		this.h.a(from);

		// Rebuild set items as select list items
		final TKN select = new TKN(132, "SELECT"); //$NON-NLS-1$
		select.a(new TKN(1, alias));
		this.h.a(select);

		p.j(133);
		// Set items are separated by the type 9 token, and each becomes a '->' node holding the
		// target and its assigned value.
		do {
			TKN target = p.j(1);
			if (p.j(6) != null) {
				// A qualified set target must use the same variable name as the updated type; any
				// other qualifier throws at that target.
				if (!alias.equals(target.YL())) {
					throw target.w();
				}
				target = p.j(1);
			}
			p.j(21);
			final TKN value = p.r();
			final TKN assign = new TKN(75, "->"); //$NON-NLS-1$
			assign.a(target);
			assign.a(value);
			select.b(assign);
		} while (p.j(9) != null);

		g.i = false;
		g.c = 4;
	}

	void x() {
		TKN select = null;

		// Parse the select list of the query text
		if (e != null) {
			select = e.i(132);
			n(select, e);
		}

		// If clause exists it replaces the local result expression
		final String resultExpr = c.l;
		if (resultExpr != null) {
			if (resultExpr.length() > 0) {
				select = new TKN(132, "SELECT"); //$NON-NLS-1$
				// Each clause string gets its own parser, and its d() call makes sure the whole
				// string was consumed.
				final QSP resultParser = e(new TKS("Result", c.l)); //$NON-NLS-1$
				n(select, resultParser);
				resultParser.d();
			} else {
				select = null;
			}
		}

		// Generate default reference to 'this' if no select parsed
		if (select == null) {
			select = new TKN(132, "SELECT"); //$NON-NLS-1$
			// The implicit DISTINCT of a default select carries the "non-local" mark, which sets
			// it apart from one written in the query text.
			if (b == null) {
				b = new TKN(94, "DISTINCT", "non-local"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			select.b(new TKN(169, "this"));
		}

		// Check for a local result name if exists
		String alias = null;
		if ((e != null) && (f != 2) && (e.j(164) != null)) {
			alias = e.k(false).YL();
		}

		// If a result name exists it replaces the local one
		final String resultAlias = c.m;
		if (resultAlias != null) {
			if (resultAlias.length() > 0) {
				alias = resultAlias;
			} else {
				alias = null;
			}
		}

		// Wrap the select items in a NEW expression of that name
		if (alias != null) {
			final TKN first = select.j();
			final TKN paren = new TKN(14, "("); //$NON-NLS-1$
			paren.y(first);
			paren.b(new TKN(15, ")")); //$NON-NLS-1$
			final TKN name = new TKN(1, alias);
			name.a(paren);
			final TKN newNode = new TKN(122, "NEW"); //$NON-NLS-1$
			newNode.a(name);
			select.y(newNode);
		}

		// Add local modifiers if any
		if (b != null) {
			select.a(b);
		}
		if (i != null) {
			select.a(i);
		}

		// Attach compiled result expression
		h.b(select);
	}

	void n(TKN select, QSP p) {
		if (f != 2) {
			i = p.j(161);
		}
		b = p.j(94);
		do {

			// An empty list or a following clause selects 'this'
			if (f != 2) {
				final TKN peeked = p.o();
				if ((peeked == null) || (j.s(peeked.g()) != null)) {
					if (b == null) {
						b = new TKN(94, "DISTINCT"); //$NON-NLS-1$
					}
					if (select.j() == null) {
						select.a(new TKN(169, "this")); //$NON-NLS-1$
					}
					return;
				}
			}

			// Parse result expression
			TKN item = p.j(122);
			if (item != null) {
				item.b(p.r());
			} else if ((f != 1) && (p.j(126) != null)) {
				p.i(14);
				item = p.r();
				p.i(15);
			} else {
				item = p.r();
			}

			// Check for an optional alias
			final TKN alias = p.j(75);
			if (alias != null) {
				alias.a(p.h(false));
				alias.a(item);
				item = alias;
			}

			select.b(item);

		} while (p.j(9) != null);
	}

	TKN r() {
		TKN from = null;

		// Candidate class given as a separate clause
		String className = c.b;
		boolean subclasses = c.g;

		// Parse standard from-sources or use the type hint if none
		if (e != null) {
			if (f == 2) {
				from = e.i(103);
			} else {
				from = e.j(103);
			}
			// FROM sources in the text are still consumed when a candidate class is given, since
			// that class then replaces the parsed FROM node.
			if (from != null) {
				g(from, e);
			} else if (className == null) {
				className = g.s;
				subclasses = true;
			}
		}

		// A candidate class yields 'FROM this' of that class
		if (className != null) {
			from = new TKN(103, "FROM"); //$NON-NLS-1$
			final TKN th = new TKN(169, "this"); //$NON-NLS-1$
			from.b(th);
			final TKN cls = new TKN(1, className);
			th.b(cls);
			if (!subclasses) {
				cls.b(new TKN(162, "Exclude Subclasses")); //$NON-NLS-1$
			}
		}

		// Finalize from clause
		if (from != null) {
			h.b(from);
		}
		return from;
	}

	void g(final TKN from, final QSP p) {
		do {

			TKN join;
			if ((f != 1) && ((join = p.j(106)) != null)) {
				// A parenthesized expression followed by a variable name
				p.i(14);
				final TKN typeTok = p.r();
				p.i(15);
				p.j(75);
				final TKN node = p.j(1);

				from.b(node);
				node.a(join);
				join.a(typeTok);
			} else {
				// A type with its variable, optionally followed by joins
				final TKN alias = p.k(false);
				p.j(75);

				TKN source;
				// In mode 2 a variable name is required; in the other modes a missing one falls
				// back to 'this'.
				if (f == 2) {
					source = p.h(false);
				} else {
					source = p.j(1);
					if (source == null) {
						source = p.j(169);
						if (source == null) {
							source = new TKN(169, "this"); //$NON-NLS-1$
						}
					}
				}

				// Optional subclass exclusion of the type
				if (f != 2) {
					final TKN excl = p.j(162);
					if (excl != null) {
						p.i(163);
						alias.b(excl);
					}
				}

				from.b(source);
				source.b(alias);

				// Parse joins following the source
				if ((f != 1) && !g.c()) {

					while (true) {

						TKN op;
						if ((op = p.j(113)) != null) {
							p.j(130);
							p.i(110);
						} else if (p.j(108) != null) {
							op = p.i(110);
						} else {
							op = p.j(110);
						}

						// No more joins, check for next source
						if (op == null) {
							break;
						}

						final TKN on = p.j(102);
						final TKN target = p.r();
						// A join target that is a type 75 node gives its variable from its first
						// child's next sibling; a target of any type other than 75 or 6 is
						// rejected.
						if (target.g() == 75) {
							final TKN left = target.j();
							final TKN node = left.l();
							from.b(node);
							node.b(op);
							op.b(left);
						} else if (target.g() != 6) {
							final TKN head = target.c();
							throw head.x(MSS.bU.a(head.YL()));
						} else if (on != null) {
							from.b(on);
							on.b(target);
						} else {
							p.j(75);
							final TKN node = p.h(false);
							from.b(node);
							node.b(op);
							op.b(target);
						}
					}
				} else {
					// Only a single source is parsed here
					return;
				}
			}

			// Check for next repeated source
		} while (p.j(9) != null);
	}

	void z() {
		TKN where = null;

		// Parse direct local where clause if exists
		if (e != null) {
			where = e.j(150);
			if (where != null) {
				where.a(e.r());
			}
		}

		// If filter clause exists it replaces the local 'where'
		final String filter = c.c;
		if (filter != null) {
			if (filter.length() > 0) {
				where = new TKN(150, "WHERE"); //$NON-NLS-1$
				final QSP p = e(new TKS("Filter", filter)); //$NON-NLS-1$
				where.a(p.r());
				p.d();
			} else {
				where = null;
			}
		}
		if (where != null) {
			h.b(where);
		}
	}

	void y() {
		// 'from' node is a direct child of the root
		TKN vars = h.f(103);

		// A variables clause replaces the local variables
		final String variables = c.o;
		if (variables != null) {
			if (variables.length() > 0) {
				final QSP p = e(new TKS("Variables", variables)); //$NON-NLS-1$
				p(vars, p);
				p.d();
			}
			// Once a variables clause is given, even an empty one, the text's variables are still
			// read to move the parser past them but are added nowhere.
			vars = null;
		}

		// Local variables are still parsed, but only kept without a variables clause
		if ((e != null) && (f != 2) && (e.j(166) != null)) {
			p(vars, e);
		}
	}

	void p(final TKN owner, final QSP p) {
		do {

			// Parse definition prefix {type name}*
			final TKN type = p.k(false);
			final int depth = p.g();
			do {
				final TKN name = p.h(false);
				if (QKW.q(name.YL())) {
					throw name.x(MSS.bT.a(name.YL()).a(": Identifier (not keyword) is expected")); //$NON-NLS-1$
				}
				TKN nameType = type;
				// Array dimensions after the type and after the name add up; for example "int[]
				// a[]" gives 1 + 1 = 2 and the type "int[][]".
				int dims = depth + p.g();
				if (dims > 0) {
					String s = type.YL();
					while (dims-- > 0) s += "[]"; //$NON-NLS-1$
					nameType = new TKN(1, s, null, null, type.o(), type.n(), type.i());
				}
				name.b(nameType);
				if (owner != null) {
					owner.b(name);
				}
			} while ((p.j(9) != null) && (p.o() != null));

			// parse next definition {type, type name}*
		} while ((p.j(10) != null) && (p.o() != null));
	}

	void v() {
		TKN params = null;

		// Parse local parameters clause if exists
		if ((e != null) && (f != 2)) {
			params = e.j(165);
			if (params != null) {
				l(params, e);
			}
		}

		// If parameters clause exists it replaces the local parameters
		final String parameters = c.j;
		if (parameters != null) {
			if (parameters.length() > 0) {
				params = new TKN(165, "PARAMETERS"); //$NON-NLS-1$
				final QSP p = e(new TKS("Parameters", parameters)); //$NON-NLS-1$
				l(params, p);
				p.d();
			} else {
				params = null;
			}
		}
		if (params != null) {
			h.b(params);
		}
	}

	void l(final TKN owner, final QSP p) {
		do {

			// Parse definition prefix {type name}*
			TKN type = p.k(false);
			final int depth = p.g();
			final TKN name = p.h(false);
			// Keywords are rejected as parameter names, as are keywords used as variable names.
			if (QKW.q(name.YL())) {
				throw name.x(MSS.bT.a(name.YL()).a(": Identifier (not keyword) is expected")); //$NON-NLS-1$
			}
			int dims = depth + p.g();
			if (dims > 0) {
				String s = type.YL();
				while (dims-- > 0) s += "[]"; //$NON-NLS-1$
				type = new TKN(1, s, null, null, type.o(), type.n(), type.i());
			}
			name.b(type);
			owner.b(name);

			// parse next definition {type, type name}*
		} while ((p.j(9) != null) && (p.o() != null));
	}

	void t() {
		TKN imports = null;

		// Parse direct local imports clause if exists
		if ((e != null) && (f != 2)) {
			imports = j(e);
		}

		// If imports clause exists it replaces the local 'imports'
		final String importText = c.f;
		if (importText != null) {
			if (importText.length() > 0) {
				final QSP p = e(new TKS("Imports", importText)); //$NON-NLS-1$
				imports = j(p);
				p.d();
			} else {
				imports = null;
			}
		}
		if (imports != null) {
			h.b(imports);
		}
	}

	TKN j(final QSP p) {

		// Start imports list
		final TKN imports = p.j(167);
		if (imports == null) {
			return null;
		}

		do {

			// Parse the imported name
			imports.b(p.k(true));

			// Check for next repeated import
		} while ((p.j(10) != null) && (p.j(167) != null));

		return imports;
	}

	void s() {
		TKN group = null;
		TKN having = null;

		// Parse local group clause if exists
		if (e != null) {
			group = e.j(104);
			if (group != null) {
				e.i(81);
				h(group, e);
				having = i(e);
			} else {
				having = e.j(105);
				// HAVING without GROUP BY in the query text throws here; a grouping clause string
				// can still add its own HAVING.
				if (having != null) {
					throw MSS.bU.a(having.YL()).a(" with no 'Group By'"); //$NON-NLS-1$
				}
			}
		}

		// If grouping clause exists it replaces the local group clause
		final String grouping = c.d;
		if (grouping != null) {
			if (grouping.length() > 0) {
				group = new TKN(104, "GROUP"); //$NON-NLS-1$
				final QSP p = e(new TKS("Grouping", grouping)); //$NON-NLS-1$
				h(group, p);
				having = i(p);
				p.d();
			} else {
				group = null;
			}
		}

		if (group != null) {
			h.b(group);
		}
		if (having != null) {
			h.b(having);
		}
	}

	protected final void h(final TKN group, final QSP p) {
		do {
			group.b(p.r());
		} while (p.j(9) != null);
	}

	protected final TKN i(final QSP p) {
		final TKN having = p.j(105);
		if (having != null) {

			// Parse standard having
			having.a(p.r());
		}
		return having;
	}

	void u() {
		TKN order = null;

		// Parse local order by clause if exists
		if (e != null) {
			order = e.j(129);
			if (order != null) {
				e.i(81);
				k(order, e);
			}
		}

		// If ordering clause exists it replaces the local order clause
		final String ordering = c.i;
		if (ordering != null) {
			if (ordering.length() > 0) {
				final QSP p = e(new TKS("Ordering", ordering)); //$NON-NLS-1$
				order = new TKN(129, "ORDER"); //$NON-NLS-1$
				k(order, p);
				p.d();
			} else {
				order = null;
			}
		}
		if (order != null) {
			h.b(order);
		}
	}

	protected final void k(final TKN order, final QSP p) {
		do {
			TKN item = p.r();
			final TKN dir = p.j(93);
			// A direction token becomes the parent of its item; otherwise an optional token of
			// type 76 is consumed and the bare item is added.
			if (dir != null) {
				// The direction token takes the item as its child
				dir.b(item);
				item = dir;
			} else {
				p.j(76);
			}
			order.b(item);
		} while (p.j(9) != null);
	}

	void w() {
		TKN range = null;

		// Parse direct local range clause if exists
		if ((e != null) && (f != 2)) {
			range = e.j(168);
			if (range != null) {
				m(range, e);
			}
		}

		// If range clause exists it replaces the local range clause
		final String rangeText = c.k;
		if (rangeText != null) {
			if (rangeText.length() > 0) {
				range = new TKN(168, "RANGE"); //$NON-NLS-1$
				final QSP p = e(new TKS("Range", rangeText)); //$NON-NLS-1$
				m(range, p);
				p.d();
			} else {
				range = null;
			}
		}
		if (range != null) {
			h.b(range);
		}
	}

	final void m(final TKN range, final QSP p) {
		range.b(p.r());
		// A range always has exactly two expressions, and the separator between them is required.
		p.i(9);
		range.b(p.r());
	}

//----------- Parser Factory ------------------------------------------------

	QSP e(final TKS tokens) {
		return new QSP(a, tokens, f);
	}

}
