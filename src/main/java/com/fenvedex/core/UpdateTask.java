package com.fenvedex.core;

/**
 * Worker task that applies updates to a page of a B-tree.
 *
 */
public class UpdateTask extends PageTask{
	final RootUpdateTask root;
	Page page;
	boolean rightmostPage;

	final ValueList buffer;
	final int level, limit;  // Range of the buffer values handled by this task.

	RefTable tempLog; // On demand.
	IntObjectMap pendingUpdates;  // Lazy, on demand.


	/**
	 * Initialize
	 */
	UpdateTask(Task creator, Storage storage, int pageSlot, ValueList buffer, int level, int limit){
		super(creator,50L,storage,pageSlot);

		// Only a RootUpdateTask may be created by a non-UpdateTask, otherwise this cast fails.
		this.root=(creator instanceof UpdateTask) ? ((UpdateTask)creator).root : (RootUpdateTask)this;
		this.buffer=buffer;
		this.level=level;
		this.limit=limit;
	}

	
	/*
	 * Returns true unless this task handles a rightmost page.
	 */
	public final boolean isNotRightmost(){
		return !rightmostPage;
	}
	

	/*
	 * message: load
	 * =============
	 * Loads the page and starts processing it.
	 */
	@Override
	public void load(){
		// Load the core page:
		Storage pageStorage=root.getStorage();
		page=pageStorage.loadPage(pageSlot);

		// Start index processing work ASAP:
		processPage();
	}


	/*
	 * Start work on "page".
	 */
	final void processPage(){
		Page page=this.page;

		if(page.getLevel()>0){
			// Inner page: pass the values on to the child pages:
			routeToChildren(page, rightmostPage, buffer, level, limit);
		     
		} else{
			// Leaf page: apply the values using a page worker:
			PageWorker pageWorker;
			if(page.isParent()){
				pageWorker=new ParentPageWorker(root.getStorage(),root,this,page);
			}else{
				pageWorker=new SplitPageWorker(root.getStorage(),root,this,page);
			}
			pageWorker.apply(buffer, level, limit);
		}
	}


	/*
	 * Starts a sub task for the child page of a specific page entry.
	 */
	@Override
	protected void descend(Page page, int index, int newLevel, int newLimit){
		// Read the child page slot:
		final byte[] pageData=page.getBytes();

		// The child page slot is the four bytes just before the start of the next entry.
		final int slot=ByteReader.getInt(pageData,page.getEntryOffset(index+1)-4);
		
		UpdateTask subUpdater=new UpdateTask(this,root.getStorage(),slot,buffer,newLevel,newLimit);
		
		// A child is rightmost only when its parent is rightmost and it is reached through the
		// last entry.
		if(rightmostPage){
			if(index+1==page.getEntryCount()){
				subUpdater.rightmostPage=true;
			}
		}

		subUpdater.submit();
	}
	
	
	/*
	 * message: finish
	 * ===============
	 * All sub-calls has finished.
	 */
	@Override
	public void finish(){
		synchronized(this){
			// The page is unlocked and released even when flushing the updates throws.
			try{
				// Flush pending data related updates:
				flushUpdates();
			}finally{
				if(page!=null){
					page.unlock();
					page.release();
				}
			}
		}
	}
	
	
	/**
	 * Passes an update to the parent task.
	 * 
	 * @param update - Update record
	 */
	public void addUpdate(UpdateRecord update){
		// Updates are sent to the parent task; a task without an UpdateTask parent must override
		// this method, as RootUpdateTask does.
		UpdateTask base=(UpdateTask)parent;
		base.routeUpdate(update);
	}
	
	
	/*
	 * Helper: Generic update method that routes all updates.
	 */
	final void routeUpdate(UpdateRecord upd){
		synchronized(this){
			
			if(upd.getCode()==4){
				if(pendingUpdates==null){
					pendingUpdates=new IntObjectMap(17,0.5F);
				}

				// Type 4 updates only mark the position; mergeFlagged reads their key values from
				// this page later.
				pendingUpdates.put(upd.getPosition(),this);
				
			}else{
				appendUpdate(upd);
			}
		}
	}
	
	
	/*
	 * Helper: Add update.
	 */
	void appendUpdate(UpdateRecord upd){
		// Lazy materialization:
		if(tempLog==null){
			tempLog=new RefTable(root.getStorage().getTempFiles(), true, "UpdatePageTest_");
		}
		
		tempLog.add(upd);
	}
	

	/*
	 * Helper: Apply the collected updates to the page.
	 */
	protected void flushUpdates(){
		// No updates?
		if(tempLog==null && pendingUpdates==null)
			return;

		if(pendingUpdates!=null){
			mergeFlagged();
		}

		// tempLog is non-null here, either from appendUpdate calls or from mergeFlagged, which
		// appends at least one record when a flagged position is found.
		ValueList buffer=tempLog.toValueList();
		try{

			new IndexPageWorker(root.getStorage(),root,this,page).apply(buffer,0,(int)buffer.size());

		}finally{
			buffer.close();
		}
	}

	
	/*
	 * Converts the flagged positions into update records.
	 * pre: The page is loaded.
	 */
	void mergeFlagged(){
		Page page=this.page;
		int n=page.getEntryCount();

		ByteReader rdr=new ByteReader(page.getBytes());
		rdr.setSnapshot(root.getStorage().getReaderContext());
		rdr.setPosition(page.getEntryOffset(0));
		rdr.setLimit(page.getEntryOffset(n));
		
		Value current=null;
		int currentPos=0;
		for(int i=0; i<n; i++){
			Value val=ValueUtil.readValue(rdr);
			int pos=rdr.readInt();
			
			if(pendingUpdates.get(pos)!=null){
				// Flagged position:
				if(i>0 || n==1){
					appendUpdate(new UpdateRecord(4,val,pos));
				}else{
					current=val;
					currentPos=pos;
				}
				
			}else if(current!=null){
				// First unflagged position after a flagged first entry:
				
				appendUpdate(new UpdateRecord(2,current,pos));
				appendUpdate(new UpdateRecord(4,val,pos));
				
				current=null;
			}
		}
		
		// pre: No more bytes.
		InternalException.check(rdr.remaining()==0L);
		
		// Check residual tail key value:
		if(current!=null){
			// Emits the held first key when every later entry was flagged too.
			appendUpdate(new UpdateRecord(4,current,currentPos));
		}
	}
}
