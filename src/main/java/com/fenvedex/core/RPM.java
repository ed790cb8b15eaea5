package com.fenvedex.core;

/**
 * Reads the content of the transactional log. 
 */
public final class RPM extends AbstractCompiler {
		
	final Config config;
	final QueryManagerFactory factory;
	
	final BaseFile source;
	
	final FilePath journalDir;
	
	/**	Journal segments sorted by starting transaction ID. */
	final JournalSegment[] segments;
	
	int segmentIndex;
	JournalSegment current;

	MetamodelStore replayDb;
	FileReader reader;
	final ExtByteWriter buffer = new ExtByteWriter();
	final ByteReader record = new ByteReader();
		
	long fromTx, toTx;
	
	/**
	 * Creates a new journal reader.
	 */
	public RPM(final BaseFile source, final Config config, final QueryManagerFactory factory) {
		
		super(config);
		this.config = config;
		
		this.source = source;
		this.factory = factory;
		this.journalDir = resolveJournal(source, config.journalPath);
		
		final FilePath[] lfls = journalDir.listPaths();
		final ObjectList<JournalSegment> segmentList = new ObjectList<>(lfls.length);
		
		// Crawl journal files and filter log segments
		for (final FilePath lfl : lfls) {
			// Empty files and files without the journal suffix are skipped; segments whose header
			// or name cannot be parsed are dropped silently.
			if (lfl.length() > 0 && 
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
	public static FilePath resolveJournal(final BaseFile source, final String journal) {
		
		// "." places the journal next to the database file; any other value is used as the
		// directory path.
		final String path = ".".equals(journal) ?
					source.getParent().getPath() : journal;
		final String name = source.getName() + ".odr";
		return new FilePath(path, name); 
	}

	
	/**
	 * @return the journal directory 
	 */
	public FilePath getJournalDir() { return journalDir; }
	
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
	public FilePath restoreTo(final long toTx) {
		
		final LogChannel log = config.getLogger("store.file");
		
		final FilePath snapshot = findSegmentFor(toTx);
		if (snapshot == null)
			return null; // Transaction out of range
		
		// The restored file is named after the target transaction, e.g. 500.odb, beside the source
		// database.
		final FilePath target = new FilePath(source.getParent().getPath(), toTx + ".odb");
		snapshot.backup(config, target);
				
		openReplayDb(target.getPath());

		// Replay segment transactions
		
	    log.info("Replay started [target transaction: " + toTx + "]" );

	    final RequestHandler replayer = 
	    		new RequestHandler(record, replayDb, log.isLoggable(100) ? log : null);
	    
	    boolean failed = false;
		// Replay stops on the first record the replayer rejects; the partly replayed file is still
		// returned.
		while ((!failed) && readNext()) 
			if (!replayer.processReplay()) {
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
	public FilePath findSegmentFor(final long targetTx) {
		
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
				if (toTx > current.toTx && !(segmentIndex + 1 < segments.length && segments[segmentIndex + 1].chained))
					break; // the range goes past this segment, and no segment follows on from it
				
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
			
			if (reader != null && reader.remaining() > 0) {
				
				// Get data record length
				buffer.setPosition(0);
				reader.copyTo(12, buffer);
				final byte[] buf = buffer.getBuffer();
				try {
					ProtocolConstants.checkHeader(buf, 0);
				} catch (final UserException ne) { 
			    		// No more records in file
			    	return false;
				}
				// The 12-byte header holds the record payload length at offset 8.
				final int len = ByteReader.getInt(buf, 8);
				
				// Read tx identifier from data record
				buffer.setPosition(12);
				reader.copyTo(len, buffer);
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
					openReplayDb(replayDb.getStorageName());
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
		
		final FilePath file = current.file;
		file.prepare(3);
		reader = new FileReader(file, 64*1024);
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
			
		replayDb = MetamodelStore.open(this.config, factory, name, 3);
		replayDb.load(false);
		
	}	

	/**
	 * Represents a sequenced block of transactional logs.
	 */
	static final class JournalSegment implements Comparable {
		
		final FilePath file;
		final FilePath snapshot;
		final long fromTx;
		final long toTx;
		boolean chained;
		
		
		JournalSegment(final FilePath file) {
				
			this.file = file;

			// Determine first transaction ID
			final String name = file.getName();
			InternalException.check(name.endsWith(".odr"));
			// The file name without the suffix is the first transaction ID, e.g. "1200.odr" gives
			// 1200; a non-numeric name throws and the segment is skipped.
			final String t = StringUtil.truncate(name, name.length() - ".odr".length());
			this.fromTx = Long.parseLong(t);
			
			// Read last transaction ID
			file.prepare(3);
			final FileReader reader = new FileReader(file, 64);
			final byte[] head = reader.readBytes(4);
			ProtocolConstants.checkHeader(head, 0);
			// The last transaction ID is stored 12 bytes before the end of the file.
			reader.seek(file.length() - 12L);
			this.toTx = reader.readLong();
			file.close();			
			
			// Check for snapshot file that marks the start of this journal file 
			final FilePath path = file.getParent()
				.childPath(t + ".odb");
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
