package com.fenvedex.core;

import java.util.Collection;
import java.util.Date;
import java.util.Map;

/**
 * A node of a compiled query expression. It holds its register, its parent link, variable sets and
 * the nearest ancestor that owns a collector.
 */
public abstract class QueryNode implements ClockRef, Disposable {

    // ----------------------------------------------------------------------------------------------------
    //          Fields
    // ----------------------------------------------------------------------------------------------------

    final QueryProgram program;
    final int index;
    final Token token;

    Register reg;
    QueryNode parent;
    QueryNode candidate; // nearest ancestor that has a collector
    VarRules vars;
    VarRules directVars;
    Bits ext;
    /**
     * One slot per program variable. Unset slots are read as Bits.EMPTY through getBit.
     */
    Bits[] bits;

    // ----------------------------------------------------------------------------------------------------
    //          Constructor
    // ----------------------------------------------------------------------------------------------------

    QueryNode(QueryProgram program, Token token) {

        this.program = program;
        // Captures the context index current at construction, not at init.
        this.index = program.getContext().index;
        this.token = token;
    }

    /**
     * Must run after setParent, because candidate is derived from the parent chain. The bits array
     * is sized from the program's variable count at this point.
     */
    public void init() {

        vars = new VarRules(program, false);
        directVars = new VarRules(program, false);
        bits = new Bits[program.getVariables().length];

        // find the nearest ancestor that has a collector
        candidate = parent;
        while (candidate != null && candidate.getCollector() == null) {
            candidate = candidate.parent;
        }
    }

    public abstract VarRules resolveVars(Bits ext);

    /**
     * Infers a parameter type from the other side of a binary expression. Only when exactly one
     * register is an untyped Parameter does it take the other node's type. When both or neither
     * are untyped, nothing changes.
     */
    static void fixParams(QueryNode node1, QueryNode node2) {

        Register reg1 = node1.getRegister();
        boolean u1 = reg1 instanceof Parameter && ((Parameter) reg1).getType() == null;

        Register reg2 = node2.getRegister();
        boolean u2 = reg2 instanceof Parameter && ((Parameter) reg2).getType() == null;

        if (u1 == u2) return;

        if (u1) {
            ((Parameter)reg1).setType(node2.getType());
        } else {
            ((Parameter)reg2).setType(node1.getType());
        }
    }

    // ----------------------------------------------------------------------------------------------------
    //          Methods
    // ----------------------------------------------------------------------------------------------------

    public QueryNode bind(Variable var) { return this; }

    public final Token getToken() { return token; }

    public final Register getRegister() { return reg; }

    /**
     * Counts this node itself, so a root node has depth 1.
     */
    public final int depth() {

        int depth = 0;

        for (QueryNode node = this; node != null; node = node.parent) {
            depth++;
        }

        return depth;
    }

    public boolean isMulti() { return false; }

    public abstract Class getType();

    public boolean isOfType(Class cls) {

        Class localCls = getType();

        // Arrays are accepted wherever a Collection is required.
        if (localCls.isArray() && cls == Collection.class) return true;

        return TypeHelper.isAssignableFrom(cls, localCls);
    }

    public boolean isContainerOf(Class cls, Class elementCls) {

        return isOfType(cls);
    }

    public final boolean isBoolean() {

        return isOfType(Boolean.class) || TypeHelper.isBoolean(getType(), true);
    }

    public final boolean isInteger() {

        return isOfType(Integer.class) || TypeHelper.isInteger(getType(), true);
    }

    public final boolean isNumeric() {

        return isOfType(Double.class) || TypeHelper.isNumeric(getType(), true);
    }

    public final boolean isString() {

        if (isOfType(String.class)) return true;

        Class cls = getType();

        // Object and char types are also treated as string-compatible.
        return cls == Object.class || cls == Character.TYPE || cls == Character.class;
    }

    public final boolean isDate() {

        return isOfType(Date.class);
    }

    public final boolean isCollectionOf(Class elementCls) {

        return isContainerOf(Collection.class, elementCls);
    }

    public final boolean isMap() {

        return isOfType(Map.class);
    }

    public final boolean isCollectionOrMap() {

        return isCollectionOf(Object.class) || isMap();
    }

    public final void setValue(Value val) {

        reg.setValue(val);
    }

    final void copyFrom(Register other) {

        reg.copyFrom(other);
    }

    final void setObject(Object value) {

        reg.setObject(value);
    }

    final void setBoolean(boolean value) {

        reg.setBoolean(value);
    }

    final void setNull() {

        reg.setValue(NullValue.INSTANCE);
    }

    public final void setParent(QueryNode parent) { this.parent = parent; }

    public final QueryNode getParent() { return parent; }

    public final VarRules getVars() { return vars; }
    public final VarRules getDirectVars() { return directVars; }

    public boolean matchesVars(Variable var, VarRules subVars, VarRules expVars) {

        return false;
    }

    public final Bits getExt() { return ext; }
    public final Bits getBit(int i) { Bits b = bits[i]; return b != null ? b : Bits.EMPTY; }

    public final boolean hasAllVars() {

        return vars.hasAll();
    }

    public final boolean hasNoVar(Variable var) {

        return !vars.contains(var);
    }

    /**
     * False if vars uses any variable outside allVars. Also false if coveredVars is incomplete yet
     * already contains every variable of vars.
     */
    public final boolean isCovered(VarRules coveredVars, VarRules allVars) {

        if (!allVars.containsAll(vars)) return false;
        if (!coveredVars.hasAll() && coveredVars.containsAll(vars)) return false;

        return true;
    }

    public boolean matches(Object value) {

        // Identity check against the register object, not a value comparison.
        return reg == value; // reference comparison
    }

    public int cost(IndexDescriptor descriptor, boolean uniqueVarsEnforced) {

        // -1 is the default when a node offers no cost for the index.
        return -1;
    }

    public int getCost() { return 1; }

    public double getEstimateFactor() { return 1.05d; }
    public double getMinFactor() { return 0.2d; }

    public void reset() {
    }

    public final boolean refreshAndCheck() {

        // reset must run before the register is read, so that the value is current.
        reset();

        return reg.getValue().isTrue();
    }

    @Override
    public final void onEvent(Object obj) { // ClockRef implementation

        reset();
    }

    public abstract ClockRef getCollector();

    /**
     * Merges the collectors of this node and every ancestor up to the root.
     */
    public static ClockRef combineAll(QueryNode node) {

        ClockRef collector = node.getCollector();

        while ((node = node.parent) != null) {

            collector = CompositeListener.combine(collector, node.getCollector());
        }

        return collector;
    }

    // ----------------------------------------------------------------------------------------------------
    //          Implementation of "Disposable"
    // ----------------------------------------------------------------------------------------------------

    @Override
    public void flush() {

        reg.flush();
    }

    // ----------------------------------------------------------------------------------------------------
    //          Logging
    // ----------------------------------------------------------------------------------------------------

    public LogNode toLogNode() {

        LogNode node = new LogNode(getNodeName());

        node.add("exp", toString());

        if (this.getType() != null) {
            node.add("type", this.getType().getName());
        }

        node.add("var", vars);
        node.add("directVar", directVars);
        node.add("ext", ext);

        return node;
    }

    abstract String getNodeName();
    String getAlias() {return null;};
    public boolean isReusable() {return true;};
}
