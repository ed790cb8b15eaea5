package com.fenvedex.core;

/**
 * Stores a set of VAR instances.
 * 
 */
public final class VariableSet {

    /**
     * A singleton that represents an empty set.
     */
    public static final VariableSet EMPTY = new VariableSet();
    
    /**
     * Each bit position is the index of a VAR in this array, so every set built from the same PRG
     * shares one numbering.
     */
    private final VAR[] vars;
    private BitArray bits;
    
    public VariableSet(final QueryProgram prg, final boolean on) {
        vars = prg.getVariables();
        bits = new BitArray();
        if (on) {
            // Sets every index from length-1 down to 0, so a set created with on=true holds every
            // variable of the program.
            for (int i = prg.getVariables().length; --i >= 0;) {
                bits.set(i);
            }
        }
    }
    
    /**
     * Creates an independent copy whose bits can change without affecting the source set.
     */
    public VariableSet(final VariableSet vs) {
        // Only the variable array is shared with the source set; the bits are copied at the next
        // line.
        vars = vs.vars;
        bits = vs.bits.copy();
    }

    /**
     * Creates an empty set to be used as a constant.
     */
    private VariableSet() {
        vars = new VAR[0];
        // Because these bits are shared, EMPTY is meant to be read only and not passed to add,
        // remove or the other mutating methods.
        bits = BitArray.EMPTY; // Shared binary zero value.
    }
    
    /**
     * Returns if this set is empty.
     * @return Is this set is empty?
     */
    public boolean isEmpty() {
        return bits.isEmpty();
    }
    
    /**
     * Returns the number of variables in this set.
     * @return the number of variables in this set
     */
    public int count() {
        return bits.count();
    }
    
    /**
     * Checks if this set contains a specified variable.
     * @return <code>true</code> if this set contains the specified variable; <code>false</code> otherwise
     */
    public boolean contains(final VAR v) {
        // The variable's index must come from the same PRG as this set's variables for the lookup
        // to be meaningful.
        return bits.get(v.getIndex());
    }
    
    /**
     * Checks if this set contains every variable of a specified set.
     */
    public boolean containsAll(final VariableSet vs) {
        return bits.containsAll(vs.bits);
    }

    /**
     * Checks if this set holds every variable of the program.
     */
    public boolean hasAll() {
        return bits.count() == vars.length;
    }

    /**
     * Returns a copy of the bits of this set (bit i = variable of index i).
     */
    public BitArray toBitSet() {
        return bits.copy();
    }

    /**
     * Checks if this set intersects another specified set.
     * @param vs A set of variables
     * @return <code>true</code> if this set intersects the specified set; <code>false</code> otherwise
     */
    public boolean intersects(final VariableSet vs) {
        return bits.overlaps(vs.bits);
    }
    
    /**
     * Adds a specified variable to this set.
     * @param v A variable
     */
    public void add(final VAR v) {
        bits.set(v.getIndex());
    }
    
    /**
     * Adds all the variables in a specified set to this set.
     * @param vs A set of variables
     */
    public void addAll(final VariableSet vs) {
        // Bitwise union; both sets must use the same variable numbering.
        bits.union(vs.bits);
    }
    
    /**
     * Removes a specified variable from this set.
     * @param v A variable
     */
    public void remove(final VAR v) {
        bits.clear(v.getIndex());
    }
    
    /**
     * Retains only the variables in this set that are also in a specified set.
     * @param vs A set of variables
     */
    public void retainAll(final VariableSet vs) {
        bits.retainAll(vs.bits);
    }
    
    /**
     * Removes from this set all variables that are in a specified set.
     * @param vs A set of variables
     */
    public void removeAll(final VariableSet vs) {
        bits.removeAll(vs.bits);
    }
    
    /**
     * Compares another object to this set for equality.
     * @param o Another object
     * @return <code>true</code> if the other object is equal to this set; <code>false</code> otherwise
     */
    @Override
    public boolean equals(final Object o) {
        // Two sets are equal when they hold the same bits; the variable arrays are not compared.
        final VariableSet vs = (VariableSet)o;
        return bits.equals(vs.bits);
    }
    
    /**
     * Returns the hash code of this set to be used for hashing.
     * @return the hash code of this set
     */
    @Override
    public int hashCode() {
        return bits.hashCode();
    }
    
    /**
     * Returns a string representation of this set.
     * @return a string representation of this set
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder(32);
        if (vars != null) {
            for (final VAR v: vars) {
                // Names follow array order, not insertion order; for example, bits 0 and 2 set
                // over variables a, b, c give "a,c".
                if (contains(v)) {
                    if (sb.length() > 0) {
                        sb.append(',');
                    }
                    sb.append(v.getName());
                }
            }
        }
        return sb.toString();
    }
    
    /**
     * Returns a description of a specified node that depends upon this set.
     * @param n An optional query tree node
     * @return a description of a specified node that depends upon this set.
     */
    public String describe(final QueryNode n) {
        if (n == null) {
            return "null";
            
        } else if (intersects(n.getVars())) {
            return n.toString();

        } else if (n instanceof AndNode) {
            final StringBuilder sb = new StringBuilder(64);
            int count = 0;
            QueryNode m = ((AndNode)n).getFirstOperand();
            do {
                if (!intersects(m.getVars())) {
                    // Avoid.

                } else {
                    if (count++ > 0) {
                        sb.append(',');
                    }
                    sb.append(m);
                }
            } while ((m = m.getNext()) != null);
            if (count == 0) {
                return "";
            } else if (count > 1) {
                sb.insert(0, "and(");
                sb.append(')');
            }
            return sb.toString();
            
        } else {
            // Any other node that does not use this set gives an empty description.
            return "";
        }
    }

}
