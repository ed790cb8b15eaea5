package com.fenvedex.core;

/**
 * A lower and/or upper bounds constraint on string values.
 */
public abstract class BoundedStringValue extends ValueRange implements ClockRef {

    final RegisterNode valueSpec;
    final ClockRef owner;
    final Object sortKey;

    BoundedStringValue(final int cc0, final RegisterNode valueSpec, final ClockRef owner, final Object sortKey) {
        // The object acts as its own clock reference.
        super(cc0, 1, null);
        super.owner = this;
        this.valueSpec = valueSpec;
        this.owner = owner;
        this.sortKey = sortKey;
    }

    @Override
    public long estimateRows(final long expectedCount, final int[] distroSquares) {
        return (long)Math.sqrt(expectedCount);
    }

    @Override
    public final SetOperand intersect(final SetOperand vsp) {
        if (vsp instanceof ScanSpec)
            return ((ScanSpec)vsp).intersect(this);

        // Two string bounds on the same columns merge into a scan whose filter requires both.
        if (vsp instanceof BoundedStringValue && columnCount > 0) {
            return new ScanSpec(elementIndex, columnCount, null, null,
                    AndFilter.combine(this, (BoundedStringValue)vsp),
                    CompositeListener.combine(this, (BoundedStringValue)vsp));
        }

        return super.intersect(vsp);
    }

    /**
     * The bounds do not cover the whole test (a pattern), or the range is on a later component:
     * then the entries are tested by the range itself.
     */
    @Override
    public FilterRef getFilter() {
        return (elementIndex == 0 && isPrefixOnly()) ? null : this;
    }

    /**
     * Whether the bounds alone select exactly the entries that pass (a plain prefix).
     */
    boolean isPrefixOnly() {
        return true;
    }

    @Override
    public abstract void onEvent(Object arg);

    /**
     * Sets a prefix range: lower bound s0 inclusive, upper bound exclusive. For example, "abc"
     * gives ["abc", "abd"). An empty s0 clears both bounds.
     */
    final void setBounds(final String s0) {
        int len = s0.length();
        if (len == 0) {
            upperBound = lowerBound = null;
            return;
        }

        lowerBound = new SmallPredicate(new RegisterNode(StringValue.of(s0)), true, sortKey);

        // the upper bound increments the last character that is below \uFFFF
        while (s0.charAt(--len) == 65535) {
            if (len == 0) {
                upperBound = null;
                return;
            }
        }

        final StringBuilder sb = new StringBuilder(64);
        sb.append(StringUtil.truncate(s0, len));
        sb.append((char)(s0.charAt(len) + 1));

        upperBound = new SmallPredicate(new RegisterNode(StringValue.of(sb.toString())), false,
                "..."
        );
    }
}
