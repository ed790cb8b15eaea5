/*
 * Records the names declared while a query clause is compiled: parameters and variables go into
 * ordered lists and into one map keyed by name, which lookup searches. Argument parameters are
 * keyed with a ':' prefix, and at levels other than 1 each variable is also keyed under '*' plus
 * its lower-cased name, so lookup can fall back to a case-insensitive match. bindParameters,
 * parseFetch and resolveName read parse tokens and add entries, while bindVariable also hands
 * joins to the compiler context. toVariableArray and toParameterArray finish every entry once
 * binding is done.
 */
package com.fenvedex.core;

import com.fenvedex.spi.OType;

final class SymbolTable {

    final QueryCompiler2 context;
    final int level;
    final ClassResolver valueParser;
    final QueryProgram session;

    ObjectList variables;
    boolean assigned;
    ObjectList parameters;
    boolean declared;
    ObjectHashMap symbols;
    boolean resolving;
    boolean fetching;

    public boolean isFetching() { return fetching; }

    SymbolTable(QueryCompiler2 context, int level, ClassResolver valueParser, QueryProgram session) {
        this.variables = new ObjectList(4);
        this.parameters = new ObjectList(4);
        this.symbols = new ObjectHashMap(11, 0.5F);
        this.context = context;
        this.level = level;
        this.valueParser = valueParser;
        this.session = session;
    }

    /**
     * The do-while reads the first child before testing it, so a node of type 165 is expected to
     * hold at least one declaration. Setting declared makes declareParameter reject argument
     * parameters at level 1.
     */
    public void bindParameters(Token root) {

        // 165: list of declared parameters
        Token list = root.findChild(165);
        if (list == null)
            return;

        Token decl = list.firstChild();
        do {
            String name = decl.getText();
            Token type = decl.firstChild();
            Class c = valueParser.resolveClass(type.getText(), type);
            addParameter(name, c, false);
        }
        while ((decl = decl.next()) != null);

        declared = true;
    }

    /**
     * Binds the variables of the clause and returns a fetch node for anonymous bindings, or null if there are none.
     */
    public ClauseNode parseFetch(Token root) {

        ClauseNode fetch = null;

        Token list = root.findChild(103);
        if (list == null)
            return null;

        // A do-while walks the sibling chain, handling each binding under node type 103 in order.
        Token fetchToken = list.firstChild();
        do {
            // binding under a generated variable name
            if (fetchToken.getType() == 102) {
                try {
                    fetching = true;
                    VAR var = bindVariable(nextTempName(), fetchToken, fetchToken, true);
                    if (var != null) {
                        if (fetch == null)
                            fetch = new ClauseNode(session, "fetch");
                        var.setFetched();
                        fetch.setNode(context.expressionBuilder.bindRow(var, fetchToken));
                    }
                    continue;
                }
                finally {
                    fetching = false;
                }
            }

            String name = fetchToken.getText();
            Token init = fetchToken.firstChild();

            // Types 106 and 110 bind without a linear join, 113 binds with one, and any other
            // initializer is resolved as a class name by assign.
            switch (init.getType()) {

                case 106:
                case 110:
                    bindVariable(name, fetchToken, init, false);
                    break;
                case 113:
                    bindVariable(name, fetchToken, init, true);
                    break;
                default:
                    assign(name, fetchToken, init);
            }

            // Once any name other than "this" is bound, resolveName refuses at level 1 to create
            // an implicit variable.
            if (!"this".equals(name))
                assigned = true;
        }
        while ((fetchToken = fetchToken.next()) != null);

        return fetch;
    }

    Parameter declareParameter(Token parameterToken) {

        // At level 1, an argument parameter after an explicit parameter list is reported as a
        // mixed declaration.
        if ((level == 1) && declared)
            throw parameterToken.error(Messages.mixedDeclarations.create());
        return addParameter(parameterToken.getText(), null, true);
    }

    Parameter addParameter(String name, Class type, boolean argument) {

        Parameter param = new Parameter(session, name, type);
        parameters.add(param);
        // The ':' prefix keeps an argument ":x" and a declared parameter "x" under separate keys.
        if (argument)
            name = ':' + name;
        symbols.put(name, param);
        return param;
    }

    void assign(String name, Token fetchToken, Token init) {

        try {
            String memberName = init.getText();
            Class type = valueParser.resolveClass(memberName, init);
            // A variable is marked as a cartesian range only when its initializer token has no
            // children.
            boolean cart = init.firstChild() == null;
            addVariable(name, type, cart, null);
        }
        catch (ClassLoadException e) {
            // The failure is reported against the initializer token and then rethrown.
            init.error(e);
            throw e;
        }
    }

