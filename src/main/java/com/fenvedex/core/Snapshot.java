package com.fenvedex.core;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A snapshot represents a transaction state.
 */
public final class Snapshot implements ByteReader.ValueResolver {

    final long transactionId;
    Snapshot next;
    Snapshot previous;
    boolean flushing; // set by validate when a previous snapshot exists, cleared by unlock
    AtomicInteger users; 
    final SnapshotCollection collection;
    final PageCache pageCache;
    final long newFileSize;
    final Page rootPage;
    Page[] dirtyPages;

    /**
     * Pending updates list.
     */
    ObjectList pendingUpdates;

    /**
     * Update lists, which exist only in a flushing snapshot.
     */
    final ObjectList updateLists;

    /** 
     * A map for looking up dirty pages based on their page number only in a flushing snapshot. */
    IntObjectMap dirtyPageMap;
    
    Snapshot(SnapshotCollection collection, Page root) {

        // The root page header holds the transaction id at offset 2.
        transactionId = root.getHeaderLong(2);
        this.collection = collection;
        pageCache = collection.getPageCache();
        newFileSize = 0;
        rootPage = root;
        dirtyPages = Page.EMPTY_ARRAY;
        updateLists = null;
        // The creator holds the first user; releaseUser balances it.
        users = new AtomicInteger(1); // count = 1
    }

    Snapshot(SnapshotCollection collection, long transactionId, boolean flushing,
        long newFileSize, Page[] dirtyPages, Page rootPage) {

        this.transactionId = transactionId;
        this.collection = collection;
        pageCache = collection.getPageCache();
        this.newFileSize = newFileSize;
        this.rootPage = rootPage;
        this.dirtyPages = dirtyPages;
        // Only a flushing snapshot gets update lists; isFlushing tests this, not the flushing
        // field.
        updateLists = (flushing ? new ObjectList<>(2) : null);    
        users = new AtomicInteger(1); // count = 1
    }

    /**
     * Boolean.getBoolean is false unless the property is "true"; when it is set, snapshots do not
     * count users of their previous snapshot.
     */
    static final boolean oldFlushOptimization = Boolean.getBoolean("objectdb.old-flush-optimization");
    
    /**
     * Releases the dirty pages of a flushing snapshot and the reference to the previous snapshot.
     */
    public void release(DataFile fle) {
        
        // Only the dirty pages of a flushing snapshot that were never stored are deallocated.
        if (dirtyPages != null && isFlushing()) { 
            for (Page pag : dirtyPages) {
                if (!pag.stored) {
                    pag.deallocate();
                }
            }
        }
               
        // do not hold ongoing references to older snapshots
        if (!oldFlushOptimization && previous != null) { 
            // Balances the addUser in setPrevious.
            fle.releaseSnapshot(previous);            
        }
    }
    
    public void setPrevious(Snapshot previous) {
        this.previous = previous;
        // Each call adds a user, and release drops one, so each setPrevious with a snapshot needs
        // exactly one release.
        if (!oldFlushOptimization && previous != null) { 
            previous.addUser();
        }
    }
    
    /**
     * Returns the data file of the collection.
     */
    public DataFile getStorage() {
        return collection.getFile();
    }

    public long getTransactionId() {
        
        return transactionId;
    }
    
    public Object getPageCache() {
        return pageCache;
    }
    
    void setNext(Snapshot next) {
        this.next = next;
    }
    
    Snapshot getNext() {
        return next;
    }

    /**
     * Returns the new file size.
     */
    public long getNewFileSize() {
        return newFileSize;
    }

    /**
     * Returns true if this is a flushing snapshot. 
     */
    public boolean isFlushing() {
        return updateLists != null;
    }
    
    /**
     * Returns the update lists, or null if this snapshot is not flushing.
     */
    public ObjectList getUpdateListsOrNull() {
        return updateLists;
    }

    /**
     * Returns the collection to which this snapshot belongs.
     */
    public SnapshotCollection getCollection() {
        return collection;
    }
    
    public BTreeDefinition getIndexEntry(int index) {
        return (BTreeDefinition) collection.getIndexes().get(index);
    }
    
    public void setPendingUpdates(ObjectList pendingUpdates) {
        this.pendingUpdates = pendingUpdates;
    }
    
    public ObjectList getPendingUpdates() {
        return pendingUpdates;
    }
    
    public int readInt(int index) {
        BTreeDefinition btr = getIndexEntry(index);        
        if (btr == null) {
            return 0;
        }
        int slot = btr.getPageSlot();
        // -1 means the value has no root header slot; 0 is returned instead.
        if (slot == -1) {
            return 0;
        }
        return getRootPage().getHeaderInt(slot);
    }
    
    public long readLong(int index) {
        BTreeDefinition btr = getIndexEntry(index);        
        if (btr == null) {
            return 0L;
        }
        int slot0 = btr.getObjectSlot();
        // -1 means the value has no root header slot; 0 is returned instead.
        if (slot0 == -1) {
            return 0L;
        }
        int slot1 = btr.getObject2Slot();  
        Page pag = getRootPage();
        // The mask reads the slot as unsigned. With l0 = 5 and l1 = 1 the result is 4294967301; a
        // slot value of -1 gives 4294967295, not -1.
        long l0 = pag.getHeaderInt(slot0) & 0xFFFFFFFFL;
        if (slot1 < 0) {
            return l0;
        } else {
        	long l1 = pag.getHeaderInt(slot1) & 0xFFFFFFFFL;
        	return l0 | (l1 << 32);
        }
    }

