package com.fenvedex.o;

import com.fenvedex.core.ObjectHelper;
import com.fenvedex.core.ObjectList;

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
    private BIT bits;
    private boolean future;
    private final ObjectList plans;
    private boolean active;
    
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
     * is always true unless qcd.filtered is set.
     */
    boolean analyze(final QUN n, final QCD qcd, final PRG prg) {
        final VariableSet types = prg.getTypeVars();
        future = qcd.hasFuture(variable);
        boolean added = false;
        futureVars = new VariableSet(prg, false);
        
        if (n instanceof ANN) {
            QUN m = ((ANN)n).getFirst();
            do {
                if (!covers(m))  { /* avoid */ } else {
                    final BIT bits1 = m.getBits();
                    if (bits == null) {
                        // The first covered conjunct's bits are copied, so the later or and the
                        // and below never change the node's own bits.
                        bits = bits1.copy();
                    } else {
                        bits.or(bits1);
                    }
                    futureVars.addAll(m.getFutureVars());
                    added = true;
                }
                // A conjunct covered only by the outer variables can still mark this step as added
                // or future.
                if (m.isCoveredBy(outerVars, types))  {
                    if (m.getVars().contains(variable)) {
                        added = true;
                    }
                    if (m.getFutureVars().contains(variable)) {
                        future = true;
                    }
                } 
            } while ((m = m.getNext()) != null);
           
        } else if (n != null) {
            if (!covers(n))  { /* avoid */ } else {
                bits = n.getBits();
                if (bits != null) {
                    bits = bits.copy();
                }
                futureVars.addAll(n.getFutureVars());
                added = true;
            }
            if (n.isCoveredBy(outerVars, types))  {
                if (n.getVars().contains(variable)) {
                    added = true;
                }
                if (n.getFutureVars().contains(variable)) {
                    future = true;
                }
            }
        }
        
        if (bits != null) {
            // Narrows the gathered bits to those of this step's variable.
            bits.and(variable.getBits());
        }
        // Only future variables that this step already has bound are kept.
        futureVars.retainAll(boundVars);

        return !qcd.filtered || added || future || bits != null;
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
    
    BIT getBits() {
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
    
    boolean matchesOuter(final QUN qun) {
        return qun.matches(variable, boundVars, outerVars);
    }
    
    boolean covers(final QUN qun) {
        return qun.isCoveredBy(boundVars, outerVars);
    }
    
    public void activate() {
        active = true;
    }
    
    public void deactivate() {
        active = false;
    }
    
    void emit(final PLL collector, final PLN plan) {
        // A plan is recorded here only in debug mode while the step is active; the collector
        // always receives it.
        if (plans != null && active) {
            plans.add(plan);
        }
        collector.add(plan);
    }
    
    public LGN describe() {
        final LGN s = new LGN("step");
        // Written as "(a,b)+c": the bound variables, then this step's variable.
        s.setAttribute("vars", "("+boundVars+")+"+variable);
        s.setAttribute("future", future);
        final PLN[] allPlans = new PLN[plans.size()];
        plans.toArray(allPlans);
        ObjectHelper.sort(allPlans);
        for (final PLN p: allPlans) {
            s.addChild(p.toLog(false));
        }
        return s;
    }

}
