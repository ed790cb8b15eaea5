package com.fenvedex.core;

import java.util.Arrays;

/**
 * Cross-checks B-tree pages from two sides. Each page records its own tree, level and key range,
 * and each branch page records what it expects of its children. The rows are then joined per page
 * number and compared.
 */
final class PageRelationChecker {

    final Doctor context;
    final MetamodelStore storage;
    final Snapshot serializer;
    /**
     * Rows are [pageNumber, column, value]. Columns 0-4 come from the parent: tree, parent page
     * number, parent level, lower key and upper key. Columns 5-8 come from the page itself: tree,
     * level, first key and last key.
     */
    RefTable pageRelations;
    /**
     * Holds two record kinds. [page, level, key] gives a branch page's upper key. [page, MaxValue,
     * child] names the last child of a page whose upper key is still unknown.
     */
    RefTable childRelations;
    RefTable leafRelations;
    ObjectList errors = new ObjectList(4);

    //
    // CONSTRUCTION
    //

    PageRelationChecker(Doctor context){
        this.context = context;
        this.storage = context.storage;
        serializer = storage.getCurrentSnapshot();
        final Config cfg = Doctor.context;
        pageRelations = new RefTable(cfg,true, "DoctorPageRelation1_");
        childRelations = new RefTable(cfg,true, "DoctorPageRelation2_");
        leafRelations = new RefTable(cfg,true, "DoctorPageRelation3_");
    }


    //
    // EXECUTION
    //

    void recordPage(Page pag) {
        // Get the page number
        final int pageNo = pag.getPageId();

        // Records columns 5-8 for one page; failures are collected, not thrown. With a single
        // entry the first key is also stored as the last key.
        try {
            // Page tree and level
            addIntRelation(pageNo, 5, pag.getIndexId());
            addIntRelation(pageNo, 6, pag.getLevel());

            // First key
            final ByteReader reader = new ByteReader(pag.getBytes());
            reader.setSnapshot(serializer);
            pag.seekEntry(reader, 0);
            Value key = ValueUtil.readValue(reader);
            // Level-0 pages without simple keys store a second value per entry, so the key is the
            // pair of both values.
            if (!pag.hasSimpleKeys() && pag.getLevel() == 0) {
                key = new PairValue2(key, SortValueUtil.normalize(ValueUtil.readValue(reader)));
            }
            addRelation(pageNo, 7, key);

            // Last key
            final int size = pag.getEntryCount();
            if (size > 1) {
                pag.seekEntry(reader, size - 1);
                key = ValueUtil.readValue(reader);
                if (!pag.hasSimpleKeys() && pag.getLevel() == 0) key = new PairValue2(key, SortValueUtil.normalize(ValueUtil.readValue(reader)));
            }
            addRelation(pageNo, 8, key);
        }
        catch(RuntimeException e) { // Not expected to happen
            errors.add(new PageException(pageNo, "Page #" + pageNo + " unexpected exception: " + e.getMessage(), e));
        }
    }

