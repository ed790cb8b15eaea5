package com.fenvedex.core;

/**
 * Node type for the logical OR operator.
 */
public final class OrNode extends BaseNode {

    public OrNode(final Token token, final QueryNode operand) {
        super(token, operand);
        resultClass = boolean.class;
        requireAllOperands();
    }

    /**
     * Return the selectivity: the sum of the operand selectivities, at most 1.
     */
    @Override
    public double getSelectivity() {
        double cost = 0.0D;
        for (QueryNode child = firstOperand; child != null; child = child.next) {
            cost += child.getSelectivity();
        }
        // Ensure that the result is not greater than 1
        return Math.min(1.0D, cost);
    }

    @Override
    public void reset() {
        // Assumes at least one child; a node with no operands fails on the first evaluate.
        QueryNode child = firstOperand;
        boolean hasNull = false;
        do {
            // Iterate over all operands until one returns true
            child.reset();
            // A null operand does not stop evaluation, since a later true operand still makes the
            // result true.
            if (child.reg.isNull()) {
                hasNull = true;
            }
            else if (isTrue(child.reg.getValue())) {
                // OR result is true as soon as one operand is true
                setValue(BoolValue.TRUE);
                return;
            }
            child = child.next; // iterate over all children elements
        }
        while (child != null);

        // Three-valued logic: false with any unknown operand gives null, e.g. false or null is
        // null, but true or null is true.
        if (hasNull) {
            // There was at least one unknown value
            setValue(NullValue.INSTANCE);
        }
        else {
            // All operands were false
            setValue(BoolValue.FALSE);
        }
    }

    @Override
    String getNodeName() {
        return "or";
    }
}
