/*
 * Compiles one QueryDefinition into a QueryProgram. The constructor parses the query text, locates
 * the filter and FROM tokens, and creates the program, symbol table, class resolver and expression
 * builder that the later steps share. compile resolves the filter, grouping, having, projection,
 * ordering and limit clauses into nodes hung off the root clause, then checks the selection
 * against the query kind. It then merges the join conditions collected through addJoin into the
 * WHERE clause before planning and finishing the program. Every step writes into the shared
 * CompileState, which is why compile runs them in a fixed order.
 */
package com.fenvedex.core;

import com.fenvedex.spi.OType;

import jakarta.persistence.TupleElement;

import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class QueryCompiler2 extends AbstractCompiler implements QueryContext {
    // Testing enablers:
    public static boolean testMode = Boolean.getBoolean("objectdb.test");
    /**
     * Filled by compile only when testMode, which is read once from a system property, is true;
     * each compilation overwrites both fields.
     */
    public static QueryPlan lastPlan;
    public static QueryNode debugRoot;

    final SymbolTable projection;
    final ClassResolver classResolver;
    final QueryNodeBuilder expressionBuilder;
    /**
     * The definition being compiled; the constructor gives it default options before parsing.
     */
    final QueryDefinition request;
    Object context;
    boolean nonLocal;
    /**
     * Root of the parse tree; clause tokens are located in it by their type codes.
     */
    final Token parser;
    final Token filterToken;
    final Token fromToken;
    final CompileState compileState;
    /**
     * Head and tail of the singly linked list of join conditions that addJoin builds and
     * linkConditions consumes.
     */
    QueryNode headNode;
    QueryNode tailNode;
    /**
     * Set by resolveFrom to either a single column or a tuple or array wrapper over several
     * columns.
     */
    ResultNode resultColumn;
    final QueryProgram program;

    public QueryCompiler2(final QueryDefinition request, final Object context,
        final StorageEngine db, final TypeManager session) {
        super(session.getConfig());
        // Done first so the parser and the program both receive a definition whose options are not
        // null.
        request.useDefaultOptions();
        this.request = request;
        this.context = context;

        this.parser = new QPR(queryConfig, this.request).parse(true);
        filterToken = parser.find(150);
        fromToken = parser.find(132);
        // resolveFrom and validateSelection dereference fromToken without further checks, so a
        // missing token fails here immediately.
        InternalException.check(fromToken != null);

        // Initialize the building tools and the program:
        compileState = new CompileState(queryConfig);
        program = new QueryProgram(db, session, this.request);
        compileState.rootClause = new ClauseNode(program, parser);
        classResolver = new ClassResolver(program.getTypeManager());
        // The symbol table, resolver and builder all reference the same program, so symbols,
        // parameters and classes they register end up in it.
        projection = new SymbolTable(this, request.mode, classResolver, program);
        expressionBuilder = new QueryNodeBuilder(this, request.mode, classResolver, projection, program);
        classResolver.addImports(parser);
        // The program is given its own resolver only when the imports made it non-default.
        if (!classResolver.isDefault()) {
            program.setClassResolver(classResolver);
        }

        // Parameters are bound from the parse tree before compile builds any clause expression.
        projection.bindParameters(parser);
        ClauseNode fetchClause = projection.parseFetch(parser);
        if (fetchClause != null) {
            compileState.rootClause.setNode(compileState.fetchClause = fetchClause);
        }
    }

    public Object getContext() {
        return context;
    }

    /**
     * Parameters and variables are copied into the program before validateSelection, which reads
     * program.getVariables(). Join conditions are linked only after every clause has been
     * resolved, so conditions registered through addJoin during resolution are included, and only
     * then is the WHERE clause handed to the program.
     */
    public QueryProgram compile() {
        resolveClauses();

        program.setParameters(projection.toParameterArray());
        program.setVariables(projection.toVariableArray());
        validateSelection();
        linkConditions();
        program.setFilter(compileState.whereClause);
        compileState.compile(program);

        if (compileState.debugEnabled) {
            compileState.logger.log(describeCompilation());
        }

        // Build the plan and prepare the program:
        QueryPlanner planner = new QueryPlanner(request, compileState, program);
        QueryPlan plan = planner.buildPlan();
        // Without a plan, a query with non-local hints still needs a result key, which is taken
        // from the non-local clause's mapping.
        if (plan != null) {
            planner.prepare(plan);
        } else if (compileState.hasNonLocal) {
            compileState.resultKey = compileState.nonLocalClause.getResultMapping();
        }

        if (testMode) {
            lastPlan = plan;
            debugRoot = compileState.rootClause;
        }
        program.finish(plan,
            nonLocal, compileState.resultKey, compileState.hints, resultColumn, compileState.clockRef);
        
        return program;
    }

    /**
     * Order matters: the filter and ordering clauses set builder error modes and
     * aggregateList/predicateList that resolveFrom and the column parsing depend on.
     */
    public void resolveClauses() {
        resolveFilter();
        resolveOrderingClauses();
        resolveFrom();
        applyLimits();
    }

    /**
     * Returns a new mutable set built from the symbol table's parameter array; duplicate entries
     * in the array collapse into one.
     */
    public Set getProjectionNames() {
        return new HashSet(Arrays.asList(projection.toParameterArray()));
    }

    /**
     * Usable only after compile, since resolveFrom sets resultColumn. A lone AttributeResult
     * becomes a single element; any other shape exposes its children, and each element takes its
     * position as its index.
     */
    public TupleElement[] getTupleElements() {
        ResultNode[] nodes;
        if (resultColumn instanceof AttributeResult) {
            nodes = new ResultNode[] {resultColumn};
        } else {
            nodes = resultColumn.getChildren();
        }
        
        TupleElement[] elements = new TupleElement[nodes.length];
        for (int i = 0; i < elements.length; i++) {
            elements[i] = new TupleElementImpl(i, nodes[i].getName(), nodes[i].getType());
        }
        return elements;
    }

    /**
     * Requires resolveFrom to have run, since it reads selectClause and resultColumn.
     */
    void validateSelection() {
        final int kind = request.kind;
        QueryNode fromNode = compileState.selectClause.getFirstOperand();
        final VAR[] vars = program.getVariables();

        // For kind 4 every named result column must match a single-valued member of the updated
        // variable's entity (the first; navigations in WHERE add others) with a compatible type;
        // unnamed columns are not checked.
        if (kind == 4) {
            // Although written as a loop, this checks only the first variable.
            for (VAR var : new VAR[] { vars[0] }) {
                // Ensure these are simple compatible attributes:
                EntityType entity = (EntityType)var.getType();
                for (ResultNode result : resultColumn.getChildren()) {
                    String attrName = result.getName();
                    if (attrName != null && !attrName.equals(var.getName())) {  // not the updated variable itself
                        ObjectMember member = entity.getMembers().getMemberByName(attrName);
                        if (member == null) {
                            throw Messages.FIELD_NOT_FOUND.create(attrName, entity.getName());
                        }
                        OType oType = member.getType();
                        if (oType.isMulti()) {
                            throw Messages.MULTI_VALUED_FIELD.create(attrName, oType.getName());
                        }
                        // Check type:
                        Class mType = oType.getSysType();
                        Class rType = result.getType();
                        if (!TypeHelper.isCompatible(mType, rType)) {
                            throw Messages.TYPE_MISMATCH.create(rType.getName(), mType.getName());
                        }
                    }
                }
            }
        } else if (request.requiresLock()) {
            // Only a single attribute of the first variable may be selected:
            if (fromNode instanceof AliasNode) {
                // Only one alias layer is removed here, whereas parseColumn unwraps all of them.
                fromNode = ((AliasNode)fromNode).getTarget();
            }
            // For the other locking kinds the selection must be one attribute column whose select
            // expression resolves to the first variable. Otherwise the error is reported at the
            // first child of fromToken.
            if (!(resultColumn instanceof AttributeResult
                && fromNode instanceof VariableNode
                && ((VariableNode)fromNode).getVariable() == vars[0])) {
                final Token child = fromToken.firstChild();
                throw child.error(Messages.CLAUSE_NOT_ALLOWED.create(child.getLabel()));
            }
        }
    }

    void resolveFilter() {
        if (filterToken != null) {
            ClauseNode where = expressionBuilder.buildList(filterToken, false);
            // The filter must be a boolean expression:
            if (!TypeHelper.isBoolean(where.getFirstOperand().getType(), true)) {
                throw filterToken.firstChild().unwrap().error(Messages.NON_BOOLEAN_FILTER.create());
            }
            compileState.rootClause.setNode(compileState.whereClause = where);
        }
    }

    /**
     * The tail pointer makes each append constant-time. Example: calls with A, B and C leave head
     * A, tail C and the chain A→B→C.
     */
    public void addJoin(QueryNode node) {
        if (headNode == null) {  // Empty list so far
            headNode = tailNode = node;
        } else {  // Append the new node to the list
            tailNode.setNext(node);
            tailNode = node;
        }
    }

    /**
     * Merges the join chain into the WHERE condition, creating the clause if needed. With an
     * existing AND, the chain is appended after its last operand. With no condition and a single
     * join, that join becomes the condition. Otherwise the tail is linked to the existing
     * condition, or to null, and a new AND wraps the chain. Example: joins A and B with condition
     * C give AND(A→B→C).
     */
    void linkConditions() {
        if (headNode != null) {
            ClauseNode clause = compileState.whereClause;
            if (clause == null) {  // No WHERE clause yet
                clause = new ClauseNode(program, "where");  // Create a clause
                compileState.rootClause.setNode(compileState.whereClause = clause);  // Link new clause into the program
            }
            QueryNode node = clause.getFirstOperand();
            if (node instanceof AndNode) {  // Append to the end of the existing AND chain
                QueryNode n;
                // The empty body just walks to the last operand of the AND chain.
                for (n = ((AndNode)node).getFirstOperand(); n.getNext() != null; n = n.getNext())
                    ;
                n.setNext(headNode);
            } else if (node == null && headNode == tailNode) {
                clause.setNode(headNode);
            } else {
                tailNode.setNext(node);
                clause.setCondition(new AndNode(null, headNode));
            }
        }
    }

    public void addAggregate(final AggregateNode aggregate) {
        compileState.addAggregate(aggregate);
    }

    /**
     * groupToken is rejected for locking kinds; it starts the aggregate list and switches the
     * builder to ordering-restriction errors. Without grouping, a simple fromToken also starts
     * aggregate collection and sets nonLocal, and if neither a filter nor havingToken exists it
     * also starts the predicate list and clears orderClause. The having clause is built last,
     * after the builder's error mode is set.
     */
    void resolveOrderingClauses() {
        Token groupToken = parser.find(104);
        Token havingToken = parser.find(105);
        if (groupToken != null) {
            if (request.requiresLock()) {
                throw groupToken.error(Messages.CLAUSE_NOT_ALLOWED.create(groupToken.getLabel()));
            }
            compileState.aggregateList = new ObjectList(4);
            compileState.groupClause = expressionBuilder.buildList(groupToken, true);
            compileState.rootClause.setNode(compileState.groupClause);
            expressionBuilder.setErrors(Messages.ORDERING_RESTRICTION);
        } else if (fromToken != null && fromToken.isSimple()) {
            compileState.aggregateList = new ObjectList(4);
            if (filterToken == null && havingToken == null) {
                compileState.predicateList = new ObjectList(4);
                compileState.orderClause = null;
            }
            nonLocal = true;
            expressionBuilder.setErrors(Messages.ORDERING_RESTRICTION);
        }
        if (havingToken != null) {
            if (request.requiresLock()) {
                throw havingToken.error(Messages.CLAUSE_NOT_ALLOWED.create(havingToken.getLabel()));
            }
            compileState.rootClause.setNode(
                compileState.havingClause = expressionBuilder.buildList(havingToken, false));
        }
    }

    /**
     * limitToken must have two child operands, read in order and passed to program.setLimits;
     * locking kinds may not use it.
     */
    void applyLimits() {
        final Token limitToken = parser.find(168);
        if (limitToken == null) {  // No limit
            return;
        } else if (request.requiresLock()) {
            throw limitToken.error(Messages.CLAUSE_NOT_ALLOWED.create(limitToken.getLabel()));
        }

        Token t = limitToken.firstChild();
        Token u = t.next();
        program.setLimits(parseOperand(t), parseOperand(u));
    }

    void resolveFrom() {
        Token t = fromToken.firstChild();
        compileState.rootClause.setNode(compileState.selectClause = new ClauseNode(program, fromToken));
        // An optional leading token of type 161 sets nonLocal and is skipped.
        if (t.getType() == 161) {
            nonLocal = true;
            t = t.next();
        }

        Token hints = null;
        // The hint token sets hasNonLocal unless the definition allows non-local and the hint text
        // is exactly "non-local". Either way the token is kept for the non-local clause and
        // skipped.
        if (t.getType() == 94) {
            if (!(request.allowNonLocal && "non-local".equals(t.getText()))) {
                compileState.hasNonLocal = true;
            }
            hints = t;
            t = t.next();
        }

        Token e = parser.find(129);

        // Initialize the non-local collectors:
        if (compileState.hasNonLocal) {
            // These collectors exist only when hasNonLocal is set; parseColumn detects that mode
            // through nonLocalClause.
            compileState.nonLocalClause = new ClauseNode(program, hints);
            compileState.nonLocalList = new ObjectList(4);
        }

        // Create the result object:
        ResultNode[] results = parseColumns(t);
        // tupleResult takes precedence even for a single column; otherwise one column is used as
        // is and several are wrapped in an ArrayResult.
        if (request.tupleResult) {
            resultColumn = new TupleResult(null, Object.class, Object.class.getName(), results);
        } else if (results.length == 1) {
            resultColumn = results[0];
        } else {
            resultColumn = new ArrayResult(null, Object.class, Object.class.getName(), results);
        }

        if (e != null) {
            if (request.requiresLock()) {
                throw e.error(Messages.CLAUSE_NOT_ALLOWED.create(e.getLabel()));
            }
            // Under non-local hints the ordering clause gets stricter builder errors, unless the
            // system property below turns that off.
            if (compileState.hasNonLocal && !noDistinctOrderRestrictions) {
                expressionBuilder.setErrors(Messages.DISTINCT_ORDER_RESTRICTION);
            }
            compileState.orderClause = expressionBuilder.buildList(e, false);
            compileState.rootClause.setNode(compileState.orderClause);
        }
    }

    /**
     * Boolean.getBoolean is true only when the system property exists and equals "true" ignoring
     * case; it is read once at class load.
     */
    final static boolean noDistinctOrderRestrictions =
        Boolean.getBoolean("objectdb.temp.no-distinct-order-restrictions");

    /**
     * Works in two passes: the first counts sibling tokens that are not type 15, the second fills
     * the array in order. The fill loop advances t after every step and stops once count nodes are
     * stored. Example: siblings a, x (type 15), b yield [a, b].
     */
    ResultNode[] parseColumns(Token t) {
        int count = 0;
        // Tokens of type 15 are not counted, and the second loop skips them as well.
        for (Token u = t; u != null; u = u.next()) {  // Count projections:
            if (u.getType() != 15) {
                count++;
            }
        }
        ResultNode[] nodes = new ResultNode[count];
        for (int i = 0; i < count; t = t.next()) {
            if (t.getType() != 15) {
                nodes[i++] = parseColumn(t);
            }
        }
        return nodes;
    }

    ResultNode parseColumn(Token t) {
        String name;

        // For an aliased column the expression is the first child and the alias is the label of
        // its next sibling; otherwise the name is the unwrapped token's label.
        if (t.getType() == 75) {  // An aliased
            t = t.firstChild();
            name = t.next().getLabel();
        } else {
            name = t.unwrap().getLabel();
        }

        if (t.getType() == 122) {
            return parseConstructor(t, name);
        } else {
            QueryNode node = expressionBuilder.build(t);
            Class rClass;

            // In non-local mode the first node built goes to the non-local clause and is cached
            // under its token, then the token is built again for the select clause.
            if (compileState.nonLocalClause != null) {  // Compile a non-local filter expression:
                compileState.nonLocalClause.setNode(node);
                expressionBuilder.cacheNode(t, node);
                node = expressionBuilder.build(t);
            }

            compileState.selectClause.setNode(node);
            if (name != null) {
                // Register the alias:
                projection.putSymbol(name, node);
            }
            // An untyped node is treated as Object for the result column.
            rClass = node.getType();
            if (rClass == null) {
                rClass = Object.class;
            }
            if (TypeHelper.isUnsupported(rClass)) {
                throw Messages.UNSUPPORTED_TYPE.create(node.getType().getName(), name);
            } else if (node instanceof OidFilter) {
                ((OidFilter)node).enableIdMode();
                // OID filters are switched to id mode and yield a plain value column.
                return new ValueResult(name, node.getType());
            } else {
                if (node instanceof EmbeddedNode && ((EmbeddedNode)node).getToken().getType() > 1) {
                    return new CollectionResult(name, rClass);
                }
                // All alias layers are removed; the field name list then holds the variable's name
                // only when the column is a bare variable, and is empty otherwise.
                while (node instanceof AliasNode) {  // Unwrap alias nodes
                    node = ((AliasNode)node).getTarget();
                }
                String[] fieldNames =
                    node instanceof VariableNode ? new String[] {((VariableNode)node).getVariable().getName()} : TypeHelper.EMPTY_STRINGS;
                return new AttributeResult(name, rClass, fieldNames);
            }
        }
    }

    /**
     * Resolves a constructor expression to a ConstructorMapper, or to its single argument when the
     * constructor acts only as a cast.
     */
    ResultNode parseConstructor(Token t, String name) {
        InternalException.check(t.getType() == 122);
        String cName;
        Class c;
        t = t.firstChild();
        if (t.getType() == 6) {  // Qualified
            final Token s = t.firstChild();
            cName = s.unwrap().getLabel();
            t = s.next();  // Name or class
        } else {  // No prefix
            cName = t.getLabel();
            t = t.firstChild();
        }
        // Append additional name:
        if (t.getType() != 14) {
            // When the token after the name is not the argument list (type 14), one more dotted
            // segment is appended to the name.
            cName += "." + t.getLabel();
            t = t.next();
        }
        // A type hint that ends with the written name at a '.' or '$' boundary replaces it.
        // Example: hint "a.b.Point" with name "Point" gives i = 4 and charAt(3) = '.', so the hint
        // is used; hint "MyPoint" has 'y' there and is ignored.
        if (this.request.typeHint != null && request.typeHint.endsWith(cName)) {
            int i = request.typeHint.length() - cName.length();
            if (i > 0) {
                char c0 = request.typeHint.charAt(i-1);
                if (c0 == '.' || c0 == '$') {
                    // Use the hint instead of a short name:
                    cName = request.typeHint;
                }
            }
        }

        try {
            c = classResolver.resolveClass(cName, t);
            cName = c.getName();
        } catch (ClassLoadException tex) {
            // An unresolvable class leaves c as Object, while cName keeps the written name.
            c = Object.class;
        }
        InternalException.check(t.getType() == 14);
        ResultNode[] nodes = parseColumns(t.firstChild());

        // Map type casts with one result to attributes:
        if (nodes.length == 1) {
            // A single argument is returned unwrapped when its type name equals the class name, or
            // when it is an attribute whose negative type code equals the class's code.
            if (cName.equals(nodes[0].getType().getName())) {
                return nodes[0];
            } else if (nodes[0] instanceof AttributeResult) {
                final AttributeResult srb = (AttributeResult)nodes[0];
                final int tc = ValueUtil.codeOf(c);
                if (tc < 0 && tc == srb.getTypeCode()) {
                    return nodes[0];  // One compatible attribute
                }
            }
        }

        // Replace an abstract Map type with HashMap:
        if ((c.getModifiers() & Modifier.ABSTRACT) != 0 && Map.class.isAssignableFrom(c)) {
            // Reflection reports interfaces as ABSTRACT too, so both Map itself and abstract Map
            // classes become HashMap.
            c = HashMap.class;
            cName = c.getName();
        }
        return new ConstructorMapper(name, c, cName, nodes);
    }

    /**
     * Turns a limit operand into a register: a numeric literal becomes a constant RegisterValue
     * named by its text (literal 10 gives "10"), and an argument or parameter yields its
     * Parameter, typed long when it has no type yet.
     */
    RegisterField parseOperand(Token t) {
        final int type = t.getType();
        if (type == 2) {  // Number
            final Object data = t.getValue();
            if (data instanceof Number) {
                RegisterValue rv = new RegisterValue(program, String.valueOf(data));
                rv.setObject(data);
                return rv;
            } else {
                throw t.error(Messages.INVALID_OPERAND.create(String.valueOf(t.getValue())));
            }
        } else if (type == 1 || type == 7 || type == 8) {  // Argument or parameter
            QueryNode argument = expressionBuilder.build(t);
            if (argument.getRegister() instanceof Parameter) {
                Parameter rv = (Parameter)argument.getRegister();
                if (rv.getJavaType() == null) {
                    // Default to long when no type is known:
                    rv.setJavaType(long.class);
                }
                return rv;
            }
        }
        // Also reached for argument tokens whose register is not a Parameter.
        throw t.error(Messages.INVALID_OPERAND.create(t.getLabel()));
    }

    /**
     * Log tree holding the query, the symbol table and the compile state, written by compile when
     * debugging is on.
     */
    public LogNode describeCompilation() {
        LogNode node = new LogNode("queryCompilation");
        node.addAttribute("query", request);
        node.appendChild(projection.toLogTree());
        node.appendChild(compileState.toLogNode());
        return node;
    }
}
