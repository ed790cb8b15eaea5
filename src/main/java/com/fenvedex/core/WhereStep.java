package com.fenvedex.core;

/**
 * One step in a chain linked through next; its variable is bound given boundVars, which are the
 * outer variables without that variable.
 */
final class WhereStep {
    
    private final VAR variable;
    private final VariableSet boundVars;
    private final VariableSet outerVars;
    private WhereStep next;
    private VariableSet futureVars;
    private BitArray bits;
    private boolean future;
    private final ObjectList plans;
    private boolean active;
    private QueryProgram program;
    
    WhereStep(final VariableSet outerVars, final VAR variable, final boolean debug, WhereStep next) {
        this.variable = variable;
        this.outerVars = outerVars;
        // Copied so that removing the variable leaves the caller's outerVars unchanged.
        this.boundVars = new VariableSet(outerVars);
        this.boundVars.remove(variable);
        this.next = next;
        // Plans are kept only in debug mode; otherwise the list is null.
        this.plans = debug ? new ObjectList<>(4) : null;
    }
    
    /**
     * Gathers bits and future variables from the conjuncts of n covered by this step. The result
     * is always true.
     */
    boolean analyze(final QueryNode n, final CompileState qcd, final QueryProgram prg) {
        program = prg;
        final VariableSet types = prg.getTypeVars();
        future = qcd.hasFuture(variable);
        futureVars = new VariableSet(prg, false);
        
        if (n instanceof AndNode) {
            QueryNode m = ((AndNode)n).getFirstOperand();
            do {
                if (!covers(m))  { /* avoid */ } else {
                    final BitArray bits1 = m.getExt();
                    if (bits == null) {
                        // The first covered conjunct's bits are copied, so the later or and the
                        // and below never change the node's own bits.
                        bits = bits1.copy();
                    } else {
                        bits.union(bits1);
                    }
                    futureVars.addAll(m.getDirectVars());
                }
                // A conjunct covered only by the outer variables can still mark this step as
                // future.
                if (m.isCovered(outerVars, types))  {
                    if (m.getDirectVars().contains(variable)) {
                        future = true;
                    }
                } 
            } while ((m = m.getNext()) != null);
           
        } else if (n != null) {
            if (!covers(n))  { /* avoid */ } else {
                bits = n.getExt();
                if (bits != null) {
                    bits = bits.copy();
                }
                futureVars.addAll(n.getDirectVars());
            }
            if (n.isCovered(outerVars, types))  {
                if (n.getDirectVars().contains(variable)) {
                    future = true;
                }
            }
        }
        
        if (bits != null) {
            // Narrows the gathered bits to those of this step's variable.
            bits.retainAll(variable.getBits());
        }
        // Only future variables that this step already has bound are kept.
        futureVars.retainAll(boundVars);

        // The compiler has no filtered mode, so every step is usable (a variable that no
        // condition references, as in a cartesian FROM, must still be planned).
        return true;
    }
    
    public VAR getVariable() {
        return variable;
    }
    
    /**
     * Returns the outer variables of this step, excluding this step's variable.
     * @return the outer variables excluding this step's variable
     */
    VariableSet getBoundVars() {
        return boundVars;
    }

    public WhereStep getNext() {
        return next;
    }
    
    VariableSet getFutureVars() {
        return futureVars;
    }
    
    BitArray getBits() {
        return bits;
    }
    
    public boolean isFuture() {
        return future;
    }
    
    boolean isComplete() {
        return variable.isBoundBy(boundVars);
    }
    
    boolean hasNoBoundVars() {
        return boundVars.isEmpty();
    }
    
    boolean matchesOuter(final QueryNode qun) {
        return qun.matchesVars(variable, boundVars, outerVars);
    }
    
    boolean covers(final QueryNode qun) {
        return qun.isCovered(boundVars, outerVars);
    }
    
    public void activate() {
        active = true;
    }
    
    public void deactivate() {
        active = false;
    }
    
    /**
     * The plans that bind this step's variable without a scan of stored objects: the elements of
     * the collection that a collection variable walks (valid after analyze); for a LEFT JOIN
     * (linear) variable, with a NULL row when the collection is empty.
     */
    QueryPlan[] getPlan() {
        if (!variable.getType().isEntityOrObject() && variable.getCollection() != null) {
            QueryPlan plan = new BasePlan(program, variable, null, variable.getCollection().getSlot());
            return new QueryPlan[] {variable.linear ? new OptionalPlan(plan) : plan};
        }
        return new QueryPlan[0];
    }
    
    void emit(final PlanList collector, final QueryPlan plan) {
        // A plan is recorded here only in debug mode while the step is active; the collector
        // always receives it.
        if (plans != null && active) {
            plans.add(plan);
        }
        collector.add(plan);
    }
    
    public LogNode describe() {
        final LogNode s = new LogNode("step");
        // Written as "(a,b)+c": the bound variables, then this step's variable.
        s.addAttribute("vars", "("+boundVars+")+"+variable);
        s.addAttribute("future", future);
        final QueryPlan[] allPlans = new QueryPlan[plans.size()];
        plans.toArray(allPlans);
        ObjectHelper.sort(allPlans);
        for (final QueryPlan p: allPlans) {
            s.appendChild(p.toLog(false));
        }
        return s;
    }

}
