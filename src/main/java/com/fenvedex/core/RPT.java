package com.fenvedex.core;

/**
 * Controls replica file synchronization.
 */
public final class RPT implements WhereClause {
	
	final StorageEngine store;
	final NetworkSession channel;

	ObjectList pending = new ObjectList<>(10);

	/**
	 * @param fromTxId replica current transaction
	 */
	public RPT(final StorageEngine store, 
			final NetworkSession channel, final long fromTxId) {
		
		this.store = store;
		this.channel = channel;
		
		// A negative result means the store cannot serve replication.
		final long toTxId = this.store.countRows(this);
		if (toTxId < 0)
			throw Messages.REPLICATION_UNAVAILABLE.create();

		// A replica behind the store replays the journal range first, then switches to live
		// commits.
		try {
		if (fromTxId < toTxId) {
			// Replica out of sync, play back journal content
			catchUp(fromTxId, toTxId);

		} else
			// Replica synchronized  
			sendSync(toTxId);
		
		// Send pending commits
		synchronized (this) {
			final byte[][] commits = new byte[pending.size()][];
			pending.toArray(commits);
			for (final byte[] commit: commits)
				writeRecord(commit, commit.length);
			pending = null;
		}
		} catch (final RuntimeException e) {
			store.getMetadata().removeListener(this); // no feed: its records are not kept
			throw e;
		}
	}
	
	/**
	 * Replays all records in (fromTx, toTx].
	 */
	void catchUp(final long fromTx, final long toTx) {

		final RPM replay = new RPM(
			new FilePath(store.getStorageName()), 
			store.getConfig(), CachingQueryManager.factory);
		
		try {
		if (!replay.seekRange(fromTx, toTx))
			throw Messages.JOURNAL_RANGE_UNAVAILABLE.create();
		
		sendSync(toTx);
		
		final ByteReader record = replay.getRecord();
		while (replay.readNext())
			writeRecord(record.getBuffer(), record.getLimit());
		} finally {
			replay.close();
		}
	}
	
	void sendSync(final long toTxId) {
		
		// Synchronized, switch to continuous replication
		channel.sendMessage(0, 61);
	}

	
	// -----------------------------------------------------------------------
	// Write Sync Listener Implementation
	// -----------------------------------------------------------------------

	@Override
	public boolean wantsInserts() { return false; }
	@Override
	public boolean wantsUpdates() { return false; }
	@Override
	public boolean wantsRemovals() { return false; }

	@Override
	public void onWrite(final byte[] record, final RuntimeException error) {
		
		// Register only commit records that succeeded
		if (ProtocolConstants.isCommit(record[4]) && 
				error == null) {
			
			// Checked again inside the lock, since the constructor may clear pending between the
			// two checks.
			if (pending != null) 
				synchronized (this) {
					if (pending != null) {
						pending.add(record);
						return; // Queued
					}
				}
			
			// Synchronized - write record to channel
			writeRecord(record, record.length);
		}
	}

	/**
	 * Sends a commit entry to the replica.
	 * @param record the data bytes
	 * @param length the actual length
	 */
	void writeRecord(final byte[] record, final int length) {

		synchronized (channel) { // one message at a time in the writer of the session
		final RQW writer = channel.getWriter();
		writer.setPosition(0);
		writer.write(record, 0, length);
		channel.endMessage();
		}
	}

	@Override
	public void onClose() { /* Nothing to do */ }
	@Override
	public void onClosed() { /* Nothing to do */ }
}
