package com.fenvedex.core;

/**
 * Manages the transaction log files of the database, used for
 * recovery and replication.
 */
public final class RQC implements WhereClause {

	final QueryManagerFactory factory;

	final FilePath journal;
	final FilePath activeFile;
	final FileWriter journalOutput;
	
	final boolean active;
	final boolean forceSync;
	
	
	public RQC(final MetamodelStore database, final Config config,
			final QueryManagerFactory factory, final int mode) {
				
		this.forceSync = config.journalSync;
		this.active = config.journalAll;
		this.factory = factory;
		
		// Get specific journal directory
		final RPM journalReader = new RPM(
					database.getFile(), config, factory);
		final FilePath jdir = journalReader.getJournalDir();
		// Mode 2 discards the existing journal directory before it is recreated.
		if (mode == 2)
			jdir.delete();
		jdir.mkdirs();
		
		// Rename an existing snapshot after its transaction
		final FilePath snapshot = jdir.childPath(database.getFile().getName());
		// A snapshot left under the database file name is renamed after its transaction ID so it
		// can serve as a segment start.
		if (snapshot.exists()) {
			final MetamodelStore copy = 
				MetamodelStore.open(database.getConfig(), this.factory, snapshot.getPath(), 3);
			final long tid = copy.getTransactionId();
			copy.close();
			snapshot.rename(tid + ".odb");
		}
		
		// Create new snapshot for this session
		final long mostRecentTx = journalReader.getLastTx();
		final long currentTx = database.getTransactionId();
		// A new snapshot is taken only when the database is ahead of the journal, so a segment
		// always has a matching start.
		if (mostRecentTx < currentTx) {
			final FilePath start = jdir.childPath(currentTx + ".odb");
			database.getFile().copyContent(start, true, null, 0); // read through the open (locked) file
		}
		
		// Create first journal file
		this.journal = new FilePath(jdir.getPath(), currentTx + ".odr");
		this.journal.prepare(2, true);
		this.journalOutput = new FileWriter(journal, 64*1024);		
		
		// Create an empty active file
		this.activeFile = (FilePath) jdir.child("active");
		// The active marker exists while the journal is open and is deleted after close.
		this.activeFile.prepare(2).close();		
	}

	// WSL Implementation
	// ---------------------------------------------------------------------

	@Override
	public boolean wantsInserts() { return active; }
	@Override
	public boolean wantsUpdates() { return active; }	
	@Override
	public boolean wantsRemovals() { return active; }

	@Override
	public void onWrite(final byte[] record, final RuntimeException cause) {
		
		// With journalAll off only commit records are journaled; byte 4 holds the message code.
		if (active || ProtocolConstants.isCommit(record[4])) {
			journalOutput.write(record, 0, record.length);
			journalOutput.flush();
			if (forceSync)
				journal.sync();
		}
	}
	
	@Override
	public void onClose() { 
		
		journal.sync(); 
		journal.close();
	}

	@Override
	public void onClosed() {
	
		activeFile.delete();
	}
}
