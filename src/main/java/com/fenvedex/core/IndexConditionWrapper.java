/*
 * Stands in for another IndexCondition with its own level, and passes every other call straight to
 * that condition. wrap never nests one wrapper in another: if it is given a wrapper, it changes
 * that wrapper's level in place and returns the same object. So anyone who still holds that object
 * also sees the new level. getLevel is the only method that answers from this object's own state.
 */
package com.fenvedex.core;

public final class IndexConditionWrapper implements IndexCondition {

    // ----------------------------------------------------------------------------------------------------
    //          Fields
    // ----------------------------------------------------------------------------------------------------

    final IndexCondition delegate;
    /**
     * Left at 0 by the constructor. Only wrap gives it a real value, so callers outside the
     * package get a set level by going through wrap.
     */
    int level;

    // ----------------------------------------------------------------------------------------------------
    //          Methods
    // ----------------------------------------------------------------------------------------------------

    public static IndexConditionWrapper wrap(IndexCondition cond, int level) {

        // Reusing the wrapper keeps it one level deep. For example, a = wrap(c, 1) and then
        // wrap(a, 3) return the same object over c, and a.getLevel() now returns 3.
        IndexConditionWrapper wrap = cond instanceof IndexConditionWrapper ? (IndexConditionWrapper) cond : new IndexConditionWrapper(cond);
        wrap.level = level;

        return wrap;
    }

    // ----------------------------------------------------------------------------------------------------
    //          Constructor
    // ----------------------------------------------------------------------------------------------------

    IndexConditionWrapper(IndexCondition delegate) {

        this.delegate = delegate;
    }

    // ----------------------------------------------------------------------------------------------------
    //          Interface "IndexCondition"
    // ----------------------------------------------------------------------------------------------------

    @Override
    public long getTransactionId() { return delegate.getTransactionId(); }

    @Override
    public boolean isNew() { return delegate.isNew(); }

    @Override
    public boolean isReadOnly() { return delegate.isReadOnly(); }

    @Override
    public boolean isLocal() { return delegate.isLocal(); }

    @Override
    public int getIndexId() { return delegate.getIndexId(); }

    @Override
    public SessionId getSessionId() { return delegate.getSessionId(); }

    /**
     * This is the wrapper's level, so the delegate's own level is never consulted.
     */
    @Override
    public int getLevel() { return level; }

    @Override
    public ByteReader newReader() { return delegate.newReader(); }

    @Override
    public LogChannel getLogger() { return delegate.getLogger(); }

    @Override
    public void reportResult(int paxId, Value baseValue, ByteReader br) {

        delegate.reportResult(paxId, baseValue, br);
    }

    @Override
    public void reportSecondary(Value key, ByteReader br, Snapshot master) {

        delegate.reportSecondary(key, br, master);
    }

    @Override
    public void reportSecondaryValue(Value key, Value value) {

        delegate.reportSecondaryValue(key, value);
    }

    @Override
    public void setMultiplier(float multiplier) {

        delegate.setMultiplier(multiplier);
    }
}