    //
    // Find what keys are held in each branch page
    //
    void recordPageKeys(Page pag){
        // Get relation info
        final int parent = pag.getIndexId();
        // Records columns 0-4 for every child of this branch page. Entry i's key is the upper
        // bound of child i-1 and the lower bound of child i.
        final int pageNo = pag.getPageId();
        final int level = pag.getLevel();
        final int size = pag.getEntryCount();

        try {
            // Get first key as "last"
            final ByteReader reader = new ByteReader(pag.getBytes());
            reader.setSnapshot(serializer);
            pag.seekEntry(reader, 0);
            Value last = ValueUtil.readValue(reader);

            int rowId = reader.readInt();
            addIntRelation(rowId, 0, parent);
            addIntRelation(rowId, 1, pageNo);
            addIntRelation(rowId, 2, level);

            // Each entry is key then child page number. The child number read at the end of the
            // loop belongs to the key read in the next iteration.
            for(int i = 1; i < size; i++) {
                pag.seekEntry(reader, i);
                Value first = ValueUtil.readValue(reader);

                addRelation(rowId, 3, last);
                addRelation(rowId, 4, first);
                last = first;

                // For non-leaf pages, add next parent
                if(level > 1) addParentRelation(level, last, rowId);

                rowId = reader.readInt();
                addIntRelation(rowId, 0, parent);
                addIntRelation(rowId, 1, pageNo);
                addIntRelation(rowId, 2, level);
            }
            // The last child has no following key in this page. Its upper bound is MaxValue if the
            // page ends its level; otherwise it comes from this page's own parent.
            addRelation(rowId, 3, last);
            if(pag.isLastInLevel()) {
                addRelation(rowId, 4, MaxValue.INSTANCE);
                if(level >= 2) addParentRelation(level, MaxValue.INSTANCE, rowId);
            } else {
                // Not the last page of its level, record a link to be resolved later
                addOrphanRelation(pag.getPageId(), rowId);
            }
        }
        catch(RuntimeException e) {
            errors.add(new PageException(pageNo, "Page #" + pageNo + " unexpected exception: " + e.getMessage(), e));
        }
    }


    //
    // CHECK ALL PAGES INTEGRITY
    //

    void checkStructure(){
        // Go over all the records process branch pages keys
        context.printlnConsole("Analyzing database structure...");
        // Orphan resolution must finish before verifyPages, because it adds the column-4 rows that
        // verifyPages reads.
        try{
            processRelations();
        } finally {
            childRelations.close();
        }

        // Check the free page list
        checkFreeList();

        // Go over the sorted page table and join all the entries per page
        final ValueList pageRelations = this.pageRelations.toValueList();
        try{
            verifyPages(pageRelations);
        } finally {
            pageRelations.close();
        }
    }

    //
    // Create additional orphan relations based on branch pages split ranges
    //
    void processRelations(){
        // Go over records to find "orphan" pages
        boolean orphan = childRelations.size()>0;
        // Each pass moves upper bounds down one level, so the loop runs roughly once per tree
        // level and stops when a pass adds no parent records.
        while(orphan) {
            ValueList records = childRelations.toValueList();
            try {
                // Start a new temp table for the next pass
                childRelations = new RefTable(Doctor.context,true, "DoctorPageRelation4_");
                // Search for split branch pages which may have an orphan page
                orphan = processRelationBatch(records);
            } finally {
                records.close();
            }
        }
    }

    //
    // Process relations sequentially
    //
    boolean processRelationBatch(ValueList records){
        // Relies on the sorted table placing a page's [page, level, key] record directly before
        // its [page, MaxValue, child] record, so key still belongs to pageId when the link is
        // reached.
        int pageId=-1; /* to detect orphan pages */ int lvl=-1; Value key=null; boolean addOrphan = false;
        for(long i=0,n=records.size();i<n;i++) {
            final Value[] record = records.get(i);

            // Check if record is a page link
            if(record[1] == MaxValue.INSTANCE) {
                // Extract the ids of the page link (child and parent)
                final int pageId1 = record[0].intValue();
                final int pageId2 = record[2].intValue();
                if(pageId1 == pageId) {
                    // The last child of pageId1 inherits pageId1's upper bound. If that child is
                    // itself a branch page (lvl >= 3), the bound is queued for its own last child
                    // in the next pass.
                    addRelation(pageId2, 4, key);
                    if(lvl >= 3) {
                        addParentRelation(lvl - 1, key, pageId2);
                        addOrphan = true;
                    }
                }
                else
                    addOrphanRelation(pageId1, pageId2);
            }
            // Check running page branch
            else {
                pageId = record[0].intValue();
                lvl = record[1].intValue();
                key = record[2];
            }
        }
        // Another pass is needed if new parent relations were added
        return addOrphan;
    }

