package com.fenvedex.core;

// OR combination of two filters
public final class OrFilter implements FilterRef, IndexedFilter {

    final FilterRef first;
    final FilterRef second;

    public static FilterRef of(final FilterRef first, final FilterRef second) {
        if (first != null && second != null) return new OrFilter(first, second);
        throw new InternalException();
    }

    OrFilter(final FilterRef first, final FilterRef second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public void reset() {
        first.reset();
        second.reset();
    }

    @Override
    public boolean matches(final int i, final Value value) {
        return first.matches(i, value) || second.matches(i, value);
    }

    @Override
    public KeyChain getBounds() {
        final KeyChain a = first.getBounds();
        final KeyChain b = second.getBounds();
        // An index is shared only when both sides report the same key chain; otherwise no common
        // index is used.
        if (a != null && b != null && a.equals(b)) return a;
        return null;
    }

    @Override
    public double getSelectivity() {
        // An entry passes when either filter passes it: the summed parts, capped at 1, e.g. 0.7
        // and 0.6 give 1.0.
        return Math.min(1D, first.getSelectivity() + second.getSelectivity());
    }

    @Override
    public double getFactor() {
        // A cost per entry: both filters may run, so their costs add, as in ScanSpec.getFactor.
        return first.getFactor() + second.getFactor();
    }

    // Use IndexedFilter methods to improve the efficiency of index scans
    @Override
    public Object filterIds(final Object key, final IntObjectMap map) {
        final IntArrayList positions = new IntArrayList(4);
        // Positions from both filters are appended to one list, so an id may occur twice; putting
        // it into the map twice leaves one entry.
        if (collectPositions(key, positions)) {
            // The two filters support the IndexedFilter interface, use it for improved efficiency
            final int[] ids = positions.toArray();

            // Drop collected IDs that are not in the map
            for (int i = 0; i < ids.length; i++) {
                // MIN_VALUE marks ids to drop, which assumes it is never a real id.
                if (map.get(ids[i]) == null) ids[i] = Integer.MIN_VALUE;
            }
            map.clear();
            for (final int i : ids) {
                if (i != Integer.MIN_VALUE) map.put(i, Boolean.TRUE);
            }
            // Null tells the caller the map already holds the result; returning this asks it to
            // call matches per entry.
            return null; // completed
        }
        return this; // use matches to filter the entries
    }

    // Assist the combined filters to collect matching keys during an index scan
    @Override
    public boolean collectPositions(final Object key, final IntArrayList positions) {
        if (first instanceof IndexedFilter && second instanceof IndexedFilter) {
            final IndexedFilter firstFilter = (IndexedFilter) first;
            final IndexedFilter secondFilter = (IndexedFilter) second;
            // Short circuits, so positions from the first filter may already be in the list when
            // false is returned.
            return firstFilter.collectPositions(key, positions) && secondFilter.collectPositions(key, positions);
        }
        return false;
    }

    @Override
    public String toString() {
        return "or(" + first + "," + second + ")";
    }
}
