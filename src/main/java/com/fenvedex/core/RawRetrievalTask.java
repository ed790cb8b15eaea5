/*
 * Walks index pages and reports the key read from each leaf entry, using that key both as the key
 * and as the base value. An inner page starts one child task per entry through the copy
 * constructor, with a new id read from the page. A leaf page is handed to reportLargeResult when
 * it has fixed slots, and to reportSecondaryResult otherwise.
 */
package com.fenvedex.core;

public class RawRetrievalTask extends RetrievalTask {

    // ----------------------------------------------------------------------------------------------------
    //          Constructor
    // ----------------------------------------------------------------------------------------------------

    public RawRetrievalTask(Task parent, Snapshot master, int id, IndexCondition cond, LifecycleEvents events) {

        super(parent, master, id, cond, events);
    }

    /**
     * Used for child tasks: everything is shared from task except the id.
     */
    RawRetrievalTask(RawRetrievalTask task, int newId) {

        super(task, newId);
    }

    // ----------------------------------------------------------------------------------------------------
    //          Inner page scan
    // ----------------------------------------------------------------------------------------------------

    @Override
    protected void visitChildren(Page page) {

        byte[] data = page.getBytes();
        final int count = page.getEntryCount();

        int id;

        // Inner entries are numbered from 1 to count inclusive, while the leaf loops start at 0.
        for (int i = 1; i <= count; i++) {

            // The child id is the int stored in the 4 bytes just before entry i's offset.
            id = ByteReader.getInt(data, page.getEntryOffset(i) - 4);

            runOrDefer(new RawRetrievalTask(this, id), page.getPageId());
        }
    }

    // ----------------------------------------------------------------------------------------------------
    //          Leaf page scan
    // ----------------------------------------------------------------------------------------------------

    @Override
    protected void visitLeaf(Page page) {

        final int count = page.getEntryCount();
        // An empty leaf returns before any reader is created.
        if (count == 0) return;

        ByteReader br = newReader();
        // Points the reader into the page's bytes; seekEntry then places it on each entry in turn.
        br.setBytes(page.getBytes(), page.getEntryOffset(0));

        if (page.hasFixedSlots()) {

            final int indexId = page.getIndexId();

            for (int i = 0; i < count; i++) {
                page.seekEntry(br, i);
                Value key = ValueUtil.readValue(br);
                // The same key is passed as both the key and the base value.
                reportLargeResult(indexId, key, -1, key, br, page);
            }

        } else {

            for (int i = 0; i < count; i++) {
                page.seekEntry(br, i);
                Value key = ValueUtil.readValue(br);
                reportSecondaryResult(key, key, br);
            }
        }
    }
}