    VAR bindVariable(String name, Token token, Token fetchToken, boolean linearJoin) {

        Token navToken = fetchToken.firstChild();
        QueryNodeBuilder expressionBuilder = context.expressionBuilder;

        // resolving is true only while the navigation expression is built.
        resolving = linearJoin;
        QueryNode nav = expressionBuilder.build(navToken);
        resolving = false;

        // A plain variable is registered again under the new name and is not added to variables a
        // second time.
        if (nav instanceof VariableNode) {
            VAR var = ((VariableNode)nav).getVariable();
            symbols.put(name, var);
            if (linearJoin)
                var.setLinear();
            return var;
        }
        else if (nav instanceof NavRef) {
            NAV collection = (NAV)((NavRef)nav).getNavigation();
            VAR var = addVariable(name, collection.getMember().getValueType().getSysType(), true, collection);

            if (linearJoin)
                var.setLinear();

            QueryNode join;
            // For a constant navigation the join links the collection's row with the variable's
            // row. Otherwise the variable's row is chained before the navigation and wrapped as a
            // comparison of kind 21.
            if (nav instanceof ConstantNode) {
                join = new JoinNode(fetchToken, linearJoin, expressionBuilder.bindRow(collection, fetchToken), expressionBuilder.bindRow(var, token));
            }
            else {
                QueryNode row = expressionBuilder.bindRow(var, token);
                row.setNext(nav);
                join = ComparisonExpression.createComparison(fetchToken, 21, row);
            }

            context.addJoin(join);
            return var;
        }

        // Any other node kind cannot be bound, and the error names the leaf text of the
        // navigation.
        throw navToken.getLeaf().error(Messages.invalidBinding.create(fetchToken.firstChild().getLeaf().getText()));
    }

    VAR resolveName(CollectionVariable collection, Token token) {

        // Implicit variables are created only below level 2 and only for tokens of type 1.
        if ((level == 2) || (token.getType() != 1))
            return null;

        String name = token.getText();

        Object var = lookup(name);
        // A name already bound to something other than a VAR, such as a parameter, yields null.
        if (var != null) {
            if (var instanceof VAR) {
                ((VAR)var).setCollection(collection);
                return (VAR)var;
            }
            return null;
        }

        // An identifier can't be used for a variable if it represents a keyword or a member name
        if (Keywords.isReserved(name, level))
            return null;
        // A name that is a member of the entity type of "this" is treated as a member reference,
        // not as a new variable.
        Object thisVar = lookup("this");
        if ((thisVar instanceof VAR) && ((EntityType)((VAR)thisVar).getType()).getMembers().getMemberByName(name) != null)
            return null;

        // The value class stays Object unless the collection member's type is multi-valued, in
        // which case its value type's class is used.
        Class valueClass = Object.class;
        OType elementType = collection.getMember().getType();
        if (elementType.isMulti())
            valueClass = ((ContainerType)elementType).getValueType().getSysType();

        if ((level == 1) && assigned)
            throw token.error(Messages.mixedDeclarations.create());

        return addVariable(name, valueClass, true, collection);
    }

    VAR createVariable(Class elementClass, NAV collection) {
        return addVariable(nextTempName(), elementClass, true, collection);
    }

    /**
     * Tries v$1, v$2 and so on; if v$1 and v$2 are already bound, v$3 is returned.
     */
    String nextTempName() {
        int id = 1;
        for (;;) {
            String tempName = "v$" + id;
            if (lookup(tempName) == null)
                return tempName;
            id++;
        }
    }

    VAR addVariable(String name, Class c, boolean mutable, NAV collection) {
        // A variable's index is its position in variables, so indexes run 0, 1, 2 in order of
        // addition.
        int index = variables.size();
        VAR var = new VAR(session, index, name, c, mutable);
        if (collection instanceof CollectionVariable)
            var.setCollection((CollectionVariable)collection);
        variables.add(var);
        symbols.put(name, var);
        if (level != 1)
            symbols.put('*' + name.toLowerCase(), var);
        return var;
    }

    public void putSymbol(String name, QueryNode symbol) {
        symbols.put(name, symbol);
    }

    Object lookup(String name) {

        // At level 2 a variable added as "name" is also found for "Name" through the key "*name".
        Object var = symbols.get(name);
        if ((var == null) && (level != 1))
            var = symbols.get('*' + name.toLowerCase());

        // the first variable stands in for an undefined 'this'
        if ((var == null) && "this".equals(name) && (variables.size() > 0))
            return variables.get(0);

        return var;
    }

    /**
     * Each variable is completed before the array is returned, so call this only after all
     * bindings exist.
     */
    public VAR[] toVariableArray() {
        int j = variables.size();
        VAR[] vars = new VAR[j];
        variables.toArray(vars);
        for (int i = 0; i < j; i++)
            vars[i].complete();
        return vars;
    }

    /**
     * Each parameter is sealed as it is copied out, in declaration order.
     */
    public Parameter[] toParameterArray() {
        int j = parameters.size();
        Parameter[] params = new Parameter[j];
        parameters.toArray(params);
        for (int i = 0; i < j; i++)
            params[i].seal();
        return params;
    }

    public LogNode toLogTree() {
        LogNode logNode = new LogNode("symbolManager");

        LogNode node = logNode.addChild("parameters");
        int j = parameters.size();
        for (int i = 0; i < j; i++)
            node.appendChild(((Parameter)parameters.get(i)).toLogEntry());

        node = logNode.addChild("variables");
        j = variables.size();
        for (int i = 0; i < j; i++)
            node.appendChild(((VAR)variables.get(i)).toLogNode());

        return logNode;
    }

}
