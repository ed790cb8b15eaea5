package com.fenvedex.core;

/**
 * Mutable state shared by the compiler stages. Clause nodes are set before compile(); the derived
 * fields are filled during it.
 */
final class CompileState {
    //
    // COMPILE STATE - Compiler methods read and update the query state fields
    //

    ClauseNode mainNode, selectNode, filterNode, joinNode, sortNode, limitNode, offsetNode, groupNode;
    ObjectList predicateList, joinList;
    ObjectList aggregateList; // temporary list of ranked aggregate operators
    boolean initialNullable, nullable;
    ClockRef resultNode;
    ResultMapping resultPlan, finalPlan;
    VarRules globalVariables;
    BIT globalNavigations;
    final IndexHints distinctKeys = new IndexHints(5,1);

    LogChannel queryConfig;
    boolean traceEnabled;

    public CompileState(Config cfg) {
        queryConfig = cfg.getLogger("query.compiler");
        traceEnabled = queryConfig.isLoggable(100);
    }

    //
    // COMPILING
    //

    void compile(QueryProgram prg) {
        // Prepares the query tree for evaluation
        mainNode.compile();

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

        // Collect variables and navigations (select, filter or order fields)
        collectGlobals(prg);

        // Collect fields that are compared for equality
        optimizeJoins();

        // Get result and final result plan from the select and join clauses
        resultNode = selectNode.getResultNode();
        resultPlan = (selectNode).getResultMapping();
        // With a join, the final plan is the join mapping followed by the select mapping.
        // Otherwise it is the same object as resultPlan.
        if (joinNode != null) {
            finalPlan = joinNode.getResultMapping();
            finalPlan.append(resultPlan);
        }
        else {
            finalPlan = resultPlan;
        }

        // Detect nullable result
        if (joinNode != null) {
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
    }

    /**
     * Every prepare call adds to the same globalNavigations BIT.
     */
    void collectGlobals(QueryProgram prg){
        globalVariables = new VarRules(prg,false);
        globalNavigations = new BIT();
        globalVariables.addAll(selectNode.prepare(globalNavigations));

        if(joinNode != null) globalVariables.addAll(joinNode.prepare(globalNavigations));
        if(offsetNode != null) globalVariables.addAll(offsetNode.prepare(globalNavigations));
        if(groupNode != null) globalVariables.addAll(groupNode.prepare(globalNavigations));
        if(limitNode != null) globalVariables.addAll(limitNode.prepare(globalNavigations));
    }

    void optimizeJoins(){
        // Nothing to do without the clause
        if(sortNode == null) return;

        // Find fields that are compared in the clause conditions
        QueryNode e1 = sortNode.getFirstOperand();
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
                distinctKeys.add(arg.getRegister());
            else if (arg.isConstant() && caller instanceof FieldNode)
                distinctKeys.add(caller.getRegister());
        } while ((e1 = e1.getNext()) != null);
    }

    /**
     * Added to each list that exists; with neither list the call has no effect.
     */
    void addAggregate(AggregateNode aggr){
        if(aggregateList != null)
            aggregateList.add(new AggregateNode.Ranked(null, aggr));
        if(predicateList != null)
            predicateList.add(aggr);
    }

    boolean isGlobalVariable(VAR var){
        // Search in preprocessed globals first
        if(globalVariables.contains(var)) return true;
        // Search in navigation register
        BIT nav = globalNavigations.copy();
        nav.retain(var.getIndex());
        return nav.count() > 0;
    }

    int globalCount(){
        return globalVariables.size();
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
        lnode.addChild(mainNode.toLogNode());
        LogNode globals = lnode.createChild("globals");
        globals.setAttribute("globalVariables", globalVariables);
        globals.setAttribute("globalNavigations", globalNavigations);
        return lnode;
    }

}
