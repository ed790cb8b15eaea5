package com.fenvedex.core;

/**
 * Builds the syntax tree of a query from its query text and from its
 * separately given clause strings.
 *
 * <p>All trees include a single root node 'QUERY'. A clause given as a
 * separate string replaces the matching clause of the query text, and an
 * empty clause string removes it.
 */
public final class QPR extends AbstractCompiler {

	// Clause keyword token types that end a select list
	static final IntObjectMap clauseStarts = new IntObjectMap(21, 0.5F);

	static {
		clauseStarts.put(132, clauseStarts);
		clauseStarts.put(103, clauseStarts);
		// Each clause keyword type maps to the table itself, so the table serves only as a set:
		// parseSelectList tests membership with get(...) != null to find where a select list ends.
		clauseStarts.put(164, clauseStarts);
		clauseStarts.put(150, clauseStarts);
		clauseStarts.put(166, clauseStarts);
		clauseStarts.put(165, clauseStarts);
		clauseStarts.put(167, clauseStarts);
		clauseStarts.put(104, clauseStarts);
		clauseStarts.put(129, clauseStarts);
		clauseStarts.put(168, clauseStarts);
	}

	// The query being compiled
	final QueryDefinition query;

	// Separately given clauses (the JDO query's clause strings). QueryClauses holds them as:
	// name = candidate class, indexed = include subclasses, qualifiedName = filter, table = result,
	// schema = result class (INTO), alias = variables, comment = parameters, sourceName = imports,
	// description = grouping, encoding = ordering, version = range.
	final QueryClauses clauses;

	// Query language mode
	final int mode;

	// Parser of the query text, or null if there is no query text
	final QueryParser parser;

	// Root of the built tree
	final Token root = new Token(67, "QUERY"); //$NON-NLS-1$

	// Optional select modifier token
	Token modifier;

	// DISTINCT token of the select list
	Token distinct;

	// Logger of the tokenizer channel
	final LogChannel logger;

//----------- Initialization Methods ----------------------------------------

	public QPR(final Config config, final QueryDefinition queryData) {
		super(config);
		logger = config.getLogger("query.tokenizer"); //$NON-NLS-1$
		this.query = queryData;
		clauses = queryData.options;
		mode = queryData.mode;
		final String text = this.query.queryText;
		// parser stays null when there is no query text, so every parse method must work from the
		// separate clause strings alone.
		this.parser = text == null ? null : newParser(new TokenSource(null, text));
	}

//----------- Parse Methods -------------------------------------------------

	/**
	 * Builds the syntax tree of either a modifying query or a select query.
	 *
	 * @param ensureEOT whether the query text parser is finished after the last clause
	 * @return the root 'QUERY' token
	 */
	public Token parse(final boolean ensureEOT) {
		// The order of calls follows the clause order of the query text, because they all read
		// from the one sequential parser; moving a call would make its clause go unrecognized.
		if (query.isModifying()) {
			parseModifying();
			parseWhere();
		} else {
			parseSelect();
			parseFrom();
			parseWhere();
			parseVariables();
			parseParameters();
			parseImports();
			parseGroupBy();
			parseOrderBy();
			parseRange();
		}
		// With ensureEOT false, tokens after the last clause are left unread and no error is
		// raised.
		if (ensureEOT && (parser != null)) {
			parser.failIfError();
		}
		if (logger.isLoggable(100)) {
			logger.log(root);
		}
		return root;
	}

	void parseModifying() {
		if (parser.consumeIf(92) != null) {
			parseDelete();
		} else if (parser.consumeIf(146) != null) {
			parseUpdate();
		} else {
			throw parser.expectedError(0).append(" (UPDATE or DELETE is expected)"); //$NON-NLS-1$
		}
	}

	void parseDelete() {

		// Parse the FROM clause of the target
		final Token from = parseFrom();
		if (from == null) {
			throw parser.expectedError(0).append(" (FROM is expected)"); //$NON-NLS-1$
		}
		final Token fromChild = from.firstChild();

		// Select the target variable by its name
		final Token select = new Token(132, "SELECT"); //$NON-NLS-1$
		select.addChild(new Token(1, fromChild.getText()));
		this.root.addChild(select);

		// A DELETE selects the target variable taken from the first FROM child, so the FROM clause
		// must be parsed before the SELECT is built.
		query.nativeQuery = true;
		query.kind = 5;
	}

