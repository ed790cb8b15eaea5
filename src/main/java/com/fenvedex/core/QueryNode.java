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

    RegisterField reg;
    QueryNode parent;
    QueryNode next; // next sibling in an operand or clause list
    QueryNode candidate; // nearest ancestor that has a collector
    VariableSet vars;
    VariableSet directVars;
    BitArray ext;
    /**
     * One slot per program variable. Unset slots are read as BitArray.EMPTY through getBit.
     */
    BitArray[] bits;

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

        vars = new VariableSet(program, false);
        directVars = new VariableSet(program, false);
        ext = new BitArray();
        bits = new BitArray[program.getVariables().length];

        // find the nearest ancestor that has a collector
        candidate = parent;
        while (candidate != null && candidate.getCollector() == null) {
            candidate = candidate.parent;
        }
    }

    /**
     * Adds the navigation bits of this node to ext and returns the variables it uses. Valid after
     * init.
     */
    public VariableSet resolveVars(BitArray ext) {

        if (ext != null) ext.union(this.ext);
        return vars;
    }

    /**
     * Records a navigation of a variable: its bits join ext and the variable's slot of bits.
     */
    final void addNavigation(VAR var, BitArray navBits) {

        ext.union(navBits);
        int i = var.getIndex();
        if (bits[i] == null) bits[i] = new BitArray();
        bits[i].union(navBits);
    }

    /**
     * Merges the variable summary of an operand into this node's summary.
     */
    final void addSummary(QueryNode operand) {

        vars.addAll(operand.vars);
        directVars.addAll(operand.directVars);
        ext.union(operand.ext);
        for (int i = bits.length; i-- > 0;) {
            BitArray b = operand.bits[i];
            if (b == null) continue;
            if (bits[i] == null) bits[i] = new BitArray();
            bits[i].union(b);
        }
    }

    /**
     * Infers a parameter type from the other side of a binary expression. Only when exactly one
     * register is an untyped Parameter does it take the other node's type. When both or neither
     * are untyped, nothing changes.
     */
    static void fixParams(QueryNode node1, QueryNode node2) {

        RegisterField reg1 = node1.getRegister();
        boolean u1 = reg1 instanceof Parameter && ((Parameter) reg1).getJavaType() == null;

        RegisterField reg2 = node2.getRegister();
        boolean u2 = reg2 instanceof Parameter && ((Parameter) reg2).getJavaType() == null;

        if (u1 == u2) return;

        if (u1) {
            ((Parameter)reg1).setJavaType(node2.getType());
        } else {
            ((Parameter)reg2).setJavaType(node1.getType());
        }
    }

    // ----------------------------------------------------------------------------------------------------
    //          Methods
    // ----------------------------------------------------------------------------------------------------

    public QueryNode bind(VAR var) { return this; }

    public final Token getToken() { return token; }

    public final RegisterField getRegister() { return reg; }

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

        // An untyped node (a parameter without a declared type) is accepted for any type.
        if (localCls == null) return true;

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

        reg.assign(val);
    }

    final void copyFrom(RegisterField other) {

        reg.copyFrom(other);
    }

    final void setObject(Object value) {

        reg.setObject(value);
    }

    final void setBoolean(boolean value) {

        reg.setBoolean(value);
    }

    final void setNull() {

        reg.assign(NullValue.INSTANCE);
    }

    public final void setParent(QueryNode parent) { this.parent = parent; }

    public final QueryNode getNext() { return next; }

    /**
     * Links the next sibling; null detaches the rest of the list from this node.
     */
    public final void setNext(QueryNode next) { this.next = next; }

    public final QueryNode getParent() { return parent; }

    public final VariableSet getVars() { return vars; }
    public final VariableSet getDirectVars() { return directVars; }

    /**
     * True if this node tests var. Composite nodes look at their operands; a leaf tests the
     * variables it reads.
     */
    public boolean matchesVars(VAR var, VariableSet subVars, VariableSet expVars) {

        return vars.contains(var);
    }

    public final BitArray getExt() { return ext; }
    public final BitArray getBit(int i) { BitArray b = bits[i]; return b != null ? b : BitArray.EMPTY; }

    public final boolean hasAllVars() {

        return vars.hasAll();
    }

    public final boolean hasNoVar(VAR var) {

        return !vars.contains(var);
    }

    /**
     * True if this node reads no variable other than var.
     */
    public final boolean isLocalTo(VAR var) {

        VariableSet others = new VariableSet(vars);
        others.remove(var);
        return others.isEmpty();
    }

    /**
     * False if vars uses any variable outside allVars. Also false if coveredVars is incomplete yet
     * already contains every variable of vars.
     */
    public final boolean isCovered(VariableSet coveredVars, VariableSet allVars) {

        if (!allVars.containsAll(vars)) return false;
        if (!coveredVars.hasAll() && coveredVars.containsAll(vars)) return false;

        return true;
    }

    public boolean matches(Object value) {

        // Identity check against the register object, not a value comparison.
        return reg == value; // reference comparison
    }

    /**
     * The position of this node's value in the key of the index, Integer.MAX_VALUE for a value
     * packed in the whole key, or -1 if the index does not hold it.
     */
    public int cost(IndexDescriptor descriptor, boolean uniqueVarsEnforced) {

        // -1 is the default when a node offers no cost for the index.
        return -1;
    }

    /**
     * The number of key components that hold this node's value.
     */
    public int getKeyLength() { return 1; }

    public int getCost() { return 1; }

    /**
     * The estimated fraction of rows for which this node is true.
     */
    public double getSelectivity() { return 1.0d; }

    /**
     * True for a condition that keeps rows without a match (an outer join).
     */
    public boolean isOptional() { return false; }

    /**
     * True for a node whose value does not change during an execution: literals, parameters and
     * expressions of them, which read no variable.
     */
    public boolean isConstant() { return false; }

    /**
     * True if the node can be evaluated on the key of an index entry that holds its fields.
     */
    public boolean isIndexable() { return true; }

    public double getEstimateFactor() { return 1.05d; }
    public double getMinFactor() { return 0.2d; }

    public void reset() {
    }

    public final boolean refreshAndCheck() {

        // reset must run before the register is read, so that the value is current.
        reset();

        return isTrue(reg.getValue());
    }

    static boolean isTrue(Value val) {

        return val instanceof BoolValue && ((BoolValue) val).isTrue();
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
    public void close() {

        reg.reset();
    }

    // ----------------------------------------------------------------------------------------------------
    //          Logging
    // ----------------------------------------------------------------------------------------------------

    public LogNode toLogNode() {

        LogNode node = new LogNode(getNodeName());

        node.addAttribute("exp", toString());

        if (this.getType() != null) {
            node.addAttribute("type", this.getType().getName());
        }

        node.addAttribute("var", vars);
        node.addAttribute("directVar", directVars);
        node.addAttribute("ext", ext);

        return node;
    }

    abstract String getNodeName();
    String getAlias() {return null;};
    public boolean isReusable() {return true;};
}
