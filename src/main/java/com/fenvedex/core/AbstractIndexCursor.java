package com.fenvedex.core;

/**
 * An index based cursor that walks the leaves of a B-tree, forward or descending,
 * between optional start and stop keys. Subclasses check the filter and handle
 * each reached entry.
 */
public abstract class AbstractIndexCursor implements BTreeIterator, Comparable {

    final Snapshot storeRef;

    final boolean descending;

    final Value stopKey;

    final boolean stopInclusive;
    
    final FilterRef filter;
    
    final IndexCondition condition;

    final boolean needsCheck;
    
    final Page[] pathPages;   // (for navigation through the tree - going from leaves back to root)
    final int[] pathIndexes;
    
    Page currentPage;
    
    int currentIndex;
    
    final ByteReader reader;
    
    Value currentKey;  

    Value currentValue;
    
    int cursorFlag;

    // constructor
    
    AbstractIndexCursor(Snapshot store, int root, SetOperand set, boolean descending, IndexCondition condition0, boolean needCheck) {

        storeRef = store;

        this.descending = descending;
        this.filter = set.getFilter();
        this.condition = condition0;
        
        PredicateOp start = set.getLowerLimit();
        PredicateOp stop = set.getUpperLimit();

        // the normalized start 
        Value start2;
        boolean startInclusive = false;
        if (! descending) {
            if(start != null) {
                start2 = start.getValue();
                startInclusive = start.isInclusive();
                if ( ! startInclusive ) {
                    start2 = new PairValue2(start2, MaxValue.INSTANCE); // skip all entries of an excluded start key
                }
            } else {
                start2 = null;
            }
            if (stop != null) {
                this.stopKey = stop.getValue();
                this.stopInclusive = stop.isInclusive();
            } else {
                this.stopKey = null;
                this.stopInclusive = false;
            }
        } else {
            if (stop != null) {
                start2 = stop.getValue();
                startInclusive = stop.isInclusive();
                if (startInclusive) {
                    start2 = new PairValue2(start2, MaxValue.INSTANCE); // include all entries of an included start key
                }
            } else {
                start2 = null;
            }
            if (start != null) {
                this.stopKey = start.getValue();
                this.stopInclusive = start.isInclusive();
            } else {
                this.stopKey = null;
                this.stopInclusive = false;
            }
        }
        
        // Values are decoded whenever a stop key, a filter or an explicit check requires them.
        this.needsCheck = needCheck || filter != null || stopKey != null;

        ByteReader buf = this.reader = condition0.newReader();

        buf.setSnapshot(storeRef);

        // find the leaf with the start key using the index (tree)
        Page next = store.loadPage(root);
        int qq = next.getLevel();
        
        pathPages = new Page[qq];
        pathIndexes = new int[qq];

        // pathPages ends up leaf-parent first and root last, because it is filled from the top
        // down.
        while (qq-- > 0) {   // traverse from root to leaf
            pathPages[qq] = next;
            buf.setBytes(next.getBytes());

            // the child of this node where the search should continue
            int pos = start2 != null ? next.findChildIndex(start2, buf, store) : descending ? next.getEntryCount() - 1 : 0;
            if (filter != null) {
                pos = skipDuplicates(next, pos);
            }
            pathIndexes[qq] = pos;
            
            // The child page id is the int in the last 4 bytes before the next entry's offset.
            int ii = ByteReader.getInt(next.getBytes(), next.getEntryOffset(pos + 1) - 4);
            
            next = getPage(ii);
        }

        // next is the leaf; the buffer is set to the leaf

        currentPage = next;

        buf.setBytes(next.getBytes());

        // leaf search for the exact or very next elem of the start key
        
        if (start2 == null) {
            // The index sits one step before the first entry because seekNext advances before
            // reading: -1 ascending, size() descending.
            currentIndex = descending ? next.getEntryCount() : -1;
        } else {
            int pos = next.findKeyIndex(start2, buf, store);
            if ( pos < 0 ) {
                // ~pos is the insertion point. For pos -4 it is 3: ascending stores 2 so the next
                // read is 3, and descending stores 3 so the next read is 2.
                currentIndex = descending ? ~pos : ~pos - 1;
            } else if(startInclusive) {
                currentIndex = descending ? pos + 1 : pos - 1;
            } else {
                currentIndex = pos;
            }
        }
    }    
    
    //
    // public methods
    //
    
    /**
     * Move ahead; return false when there are no more entries.
     */
    @Override
    public final boolean hasMore() {
        if ( ! seekNext() ) {
            return false;
        }

        onAdvance();
        return true;
    }
        
    /**
     * Event method for derived classes - called on advance.
     */
    abstract void onAdvance();
    
