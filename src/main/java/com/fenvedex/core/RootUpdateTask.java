package com.fenvedex.core;

/**
 * Update task of the root page of a B-tree. It also updates the counters of the tree in the header page.
 */
public final class RootUpdateTask extends UpdateTask{
	final Storage storage;
	final Indexer indexer;
	final BTreeDefinition header;

	RefTable pendingUpdates2;


	// Attached, on demand:
	EntryCache primaryCache;
	EntryCache secondaryCache;

	
	// Write state:
	int pendingCount;
	long pendingBytes;

	
	/**
	 * Creates a task for the root page of a tree.
	 */
	public RootUpdateTask(BTreeUpdateTask btreeTask, Storage storage, Indexer indexer, BTreeDefinition header, Page firstPage, ValueList buffer){
		super(btreeTask,storage,firstPage.getPageId(),buffer,0,(int)buffer.size());

		this.storage=storage;
		this.indexer=indexer;
		this.header=header;
		this.page=firstPage;
		
		// Only an ascending tree starts with its root treated as the rightmost page.
		this.rightmostPage=header.isAscending();
	}


	/*
	 * Message handler: Returns the storage of this task.
	 */
	public Storage getStorage(){
		return storage;
	}

	
	/**
	 * Gets and returns the tree task that created this task.
	 * 
	 * @return BTreeUpdateTask instance
	 */
	public BTreeUpdateTask getUnitTree(){
		return (BTreeUpdateTask)parent;
	}


	/**
	 * Gets and returns the BTreeDefinition instance of the tree.
	 * @return BTreeDefinition instance
	 */
	public BTreeDefinition getHeader(){
		return header;
	}

	
	/**
	 * Gets and returns the index entry associated with this tree.
	 * 
	 * @return IndexEntry instance or null
	 */
	public IndexEntry getIndexEntry(){
		if (header.getId() > 0 && indexer != null) {
			return indexer.getEntry(header.getId());
		}
	
		return null;
	}

	
	/**
	 * Gets and returns the local primary cache associated with this update.
	 * 
	 * @return EntryCache instance
	 */
	public EntryCache getPrimaryCache(){
		if (primaryCache == null) {
			primaryCache = new EntryCache();
		}
	
		return primaryCache;
	}
	

	/**
	 * Gets and returns the local secondary cache associated with this update.
	 * 
	 * @return EntryCache instance
	 */
	public EntryCache getSecondaryCache(){
		if (secondaryCache == null) {
			secondaryCache = new EntryCache();
		}
		return secondaryCache;
	}
	
	
	/*
	 * message: load
	 * =============
	 * The root page is already loaded.
	 */
	@Override
	public void load(){
		// Start index processing work ASAP:
		processPage();
	}
	
	
	/*
	 * message: finish
	 * ===============
	 * All sub-calls has finished.
	 */
	@Override
	public void finish(){
		super.finish();
		
		// Pending update:
		while(pendingUpdates2!=null){
			flushPending();
		}

		// Propagate root page updates to data header here.
		Storage storage=this.storage;
		BTreeDefinition header=this.header;
		
		Page dbPage=storage.getHeaderPage();

		int ix=header.getPageSlot();
		dbPage.setInt(ix,dbPage.getHeaderInt(ix)+pendingCount);  // Adjust count.

		// Size as long (low and high parts):
		int sizeSlot=header.getObjectSlot();
		int size2Slot=header.getObject2Slot();
		// The low word is read unsigned; e.g. a stored -1 gives 4294967295 rather than -1.
		long size=(dbPage.getHeaderInt(sizeSlot)&0xFFFFFFFFL);
		
		if(size2Slot>0){
			size|=((long)(dbPage.getHeaderInt(size2Slot)&0xFFFFFFFFL))<<32;
		}
		size+=pendingBytes;

		// The high slot is allocated once the size exceeds the int range and no slot exists yet;
		// the copied header is then registered with the tree task.
		if(size>Integer.MAX_VALUE && size2Slot<=0){
			// Allocate a slot for the high part and replace the header in the tree:
			size2Slot=storage.allocateSlot(false);
			header=header.copy();
			header.setObject2Slot(size2Slot);
			
			getUnitTree().addTree(header);
		}

		// Replace the header of a tree without an id if the indexer requires it:
		if(header.getId()<=0 && indexer!=null){
			
			if(indexer.requiresUpdate(header)){
				header=header.copy();
				header.setDistinct(false);

				getUnitTree().addTree(header);
			}
		}
		
		
		// Now write low and high values:
		dbPage.setInt(sizeSlot,(int)size);
		if(size2Slot>0){
			dbPage.setInt(size2Slot,(int)(size>>>32));
		}
		
		// Update the storage size for trees with an id:
		if(header.getId()>0){
			storage.setSize( storage.getSize()+pendingBytes );
		}
	}

	
	/**
	 * Increment
	 */
	public void increment(){
		pendingCount++;
	}

	
	/**
	 * Decrement
	 */
	public void decrement(){
		pendingCount--;
	}
	

	/*
	 * Message
	 */
	public void incrementBytes(){
		pendingBytes++;
	}


	/*
	 * Message
	 */
	public void decrementBytes(){
		pendingBytes--;
	}

	
	/**
	 * Collects an update for the root page.
	 * 
	 * @param upd - Update record
	 */
	@Override
	public void addUpdate(UpdateRecord upd){
		if(pendingUpdates2==null){
			pendingUpdates2=new RefTable(storage.getTempFiles(), true, "UpdateRootTest_");
		}
		pendingUpdates2.add(upd);
	}


	/*
	 * Helper: Generate a new child page raising the depth and apply the pending updates.
	 */
	void flushPending(){
	
		ValueList buffer=pendingUpdates2.toValueList();
		try{
			Storage storage=this.storage;

			BTreeDefinition header=this.header;
		
			// Find the root page:
			Page source=storage.findPage(page.getPageId());
			InternalException.check(source!=null);

			// New page that takes over the content of the root page:
			Page target=storage.newPage();

			// The new page takes over all entries and the level of the root, so the root page id
			// never changes.
			target.copyFrom(source,source.getEntryCount());
			target.markModified();

			target.setTreeId(header.getId());
			target.setLevel(source.getLevel());
			
			target.setEntryCount(source.getEntryCount());
			
			// Leave a single root entry that references the new page:
			byte[] srcData=source.getBytes();
			source.setEntryCount(1);
			int ip=source.getEntryOffset(0);
			// The single remaining root entry is a zero byte followed by the four-byte page id of
			// the new page, 5 bytes in total.
			srcData[ip]=0;
			
			ByteWriter.putInt(srcData,ip+1,target.getPageId());
			
			source.setEntryOffset(1,ip+5);
			source.setLevel(source.getLevel()+1);
			source.setFlag(Page.LAST_IN_LEVEL,true);
			// Cleared before the worker runs, so updates it adds to the root start a new table and
			// another loop pass in finish.
			this.pendingUpdates2=null;
			
			// Now complete bulk index updates using an index page worker:
			new IndexPageWorker(storage,this,this,source).apply(buffer,0,(int)buffer.size());
			
			// Count the new page:
			increment();
			
		}finally{
			buffer.close();
		}
	}


	/**
	 * Passes a value and two long arguments to the tree task, with the id of this tree.
	 */
	public void writeUnit(Value subUnit, long firstSlot, long dirSlot){
		BTreeUpdateTask unitTask=getUnitTree();
		unitTask.recordFailure(header.getId(),subUnit,firstSlot,dirSlot);
	}

}