    public int[] readIntArray(int index) {
        BTreeDefinition btr = getIndexEntry(index);        
        if (btr == null) {
            return null;
        }
        
        int keyLen = btr.getKeyLength();
    	int[] slots = btr.getKeySlots();
        // null when there is no index entry or it has no key slots; otherwise keyLen header ints.
        if (slots == null) {
        	return null;
        }
        int[] values = new int[keyLen];
        for (int i = 0; i < keyLen; i++) {
            values[i] = getRootPage().getHeaderInt(slots[i]);
        }
        return values;
    }    

    /**
     * Returns the number of users of this snapshot.
     */
    public int getUseCount() {
        return users.get();
    }

    /**
     * Notifies this snapshot that a user attached to it. 
     */
    public void addUser() {
        users.incrementAndGet();
    }

    /**
     * Notifies this snapshot that a user is detached from it, and returns the remaining count.
     */
    public int releaseUser() {
        
        int count = users.decrementAndGet();    
        
        // A negative count is logged with the snapshot's state and still returned, not thrown.
        if (count < 0) {

            InternalException err = new InternalException("Negative snapshot user count");
            LogChannel log = collection.getFile().getEngine().getLogger();
            log.error(err);
            
            StringBuilder info = new StringBuilder(1024);
            
            info.append("transaction Id = ").append(transactionId).append(", ");
            if (next != null) {
                info.append("next transaction Id = ").append(next.transactionId).append(", ");   
            }
            info.append("new file size = ").append(newFileSize).append(", ");
            if (dirtyPages != null) {
                info.append("dirty pages = ").append(dirtyPages.length).append(", ");
            }
            if (updateLists != null) {
                info.append("update lists = ").append(updateLists.size()).append(", ");
            }
            if (dirtyPageMap != null) {
                info.append("dirty page map = ").append(dirtyPageMap.size()).append(", ");
            }
            log.error(info.toString());
        }
        
        return count;
    }
    
    public Page findPage(int pno) {

        // search the chain of pages that starts at the root page
        for (Page p = rootPage; p != null; p = p.getNext()) {
            if (p.getPageId() == pno) {
                return p;
            }
        }

        return loadPage(pno);
    }

    /**
     * Returns a page that belongs to this snapshot, from the dirty pages of a flushing
     * snapshot or from the page cache.
     */
    public Page loadPage(int pno) {
        
        if (isFlushing()) {
            
            // build a map from page numbers to dirty pages on first use
            if (dirtyPageMap == null) {
                // Built on first use with capacity 2n+1 at load 0.5; 10 dirty pages give 21.
                dirtyPageMap = new IntObjectMap((dirtyPages.length << 1) + 1, 0.5f);
                for (Page pag : dirtyPages) {
                    dirtyPageMap.put(pag.getPageId(), pag);
                }
            }

            Object oval = dirtyPageMap.get(pno);
            if (oval != null) {
                Page pag = (Page) oval;
                // The caller receives one retained reference to the dirty page.
                pag.retain();
                return pag;
            }
        }
        
        // Loads the page as seen by this snapshot's transaction.
        return pageCache.getPage(pno, transactionId);
    }

    /**
     * Returns the root page that belongs to this snapshot. 
     */
    public Page getRootPage() {
        return rootPage;
    }
    
    public long getRootPageSize() {
        return rootPage.getHeaderLong(24);
    }

    /**
     * Returns the dirty pages of this snapshot. 
     */
    public Page[] getDirtyPages() {
        return dirtyPages;
    }
    
    public void clearDirtyPages() {
        dirtyPages = Page.EMPTY_ARRAY;
    }

    /**
     * Returns the object with the given id as seen by this snapshot.
     */
    @Override
    public Object resolve(long oid) {
        // The storage is read as a MetamodelStore.
        return ((MetamodelStore) getStorage()).getObject(oid, transactionId);
    }
    
    public boolean validate() { 
        if (previous != null) {

            // the previous snapshot must still be the one registered for its transaction
            Snapshot curr = getStorage().getSnapshot(previous.getTransactionId());
            if (curr != previous) {
                
                // otherwise release the snapshot found and fail
                getStorage().releaseSnapshot(curr);
                return false; 
            }
            // previous stays held until unlock releases it once.
            flushing = true;
        }
        return true;
    }
    
    public void unlock() {
        if (flushing) {
            if (previous != null) {
                getStorage().releaseSnapshot(previous);
            }
            flushing = false;
        }
    }

    /**
     * Returns a log node that describes this snapshot.
     */
    public LogNode toLogNode() {

        LogNode node = new LogNode("snapshot");
        node.addAttribute("transactionId", transactionId);
        node.addAttribute("mode", (isFlushing() ? "flush" : "commit"));
        if (newFileSize != 0) {
            node.addAttribute("newFileSize", newFileSize);
        }
        if (dirtyPages.length != 0) {
            node.addAttribute("dirtyPages", dirtyPages.length);
        }
        return node;
    }
    
    @Override
    public String toString() {
        return "Snapshot#" + transactionId;
    }

}