    /**
     * Move to the next entry in range that matches the filter; return false at the end of the range.
     */
    boolean seekNext() {
        
        for( ; ; ) {

            currentIndex = nextIndex(currentPage, currentIndex);
            if ( currentIndex < 0 ) {
                if ( ! moveToNextPage() ) {
                    return false;                            
                }
                continue;
            }

            currentPage.seekEntry(reader, currentIndex);
            
            byte code;
            
            // When no check is needed the value is skipped, leaving currentKey null and
            // currentValue unchanged.
            if ( ! needsCheck && (code = reader.peekByte()) != 121 && code != 108 ) {
                // the value is not needed - skip it
                ValueUtil.skipRepeated(reader, 1);
                currentKey = null;
            } else {
                currentKey = ValueUtil.readValue(reader);
                currentValue = SortValueUtil.normalize(currentKey);
            }

            if( stopKey != null) {
                int delta = currentValue.compareTo(stopKey);
                // Ascending stops past the stop key and descending below it. An equal key stops
                // only when the stop is exclusive.
                if( (descending ? delta < 0 : delta > 0) || delta == 0 && ! stopInclusive) {
                    return false;
                }
            }
            
            if (filter == null || matches(currentValue)) {
                return true;
            }
        }
    }
    
    /**
     * Navigate to next leaf; return false if there is no next leaf.
     */
    boolean moveToNextPage() {

        Page[] pages = this.pathPages;
        if( pages.length == 0 ) {  // single leaf tree
            return false;
        }

        int[] indexes = this.pathIndexes;
        ByteReader buf = this.reader;
        
        if ( currentPage != null ) {
            currentPage.release();
            currentPage = null;
        }
        
        // find the nearest ancestor that has a next child
        int i = 0;
        
        // Exhausted ancestors are released and nulled, and close skips the nulls.
        while( (indexes[i] = nextIndex(pages[i], indexes[i])) < 0 ) {
            pages[i].release();
            pages[i] = null;

            if( ++i == pages.length ) {
                return false;
            }
        }
        
        Page next = pages[i];
        
        // go down to the leaf
        for ( ; ; ) {

            int index = indexes[i];

            if ( filter != null ) {
                indexes[i] = index = skipDuplicates(next, index);
            }

            next = getPage(ByteReader.getInt(next.getBytes(), next.getEntryOffset(index + 1) - 4));
            
            if( --i < 0 ) {
                currentPage = next;

                buf.setBytes(next.getBytes());

                currentIndex = descending ? next.getEntryCount() : -1;
                
                return true;
            }
            
            pages[i] = next;
            indexes[i] = descending ? next.getEntryCount() - 1 : 0;
        }
    }
    
    /**
     * Return the index for the next element in the page, or a negative value at the end.
     */
    int nextIndex(Page page, int i) {
        if ( descending ) {
            // Descending yields -1 after index 0, which signals the end of the page.
            return --i;
        }
        ++i;
        if ( i >= page.getEntryCount() ) {
            return -1;
        }
        return i;
    }
    
    /**
     * Check if the passed-in value matches the associated filter.
     */
    protected abstract boolean matches(Value key);

    /**
     * Find the page matching the specified id.
     */
    Page getPage(int id) {
        return storeRef.loadPage(id);
    }
    
    /**
     * Skip the following entries that share the key of a non matching entry.
     */
    int skipDuplicates(Page page, int i) {
        // The last entry has no following duplicates to skip.
        if ( i == page.getEntryCount() - 1) {  // last
            return i;
        }
        if ( descending ) {
            i++;
        }
        
        ByteReader buf = reader;
        buf.setBytes(page.getBytes());
        buf.setPosition(page.getEntryOffset(i));
        
        Value nextKey = PairValue2.keyOf(ValueUtil.readValue(buf));
        
        try {
            if ( ! matches(nextKey) ) {
                int next;
                while( (next = nextIndex(page, i)) >= 0 ) {
                    buf.setPosition(page.getEntryOffset(next));
                    if ( nextKey.compareTo(PairValue2.keyOf(ValueUtil.readValue(buf))) != 0 ) {
                        break;
                    }
                    i = next;
                }
            }
        } catch (RuntimeException ex) {
            // incomparable types - ignore
        }

        if ( descending ) {
            i--;
        }
        
        return i;
    }
    
    /**
     * Compare by the current value, in the order of this cursor.
     */
    @Override
    public int compareTo(Object obj) {
        
        AbstractIndexCursor aic = (AbstractIndexCursor) obj;
        
        int delta = currentValue.compareTo(aic.currentValue);
        
        // Negated so that descending cursors order the larger current value first.
        return descending ? -delta : delta;
    }
    
    /**
     * Close and free resources.
     */
    @Override
    public final void close() {
        for( Page p : pathPages) {
            if ( p != null ) {
                p.release();
            }
        }
        if ( currentPage != null ) {
            currentPage.release();
        }
    }
}
