package com.fenvedex.core;

/**
 * Node type for the logical OR operator.
 */
public final class OrNode extends BaseNode {

    public OrNode(final Token token, final QueryNode operand) {
        super(token, operand);
        resultType = boolean.class;
        initResult();
    }

    /**
     * Return a cost value: the sum of the operand costs, at most 1.
     */
    @Override
    public double getCost() {
        double cost = 0.0D;
        for (QueryNode child = firstChild; child != null; child = child.next) {
            cost += child.getCost();
        }
        // Ensure that the result is not greater than 1
        return Math.min(1.0D, cost);
    }

    @Override
    public void evaluate() {
        // Assumes at least one child; a node with no operands fails on the first evaluate.
        QueryNode child = firstChild;
        boolean hasNull = false;
        do {
            // Iterate over all operands until one returns true
            child.evaluate();
            // A null operand does not stop evaluation, since a later true operand still makes the
            // result true.
            if (child.operand.hasNull()) {
                hasNull = true;
            }
            else if (child.operand.getValue().isTrue()) {
                // OR result is true as soon as one operand is true
                setResult(BoolValue.TRUE);
                return;
            }
            child = child.next; // iterate over all children elements
        }
        while (child != null);

        // Three-valued logic: false with any unknown operand gives null, e.g. false or null is
        // null, but true or null is true.
        if (hasNull) {
            // There was at least one unknown value
            setResult(NullValue.INSTANCE);
        }
        else {
            // All operands were false
            setResult(BoolValue.FALSE);
        }
    }

    @Override
    String getOperatorName() {
        return "or";
    }
}
