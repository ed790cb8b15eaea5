/*
 * Keeps up to a fixed number of idle PooledStatement objects as a stack and hands them out again
 * before creating new ones.
 */
package com.fenvedex.conn;

/**
 * Manages a pool of PooledStatement instances.
 */
public final class StatementPool extends PoolBase implements StatementSource {

    private final CacheUrl[] params;
    private final PooledStatement[] pool;
    private int count;

    public StatementPool(final CacheConfig config, final CacheUrl[] params,
            final int size) {
        super(config);
        this.params = params;
        this.pool = new PooledStatement[size];
    }

    // --- acquire() ----------------------------------------------------- 

    public synchronized Poolable acquire(final String label, final String data,
            final boolean readonly, final boolean strict) {
        if (this.count > 0) {
            // The most recently released statement is reused and retargeted to the requested label
            // and data; readonly is applied only when a new statement is created.
            final int last = --this.count;
            final PooledStatement stmt = this.pool[last];
            this.pool[last] = null;
            stmt.setParams(label, data);
            return stmt;
        }
        // The URL array is cloned so the new statement's first URL can carry the label and data
        // without changing the pool's array.
        final CacheUrl[] params2 = this.params.clone();
        params2[0] = new CacheUrl(this.params[0], label, data);
        return new PooledStatement(this, params2, readonly);
    }

    // --- release() ----------------------------------------------------- 

    public synchronized void release(final Poolable object) {
        // Statements that are not reusable, or that arrive when the pool is full, are recycled
        // instead of kept.
        if (this.count < this.pool.length && object.isReusable())
            this.pool[this.count++] = ((PooledStatement) object);
        else
            object.recycle();
    }

    // --- closeIdle() --------------------------------------------------- 

    public synchronized void closeIdle() {
        int i = this.count;
        // Recycles every idle statement, newest first, and empties the pool; statements currently
        // handed out are not affected.
        while (i-- > 0) {
            this.pool[i].recycle();
            this.pool[i] = null;
        }
        this.count = 0;
    }

}