	void parseUpdate() {

		// Parse the target type and its variable
		final Token from = new Token(103, "FROM"); //$NON-NLS-1$
		final QueryParser p = parser;
		parseFromSources(from, p);
		final String alias = from.firstChild().getText();
		this.root.addChild(from);

		// Rebuild set items as select list items
		final Token select = new Token(132, "SELECT"); //$NON-NLS-1$
		select.addChild(new Token(1, alias));
		this.root.addChild(select);

		p.consumeIf(133);
		// Set items are separated by the type 9 token, and each becomes a '->' node holding the
		// target and its assigned value.
		do {
			Token target = p.consumeIf(1);
			if (p.consumeIf(6) != null) {
				// A qualified set target must use the same variable name as the updated type; any
				// other qualifier throws at that target.
				if (!alias.equals(target.getText())) {
					throw target.error();
				}
				target = p.consumeIf(1);
			}
			p.consumeIf(21);
			final Token value = p.parse();
			final Token assign = new Token(75, "->"); //$NON-NLS-1$
			assign.addChild(target);
			assign.addChild(value);
			select.insertChild(assign);
		} while (p.consumeIf(9) != null);

		query.nativeQuery = false;
		query.kind = 4;
	}

	void parseSelect() {
		Token select = null;

		// Parse the select list of the query text
		if (parser != null) {
			select = parser.expect(132);
			parseSelectList(select, parser);
		}

		// If clause exists it replaces the local result expression
		final String resultExpr = clauses.table;
		if (resultExpr != null) {
			if (resultExpr.length() > 0) {
				select = new Token(132, "SELECT"); //$NON-NLS-1$
				// Each clause string gets its own parser, and its failIfError() call makes sure the
				// whole string was consumed.
				final QueryParser resultParser = newParser(new TokenSource("Result", clauses.table)); //$NON-NLS-1$
				parseSelectList(select, resultParser);
				resultParser.failIfError();
			} else {
				select = null;
			}
		}

		// Generate default reference to 'this' if no select parsed
		if (select == null) {
			select = new Token(132, "SELECT"); //$NON-NLS-1$
			// The implicit DISTINCT of a default select carries the "non-local" mark, which sets
			// it apart from one written in the query text.
			if (distinct == null) {
				distinct = new Token(94, "DISTINCT", "non-local"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			select.insertChild(new Token(169, "this"));
		}

		// Check for a local result name if exists
		String alias = null;
		if ((parser != null) && (mode != 2) && (parser.consumeIf(164) != null)) {
			alias = parser.parseQualifiedName(false).getText();
		}

		// If a result name exists it replaces the local one
		final String resultAlias = clauses.schema;
		if (resultAlias != null) {
			if (resultAlias.length() > 0) {
				alias = resultAlias;
			} else {
				alias = null;
			}
		}

		// Wrap the select items in a NEW expression of that name
		if (alias != null) {
			final Token first = select.firstChild();
			final Token paren = new Token(14, "("); //$NON-NLS-1$
			paren.replaceChildren(first);
			paren.insertChild(new Token(15, ")")); //$NON-NLS-1$
			final Token name = new Token(1, alias);
			name.addChild(paren);
			final Token newNode = new Token(122, "NEW"); //$NON-NLS-1$
			newNode.addChild(name);
			select.replaceChildren(newNode);
		}

		// Add local modifiers if any
		if (distinct != null) {
			select.addChild(distinct);
		}
		if (modifier != null) {
			select.addChild(modifier);
		}

		// Attach compiled result expression
		root.insertChild(select);
	}

	void parseSelectList(Token select, QueryParser p) {
		if (mode != 2) {
			modifier = p.consumeIf(161);
		}
		distinct = p.consumeIf(94);
		do {

			// An empty list or a following clause selects 'this'
			if (mode != 2) {
				final Token peeked = p.peek();
				if ((peeked == null) || (clauseStarts.get(peeked.getType()) != null)) {
					if (distinct == null) {
						distinct = new Token(94, "DISTINCT", "non-local"); //$NON-NLS-1$ //$NON-NLS-2$
					}
					if (select.firstChild() == null) {
						select.addChild(new Token(169, "this")); //$NON-NLS-1$
					}
					return;
				}
			}

			// Parse result expression
			Token item = p.consumeIf(122);
			if (item != null) {
				item.insertChild(p.parse());
			} else if ((mode != 1) && (p.consumeIf(126) != null)) {
				p.expect(14);
				item = p.parse();
				p.expect(15);
			} else {
				item = p.parse();
			}

			// Check for an optional alias
			final Token alias = p.consumeIf(75);
			if (alias != null) {
				alias.addChild(p.parseIdentifier(false));
				alias.addChild(item);
				item = alias;
			}

			select.insertChild(item);

		} while (p.consumeIf(9) != null);
	}

	Token parseFrom() {
		Token from = null;

		// Candidate class given as a separate clause
		String className = clauses.name;
		boolean subclasses = clauses.indexed;

		// Parse standard from-sources or use the type hint if none
		if (parser != null) {
			if (mode == 2) {
				from = parser.expect(103);
			} else {
				from = parser.consumeIf(103);
			}
			// FROM sources in the text are still consumed when a candidate class is given, since
			// that class then replaces the parsed FROM node.
			if (from != null) {
				parseFromSources(from, parser);
			}
		}
		if ((from == null) && (className == null)) {
			className = query.typeHint;
			subclasses = true;
		}

		// A candidate class yields 'FROM this' of that class
		if (className != null) {
			from = new Token(103, "FROM"); //$NON-NLS-1$
			final Token th = new Token(169, "this"); //$NON-NLS-1$
			from.insertChild(th);
			final Token cls = new Token(1, className);
			th.insertChild(cls);
			if (!subclasses) {
				cls.insertChild(new Token(162, "Exclude Subclasses")); //$NON-NLS-1$
			}
		}

		// Finalize from clause
		if (from != null) {
			root.insertChild(from);
		}
		return from;
	}

	void parseFromSources(final Token from, final QueryParser p) {
		do {

			Token join;
			if ((mode != 1) && ((join = p.consumeIf(106)) != null)) {
				// A parenthesized expression followed by a variable name
				p.expect(14);
				final Token typeTok = p.parse();
				p.expect(15);
				p.consumeIf(75);
				final Token node = p.parseIdentifier(false);

				from.insertChild(node);
				node.addChild(join);
				join.addChild(typeTok);
			} else {
				// A type with its variable, optionally followed by joins
				final Token alias = p.parseQualifiedName(false);
				p.consumeIf(75);

				Token source;
				// In mode 2 a variable name is required; in the other modes a missing one falls
				// back to 'this'.
				if (mode == 2) {
					source = p.parseIdentifier(false);
				} else {
					source = p.consumeIf(1);
					if (source == null) {
						source = p.consumeIf(169);
						if (source == null) {
							source = new Token(169, "this"); //$NON-NLS-1$
						}
					}
				}

				// Optional subclass exclusion of the type
				if (mode != 2) {
					final Token excl = p.consumeIf(162);
					if (excl != null) {
						p.expect(163);
						alias.insertChild(excl);
					}
				}

				from.insertChild(source);
				source.insertChild(alias);

				// Parse joins following the source
				if ((mode != 1) && !query.isModifying()) {

					while (true) {

						Token op;
						if ((op = p.consumeIf(113)) != null) {
							p.consumeIf(130);
							p.expect(110);
						} else if (p.consumeIf(108) != null) {
							op = p.expect(110);
						} else {
							op = p.consumeIf(110);
						}

						// No more joins, check for next source
						if (op == null) {
							break;
						}

						final Token on = p.consumeIf(102);
						final Token target = p.parse();
						// A join target that is a type 75 node gives its variable from its first
						// child's next sibling; a target of any type other than 75 or 6 is
						// rejected.
						if (target.getType() == 75) {
							final Token left = target.firstChild();
							final Token node = left.next();
							from.insertChild(node);
							node.insertChild(op);
							op.insertChild(left);
						} else if (target.getType() != 6) {
							final Token head = target.getLeaf();
							throw head.error(Messages.invalidBinding.create(head.getLabel()));
						} else if (on != null) {
							from.insertChild(on);
							on.insertChild(target);
						} else {
							p.consumeIf(75);
							final Token node = p.parseIdentifier(false);
							from.insertChild(node);
							node.insertChild(op);
							op.insertChild(target);
						}
					}
				} else {
					// Only a single source is parsed here
					return;
				}
			}

			// Check for next repeated source
		} while (p.consumeIf(9) != null);
	}

	void parseWhere() {
		Token where = null;

		// Parse direct local where clause if exists
		if (parser != null) {
			where = parser.consumeIf(150);
			if (where != null) {
				where.addChild(parser.parse());
			}
		}

		// If filter clause exists it replaces the local 'where'
		final String filter = clauses.qualifiedName;
		if (filter != null) {
			if (filter.length() > 0) {
				where = new Token(150, "WHERE"); //$NON-NLS-1$
				final QueryParser p = newParser(new TokenSource("Filter", filter)); //$NON-NLS-1$
				where.addChild(p.parse());
				p.failIfError();
			} else {
				where = null;
			}
		}
		if (where != null) {
			root.insertChild(where);
		}
	}

	void parseVariables() {
		// 'from' node is a direct child of the root
		Token vars = root.findChild(103);

		// A variables clause replaces the local variables
		final String variables = clauses.alias;
		if (variables != null) {
			if (variables.length() > 0) {
				final QueryParser p = newParser(new TokenSource("Variables", variables)); //$NON-NLS-1$
				parseVariableList(vars, p);
				p.failIfError();
			}
			// Once a variables clause is given, even an empty one, the text's variables are still
			// read to move the parser past them but are added nowhere.
			vars = null;
		}

		// Local variables are still parsed, but only kept without a variables clause
		if ((parser != null) && (mode != 2) && (parser.consumeIf(166) != null)) {
			parseVariableList(vars, parser);
		}
	}

	void parseVariableList(final Token owner, final QueryParser p) {
		do {

			// Parse definition prefix {type name}*
			final Token type = p.parseQualifiedName(false);
			final int depth = p.parseArrayDims();
			do {
				final Token name = p.parseIdentifier(false);
				if (Keywords.isReserved(name.getText(), mode)) {
					throw name.error().append(": Identifier (not keyword) is expected"); //$NON-NLS-1$
				}
				Token nameType = type;
				// Array dimensions after the type and after the name add up; for example "int[]
				// a[]" gives 1 + 1 = 2 and the type "int[][]".
				int dims = depth + p.parseArrayDims();
				if (dims > 0) {
					String s = type.getText();
					while (dims-- > 0) s += "[]"; //$NON-NLS-1$
					nameType = new Token(1, s, type);
				}
				name.insertChild(nameType);
				if (owner != null) {
					owner.insertChild(name);
				}
			} while ((p.consumeIf(9) != null) && (p.peek() != null));

			// parse next definition {type, type name}*
		} while ((p.consumeIf(10) != null) && (p.peek() != null));
	}

	void parseParameters() {
		Token params = null;

		// Parse local parameters clause if exists
		if ((parser != null) && (mode != 2)) {
			params = parser.consumeIf(165);
			if (params != null) {
				parseParameterList(params, parser);
			}
		}

		// If parameters clause exists it replaces the local parameters
		final String parameters = clauses.comment;
		if (parameters != null) {
			if (parameters.length() > 0) {
				params = new Token(165, "PARAMETERS"); //$NON-NLS-1$
				final QueryParser p = newParser(new TokenSource("Parameters", parameters)); //$NON-NLS-1$
				parseParameterList(params, p);
				p.failIfError();
			} else {
				params = null;
			}
		}
		if (params != null) {
			root.insertChild(params);
		}
	}

	void parseParameterList(final Token owner, final QueryParser p) {
		do {

			// Parse definition prefix {type name}*
			Token type = p.parseQualifiedName(false);
			final int depth = p.parseArrayDims();
			final Token name = p.parseIdentifier(false);
			// Keywords are rejected as parameter names, as are keywords used as variable names.
			if (Keywords.isReserved(name.getText(), mode)) {
				throw name.error().append(": Identifier (not keyword) is expected"); //$NON-NLS-1$
			}
			int dims = depth + p.parseArrayDims();
			if (dims > 0) {
				String s = type.getText();
				while (dims-- > 0) s += "[]"; //$NON-NLS-1$
				type = new Token(1, s, type);
			}
			name.insertChild(type);
			owner.insertChild(name);

			// parse next definition {type, type name}*
		} while ((p.consumeIf(9) != null) && (p.peek() != null));
	}

	void parseImports() {
		Token imports = null;

		// Parse direct local imports clause if exists
		if ((parser != null) && (mode != 2)) {
			imports = parseImportList(parser);
		}

		// If imports clause exists it replaces the local 'imports'
		final String importText = clauses.sourceName;
		if (importText != null) {
			if (importText.length() > 0) {
				final QueryParser p = newParser(new TokenSource("Imports", importText)); //$NON-NLS-1$
				imports = parseImportList(p);
				p.failIfError();
			} else {
				imports = null;
			}
		}
		if (imports != null) {
			root.insertChild(imports);
		}
	}

	Token parseImportList(final QueryParser p) {

		// Start imports list
		final Token imports = p.consumeIf(167);
		if (imports == null) {
			return null;
		}

		do {

			// Parse the imported name
			imports.insertChild(p.parseQualifiedName(true));

			// Check for next repeated import
		} while ((p.consumeIf(10) != null) && (p.consumeIf(167) != null));

		return imports;
	}

	void parseGroupBy() {
		Token group = null;
		Token having = null;

		// Parse local group clause if exists
		if (parser != null) {
			group = parser.consumeIf(104);
			if (group != null) {
				parser.expect(81);
				parseGroupList(group, parser);
				having = parseHaving(parser);
			} else {
				having = parser.consumeIf(105);
				// HAVING without GROUP BY in the query text throws here; a grouping clause string
				// can still add its own HAVING.
				if (having != null) {
					throw having.error(Messages.CLAUSE_NOT_ALLOWED.create(having.getText())).append(" with no 'Group By'"); //$NON-NLS-1$
				}
			}
		}

		// If grouping clause exists it replaces the local group clause
		final String grouping = clauses.description;
		if (grouping != null) {
			if (grouping.length() > 0) {
				group = new Token(104, "GROUP"); //$NON-NLS-1$
				final QueryParser p = newParser(new TokenSource("Grouping", grouping)); //$NON-NLS-1$
				parseGroupList(group, p);
				having = parseHaving(p);
				p.failIfError();
			} else {
				group = null;
			}
		}

		if (group != null) {
			root.insertChild(group);
		}
		if (having != null) {
			root.insertChild(having);
		}
	}

	protected final void parseGroupList(final Token group, final QueryParser p) {
		do {
			group.insertChild(p.parse());
		} while (p.consumeIf(9) != null);
	}

	protected final Token parseHaving(final QueryParser p) {
		final Token having = p.consumeIf(105);
		if (having != null) {

			// Parse standard having
			having.addChild(p.parse());
		}
		return having;
	}

	void parseOrderBy() {
		Token order = null;

		// Parse local order by clause if exists
		if (parser != null) {
			order = parser.consumeIf(129);
			if (order != null) {
				parser.expect(81);
				parseOrderList(order, parser);
			}
		}

		// If ordering clause exists it replaces the local order clause
		final String ordering = clauses.encoding;
		if (ordering != null) {
			if (ordering.length() > 0) {
				final QueryParser p = newParser(new TokenSource("Ordering", ordering)); //$NON-NLS-1$
				order = new Token(129, "ORDER"); //$NON-NLS-1$
				parseOrderList(order, p);
				p.failIfError();
			} else {
				order = null;
			}
		}
		if (order != null) {
			root.insertChild(order);
		}
	}

	protected final void parseOrderList(final Token order, final QueryParser p) {
		do {
			Token item = p.parse();
			final Token dir = p.consumeIf(93);
			// A direction token becomes the parent of its item; otherwise an optional token of
			// type 76 is consumed and the bare item is added.
			if (dir != null) {
				// The direction token takes the item as its child
				dir.insertChild(item);
				item = dir;
			} else {
				p.consumeIf(76);
			}
			order.insertChild(item);
		} while (p.consumeIf(9) != null);
	}

	void parseRange() {
		Token range = null;

		// Parse direct local range clause if exists
		if ((parser != null) && (mode != 2)) {
			range = parser.consumeIf(168);
			if (range != null) {
				parseRangeBounds(range, parser);
			}
		}

		// If range clause exists it replaces the local range clause
		final String rangeText = clauses.version;
		if (rangeText != null) {
			if (rangeText.length() > 0) {
				range = new Token(168, "RANGE"); //$NON-NLS-1$
				final QueryParser p = newParser(new TokenSource("Range", rangeText)); //$NON-NLS-1$
				parseRangeBounds(range, p);
				p.failIfError();
			} else {
				range = null;
			}
		}
		if (range != null) {
			root.insertChild(range);
		}
	}

	final void parseRangeBounds(final Token range, final QueryParser p) {
		range.insertChild(p.parse());
		// A range always has exactly two expressions, and the separator between them is required.
		p.expect(9);
		range.insertChild(p.parse());
	}

//----------- Parser Factory ------------------------------------------------

	QueryParser newParser(final TokenSource tokens) {
		return new QueryParser(queryConfig, tokens, mode);
	}

}
