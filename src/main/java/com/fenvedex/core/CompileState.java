package com.fenvedex.core;

/**
 * Mutable state shared by the compiler stages. Clause nodes are set before compile(); the derived
 * fields are filled during it.
 */
final class CompileState {
    //
    // COMPILE STATE - Compiler methods read and update the query state fields
    //

    ClauseNode rootClause, selectClause, whereClause, fetchClause, orderClause, havingClause, groupClause;
    // DISTINCT: the clause its columns are first built into, the (empty) aggregate list of its
    // grouping, and whether DISTINCT was written in the query
    ClauseNode nonLocalClause;
    ObjectList nonLocalList;
    boolean hasNonLocal;
    ObjectList predicateList, joinList; // aggregates read directly (ReadPlan), join aggregates
    ObjectList aggregateList; // aggregates computed per group
    boolean initialNullable, nullable;
    ClockRef clockRef;
    ResultMapping resultPlan, finalPlan;
    ResultMapping resultKey;
    ObjectList registers; // result registers (select and fetch)
    VariableSet targets;
    BitArray boundVars;
    boolean mergeHint; // merges may run batched (they drop duplicate rows): only under DISTINCT
    final IndexHints hints = new IndexHints(5,1);

    LogChannel logger;
    boolean debugEnabled;

    public CompileState(Config cfg) {
        logger = cfg.getLogger("query.compiler");
        debugEnabled = logger.isLoggable(100);
    }

    //
    // COMPILING
    //

    void compile(QueryProgram prg) {
        // Prepares the query tree for evaluation
        rootClause.init();

        // Move join aggregates from the predicate list to the join list
        if (joinList != null) {
            // Walks backwards so remove(i) does not shift entries not yet visited. Requires
            // predicateList whenever joinList is set.
            int i=predicateList.size();
            while(i-->0) {
                AggregateNode node = (AggregateNode) predicateList.get(i);
                if (node.isJoinAggregate()) {
                    predicateList.remove(i);
                    joinList.add(node);
                }
            }
        }

        // Collect variables and navigations (select, fetch, group, having or order fields)
        collectGlobals(prg);

        // Collect fields that are compared for equality
        optimizeJoins();

        // Get result and final result plan from the select and join clauses
        clockRef = selectClause.getCollector();
        resultPlan = (selectClause).getResultMapping();
        resultKey = resultPlan; // the value of a result row
        // With a join, the final plan is the join mapping followed by the select mapping.
        // Otherwise it is the same object as resultPlan.
        if (fetchClause != null) {
            finalPlan = fetchClause.getResultMapping();
            finalPlan.append(resultPlan);
        }
        else {
            finalPlan = resultPlan;
        }

        // Detect nullable result
        if (fetchClause != null) {
            nullable = false;
        }
        else {
            nullable = initialNullable;
            // Predicates override initialNullable: the result is nullable only if every predicate
            // aggregate is. An empty list keeps initialNullable.
            if(predicateList != null && !predicateList.isEmpty()) {
                // Nullable only if all predicate aggregates are nullable
                nullable = true;
                int i=predicateList.size();
                while(i-->0) {
                    AggregateNode aggr = (AggregateNode)predicateList.get(i);
                    nullable &= aggr.isNullable();
                }
            }
        }

        mergeHint = nonLocalList != null;

        // Collect the result registers (fetched rows and select columns)
        registers = new ObjectList(4);
        addRegisters(fetchClause);
        addRegisters(selectClause);

        // Direct reads (read plans, whose cursor gives the one aggregated row) only when every
        // aggregate can be read from an extent or index (isIndexable sets its trees); otherwise
        // the aggregates are computed by the grouping over the scan (aggregateList).
        for (int i = (predicateList == null) ? 0 : predicateList.size(); i-- > 0; )
            if (!((AggregateNode) predicateList.get(i)).isIndexable()) {
                predicateList = null;
                break;
            }
    }

    void addRegisters(ClauseNode clause) {
        if (clause == null) return;
        for (QueryNode node = clause.getFirstOperand(); node != null; node = node.getNext()) {
            RegisterField reg = node.getRegister();
            int i = registers.size();
            while (i-- > 0 && registers.get(i) != reg);
            if (reg != null && i < 0) registers.add(reg);
        }
    }

    /**
     * True if the results come from direct aggregate reads only, with no row scan.
     */
    boolean isEmptyResult() {
        return predicateList != null && !predicateList.isEmpty();
    }

    /**
     * Every resolveVars call adds its slot bits to the same boundVars BIT.
     */
    void collectGlobals(QueryProgram prg){
        targets = new VariableSet(prg,false);
        boundVars = new BitArray();
        targets.addAll(selectClause.resolveVars(boundVars));

        if(fetchClause != null) targets.addAll(fetchClause.resolveVars(boundVars));
        if(havingClause != null) targets.addAll(havingClause.resolveVars(boundVars));
        if(groupClause != null) targets.addAll(groupClause.resolveVars(boundVars));
        if(orderClause != null) targets.addAll(orderClause.resolveVars(boundVars));
    }

    void optimizeJoins(){
        // Nothing to do without the clause
        if(whereClause == null) return;

        // Find fields that are compared in the clause conditions
        QueryNode e1 = whereClause.getFirstOperand();
        if(e1 instanceof AndNode) e1 = ((AndNode)e1).getFirstOperand();
        // continue inside do-while jumps to the while test, so the next operand is still examined.
        do {
            // Check that expression is a comparison
            if (!(e1 instanceof ComparisonExpression)) continue;
            
            // Check the comparison operator
            ComparisonExpression cmp = (ComparisonExpression) e1;
            int op = cmp.getOperator();
            if (op != 21 && op != 22) continue;

            // Check for local field used in comparison
            QueryNode caller, arg;
            caller = cmp.getFirstOperand();
            arg = caller.getNext();
            // The field side's register is recorded when the other side is constant, in either
            // order.
            if (caller.isConstant() && arg instanceof FieldNode)
                hints.add(arg.getRegister());
            else if (arg.isConstant() && caller instanceof FieldNode)
                hints.add(caller.getRegister());
        } while ((e1 = e1.getNext()) != null);
    }

    /**
     * Added to each list that exists; with neither list the call has no effect.
     */
    void addAggregate(AggregateNode aggr){
        if(aggregateList != null)
            aggregateList.add(aggr);
        if(predicateList != null)
            predicateList.add(aggr);
    }

    boolean hasFuture(VAR var){
        // Search in preprocessed globals first
        if(targets.contains(var)) return true;
        // Search in navigation register (slot bits: the variable's own and its navigations')
        return boundVars.overlaps(var.getBits());
    }

    int globalCount(){
        return targets.count();
    }

    /**
     * True only when a join list exists and no predicate aggregates remain.
     */
    boolean hasAggregates() {
        if (joinList != null)
            return (predicateList.isEmpty());
        return false;
    }

    //
    // LOGGING & REPORTING
    //

    public LogNode toLogNode() {
        LogNode lnode = new LogNode("queryCompData");
        lnode.appendChild(rootClause.toLogNode());
        LogNode globals = lnode.addChild("globals");
        globals.addAttribute("globalVariables", targets);
        globals.addAttribute("globalNavigations", boundVars);
        return lnode;
    }

}