    //
    // Check each page consistency
    //
    void verifyPages(ValueList pageRelations) {
        // Use the relations in a sorted order (by page number)
        int pageNumber = -1;
        // Rows arrive sorted by page number, so all rows of one page are contiguous. verifyPage
        // runs whenever the page number changes, and once more after the loop.
        final Value[] values = new Value[9];
        long last = 0;
        for(long i=0,n=pageRelations.size();i<n;i++) {
            // Print progress
            long progress2 = 10 * i / n;
            if (progress2 > last) {
                last = progress2;
                context.printConsole((last+"0% "));
            }
            // Collect the related values in the relation array
            final Value[] relation = pageRelations.get(i);
            final int pageId = relation[0].intValue();
            if(pageId != pageNumber) {
                // Check page relations and prepare for next page
                if(pageNumber >= 0) {
                    verifyPage(pageNumber, values);
                    Arrays.fill(values, null);
                }
                pageNumber = pageId;
            }
            final int relId = relation[1].intValue();
            // A second value in the same column is appended. Two parents therefore make column 1 a
            // ValueArray, which verifyPage reports.
            if(values[relId] == null)
                values[relId] = relation[2];
            else
                values[relId] = values[relId].append2(relation[2]);
        }
        if(pageNumber >= 0)
            verifyPage(pageNumber, values);
        context.printlnConsole("100%");
    }

    /**
     * Stops at the first failing rule, in the order shown, and records one error per page. A page
     * that only its parent references has no columns 5-8 and is reported as missing.
     */
    void verifyPage(int pageNumber, Value values[]){
        try {
            final Value parentTree   = values[0];
            final Value parentNumber = values[1];
            final Value parentLevel  = values[2];
            final Value parentBigger = values[3];
            final Value parentLess   = values[4];
            final Value pageTree     = values[5];
            final Value pageLevel    = values[6];
            final Value pageSmaller  = values[7];
            final Value pageBigger   = values[8];

            // Throw (page id) exception at first error and report to errors
            // Check that the parent exists
            if(parentTree == null)
                throw new PageException(pageNumber, "Page #" + pageNumber + " is orphan");

            // Check that has no more than one parent
            if(parentNumber instanceof ValueArray)
                throw new PageException(pageNumber, "Page #" + pageNumber + " has multiple parents " + parentNumber);

            // Check that the page exists
            if(pageTree == null)
                throw new PageException(pageNumber,
                        "Page #" + pageNumber + " is missing but referenced from parent page #" + parentNumber);

            // Check that this page belongs to the same tree as that parent
            if(!parentTree.equals(pageTree))
                throw new PageException(pageNumber, "BTree mismatch: Page #" + pageNumber + " belongs to BTree " +
                        pageTree + ", parent page #" + parentNumber + " belongs to BTree " + parentTree);

            // Check that this page has the (parent level - 1) that that parent
            if(parentLevel.intValue() != pageLevel.intValue() + 1)
                throw new PageException(pageNumber, "Level mismatch: Page #" + pageNumber + " has level " + pageLevel +
                        ", parent page #" + parentNumber + " has level " + parentLevel);

            // Check that the parent links this page
            if(parentLess == null)
                throw new PageException(pageNumber, "Page #" + pageNumber + " has no parent next entry");

            // Check that the parent is "less" than the page "smaller"
            if(!pageSmaller.isMinimum() && parentBigger.compareTo(pageSmaller)>0)
                throw new PageException(pageNumber, "Page #" + pageNumber + " first key is " + pageSmaller +
                        ", parent page #" + parentNumber + " key is " + parentBigger);

            // Check that the parent "next" is "less" or "equal" than the page "last"
            if(pageBigger == null || parentLess.compareTo(pageBigger)<0)
                throw new PageException(pageNumber, "Page #" + pageNumber + " last key is " + pageBigger +
                        ", parent page #" + parentNumber + " next key is " + parentLess);
        } catch (PageException e) {
            errors.add(e);
        } catch (RuntimeException e) { // Not expected to happen
            errors.add(new PageException(pageNumber, "Page #" + pageNumber + " unexpected exception: " + e.getMessage(), e));
        }
    }

