package com.fenvedex.core;

/**
 * Reads the content of the transactional log. 
 */
public final class RPM extends CFO {
		
	final QHF factory;
	
	final BFR source;
	
	final LFL journalDir;
	
	/**	Journal segments sorted by starting transaction ID. */
	final JournalSegment[] segments;
	
	int segmentIndex;
	JournalSegment current;

	MST replayDb;
	FIR reader;
	final ExtByteWriter buffer = new ExtByteWriter();
	final ByteReader record = new ByteReader();
		
	long fromTx, toTx;
	
	/**
	 * Creates a new journal reader.
	 */
	public RPM(final BFR source, final Config config, final QHF factory) {
		
		super(config);
		
		this.source = source;
		this.factory = factory;
		this.journalDir = resolveJournal(source, config.journalPath);
		
		final LFL[] lfls = journalDir.listFiles();
		final ObjectList<JournalSegment> segmentList = new ObjectList<>(lfls.length);
		
		// Crawl journal files and filter log segments
		for (final LFL lfl : lfls) {
			// Empty files and files without the journal suffix are skipped; segments whose header
			// or name cannot be parsed are dropped silently.
			if (lfl.getSize() > 0 && 
					(lfl.getName().endsWith(".odr")))
			try {
				segmentList.add(new JournalSegment(lfl));
			} catch (final Exception ignore) { /* Skip and continue */ }
		}
		
		this.segments = new JournalSegment[segmentList.size()];
		segmentList.toArray(segments);
		// Segments are ordered by starting transaction so lookups can walk backwards from the
		// newest.
		ObjectHelper.sort(segments);	// Sort by fromTx
		
		// Mark sequenced segments
		for (int i = 1; i < segments.length; ++i)
			segments[i].chained = (segments[i].fromTx == segments[i - 1].toTx); 
	}
	
	/**
	 * Resolves the absolute path to the journal.
	 */
	public static LFL resolveJournal(final BFR source, final String journal) {
		
		// "." places the journal next to the database file; any other value is used as the
		// directory path.
		final String path = ".".equals(journal) ?
					source.getParent().getPath() : journal;
		final String name = (source.hasAlias() ? source.getAlias() : source.getName()) + ".odr";
		return new LFL(path, name); 
	}

	
	/**
	 * @return the journal directory 
	 */
	public LFL getJournalDir() { return journalDir; }
	
	/**
	 * @return the transaction ID of last commit.
	 */
	public long getLastTx() {
		
		// 0 when no journal segment exists.
		return (segments.length > 0) ? segments[segments.length - 1].toTx : 0;
	}
	
	/**
	 * @return the current record entry
	 */
	public ByteReader getRecord() { return record; }
	
	
	/**
	 * Restores the database to a specified transaction.
	 * @return the new db file
	 */
	public LFL restoreTo(final long toTx) {
		
		final LogChannel log = config.getLogger("store.file");
		
		final LFL snapshot = findSegmentFor(toTx);
		if (snapshot == null)
			return null; // Transaction out of range
		
		// The restored file is named after the target transaction, e.g. 500.odb, beside the source
		// database.
		final LFL target = new LFL(source.getParent().getPath(), toTx + ".odb");
		snapshot.copyTo(config, target);
				
		openReplayDb(target.getPath());

		// Replay segment transactions
		
	    log.info("Replay started [target transaction: " + toTx + "]" );

	    final STC replayer = 
	    		new STC(record, replayDb, log.isLoggable(100) ? log : null);
	    
	    boolean failed = false;
		// Replay stops on the first record the replayer rejects; the partly replayed file is still
		// returned.
		while ((!failed) && readNext()) 
			if (!replayer.replayNext()) {
				failed = true;
	    		log.warn("Replaying stopped unexpectendly");
			}
		
		replayDb.close();
		close();	
	    
    	log.info("Databased restored to transaction " + toTx);
		
		return target;
	}
	

	/**
	 * Searches the journal for a segment that has a snapshot at the
	 * specified transaction ID. If such a snapshot exists, the reader
	 * is positioned at the start of that segment.
	 * @param targetTx the target transaction
	 */
	public LFL findSegmentFor(final long targetTx) {
		
		// Searches from the newest segment back; chained segments without a snapshot are skipped
		// until one with a snapshot is reached, and a gap ends the search.
		this.segmentIndex = segments.length - 1;
		
		while (selectSegment()) {
			
			if (targetTx >= current.fromTx) {
				
				if (current.snapshot != null) {
					// Segment found, open it for reading
					this.fromTx = current.fromTx;
					this.toTx = targetTx;
					openCurrentSegment();
					return current.snapshot;
				
				} else if (!current.chained)
					break; // Segment found, but doesn't have a snapshot
			}
			
			--segmentIndex;
		}

		// No segment that starts with a snapshot and its transactions
		// span updates to the specified transaction
		return null;
	}
	
	public boolean seekRange(final long fromTx, final long toTx) {
		
		this.segmentIndex = segments.length - 1;
		
		while (selectSegment()) {
			
			// Segments starting after fromTx cannot contain it, so the search moves to older
			// segments.
			if (fromTx < current.fromTx) {
				--segmentIndex;
			} else {
				if (toTx <= current.toTx && !current.chained)
					break;
				
				// Segment found, open it for reading
				this.fromTx = fromTx;;
				this.toTx = toTx;
				openCurrentSegment();
				return true;
			}
		}

		return false;	
	}
	
	
	/**
	 * Reads the next record to the {@code record} buffer.
	 */
	public boolean readNext() {
		for (;;) {
			
			if (reader == null || !reader.isAtEnd()) {
				
				// Get data record length
				buffer.setPosition(0);
				reader.readTo(12, buffer);
				final byte[] buf = buffer.getBuffer();
				try {
					SCO.checkHeader(buf, 0);
				} catch (final UserException ne) { 
			    		// No more records in file
			    	return false;
				}
				// The 12-byte header holds the record payload length at offset 8.
				final int len = ByteReader.getInt(buf, 8);
				
				// Read tx identifier from data record
				buffer.setPosition(12);
				reader.readTo(len, buffer);
				final byte[] rec = buffer.getBuffer();
				// The transaction ID is read at offset len of the buffer, after the 12-byte
				// header.
				final long tid = ByteReader.getLong(rec, len);
				
				// Tx precedes the requested range
				if (tid <= fromTx)
					continue;
				
				// Tx beyond the requested range
				if (tid > toTx)
					return false;
				
				// Read record
				record.setBytes(rec, 12, 12 + len);
				return true;
			} else {
				// Position reader at next segment
				++segmentIndex;
				if (!selectSegment())
					return false;

				// Reopen replay DB
				if (replayDb != null)
					openReplayDb(replayDb.getPath());
				openCurrentSegment();
			}
		}
	}	
	
	public void close() {
		
		closeCurrent();
	}
	
	// Journal Read Implementation
	// ---------------------------------------------------------------------

	/**
	 * Selects the segment at index {@code segmentIndex}.
	 * Does not change the reader position.
	 * @return false if {@code segmentIndex} is out of range
	 */
	boolean selectSegment() {
		
		if (segmentIndex >= 0 && segmentIndex < segments.length) {
			this.current = segments[segmentIndex];
			return true;
		}
		return false;
	}
	
	/**
	 * Advances reader to current selected segment.
	 */
	void openCurrentSegment() {
		
		closeCurrent();
		
		final LFL file = current.file;
		file.open(3);
		reader = new FIR(file, 64*1024);
	}

	/**
	 * Closes the current journal segment
	 */
	void closeCurrent() {
		
		if (current != null)
			current.file.close();
	}
	
	
	/**
	 * Opens the database for replaying segment transactions.
	 */
	void openReplayDb(final String name) {
		
		if (replayDb != null)
			replayDb.close();
			
		replayDb = MST.open(this.config, factory, name, 3);
		replayDb.setExclusive(true);
		replayDb.start();
		
	}	

	/**
	 * Represents a sequenced block of transactional logs.
	 */
	static final class JournalSegment implements Comparable {
		
		final LFL file;
		final LFL snapshot;
		final long fromTx;
		final long toTx;
		boolean chained;
		
		
		JournalSegment(final LFL file) {
				
			this.file = file;

			// Determine first transaction ID
			final String name = file.getName();
			InternalException.check(name.endsWith(".odr"));
			// The file name without the suffix is the first transaction ID, e.g. "1200.odr" gives
			// 1200; a non-numeric name throws and the segment is skipped.
			final String t = StringUtil.truncate(name, name.length() - ".odr".length());
			this.fromTx = Long.parseLong(t);
			
			// Read last transaction ID
			file.open(3);
			final FIR reader = new FIR(file, 64);
			final byte[] head = reader.read(4);
			SCO.checkHeader(head, 0);
			// The last transaction ID is stored 12 bytes before the end of the file.
			reader.seek(file.getSize() - 12L);
			this.toTx = reader.readLong();
			file.close();			
			
			// Check for snapshot file that marks the start of this journal file 
			final LFL path = file.getParent()
				.child(t + ".odb");
			this.snapshot = path.exists() ? path : null;
		}

		@Override
		public int compareTo(final Object o) {
			
			final long other = ((JournalSegment)o).fromTx;
			return (this.fromTx < other) ? -1 : 
					(this.fromTx > other) ? 1 : 0;
		}
	}
}