    // Create relation items
    void addRelation(int rowId, int column, Value value) {
        // The row key is always an IntegerValue page number, so sorting groups rows by page.
        pageRelations.add(new ValueArray(new Value[]{new IntegerValue(rowId), new IntegerValue(column), value}));
    }
    
    void addIntRelation(int rowId, int column, int value) {
        addRelation(rowId, column, new IntegerValue(value));
    }

    void addOrphanRelation(int pageNo1,int pageNo2) {
        childRelations.add(new ValueArray(new Value[]{new IntegerValue(pageNo1), MaxValue.INSTANCE, new IntegerValue(pageNo2)}));
    }

    void addParentRelation(int level, Value last, int rowId) {
        childRelations.add(new ValueArray(new Value[]{new IntegerValue(rowId),new IntegerValue(level), last}));
    }

    //
    // CHECK FREE PAGE LIST INTEGRITY
    //

    void addPageLink(final Page pag) {
        // Each free-list link adds a forward record [page, TRUE, next, tx] and a reverse record
        // [next, FALSE, page]. In a consistent list, every page number then appears exactly twice.
        final IntegerValue parent = new IntegerValue(pag.getPageId()),
           child = new IntegerValue(pag.getLink());
        final ValueArray link1, link2;
        // Build relation for the link from this page to the linked page
        link1 = new ValueArray(parent, BoolValue.TRUE, child, pag.getTransactionId());
        leafRelations.add(link1);
        // Build relation for the reverse link from the linked page to this page
        link2 = new ValueArray(new Value[]{child, BoolValue.FALSE, parent});
        leafRelations.add(link2);
    }

    /**
     * A synthetic link from page 0 to the root starts the chain. E.g. root 7 -> 9 -> 0 sorts to
     * [0,F][0,T][7,F][7,T][9,F][9,T]; every pair shares a page and differs in direction. The chain
     * closes only if its last page links back to 0.
     */
    void checkFreeList(){
        // Create links based on the free page list
        final int root = storage.getFreeListRoot();
        final IntegerValue rootValue = new IntegerValue(root);
        final ValueArray link0, link1;
        link0 = new ValueArray(new Value[]{IntegerValue.ZERO, BoolValue.TRUE, rootValue});
        leafRelations.add(link0);
        link1 = new ValueArray(new Value[]{rootValue, BoolValue.FALSE, IntegerValue.ZERO});
        leafRelations.add(link1);

        // Check that each two back/forth links are resolved
        final ValueList pageRelations = this.leafRelations.toValueList();
        try {
            final int n = (int) pageRelations.size();
            // Only the first broken pair is reported, since any break shifts all later pairs.
            for(int i = 0; i< n; i += 2) {
                final Value[] a1 = pageRelations.get(i);
                final Value[] a2 = pageRelations.get(i + 1);
                // Check the second element
                if(a1[0].equals(a2[0]) && !a1[1].equals(a2[1])) continue;
                // Page is missing in free page list
                final int pageNumber = a1[0].intValue();
                errors.add(new PageException(pageNumber, "Free page list is broken"));
                return;
            }
        } finally {
            pageRelations.close();
        }
    }

    //
    // REPORT ERRORS
    //

    boolean reportErrors(){
        // Get the page exceptions
        int n = errors.size();
        // Errors are sorted before printing and numbered from 1. Returns true when at least one
        // error was found.
        if(n>0) {
            errors.sort();
            context.newLineConsole();
            context.println("Page Relation Errors:");
            for(int i=0;i<n;i++)
                context.println("["+(i+1)+"] "+((PageException)errors.get(i)).getMessage());
            return true;
        }
        return false;
    }
}
