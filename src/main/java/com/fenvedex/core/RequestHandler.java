package com.fenvedex.core;

import java.util.zip.CRC32;

/**
 * A utility class that processes replay requests of various types.
 */
public final class RequestHandler
{
	// The request reader:
	final ByteReader reader;

	// The target database:
	final StorageEngine store;

	// Configuration of the store:
	final Config config;

	// Calculates the checksum of requests:
	final CRC32 crc = new CRC32();

	// Session ID used for replayed requests:
	final SessionId sid = new SessionId();

	// The channel to use for logging:
	final LogChannel log;

	// The log entry string buffer:
	final StringBuilder logBuffer;

	/**
	 * Creates a new request-handler.
	 */
	public RequestHandler(final ByteReader reader, final StorageEngine store, final LogChannel log)
	{
		this.reader = reader;
		this.store = store;
		this.config = store.getConfig();
		this.log = log;
		// The buffer exists only when logging is enabled. Every use below is guarded by the same
		// null check.
		this.logBuffer = (log != null) ? new StringBuilder(64) : null;
	}

	/**
	 * Returns the current session ID.
	 */
	public SessionId getSid()
	{
		return this.sid;
	}

	/**
	 * Processes the next request.
	 */
	public boolean processReplay()
	{
		// An empty expected exception name means that the request is expected to succeed.

		final boolean expectsException;

		// step 1: read and evaluate the expected exception's name
		final String expectedExceptionName = this.reader.readString();
		// Only presence matters. The name is never compared with the exception actually thrown.
		if (expectedExceptionName.length() > 0) {
			expectsException = true;
		}
		else {
			expectsException = false;
		}

		// step 2: parse request's header

		// get the current read place without processing the data 
		final byte[] bb = this.reader.getBuffer();

		// read the lead byte that specifies the request type
		final byte requestCode = bb[4];

		// read request size
		final int requestSize = this.reader.getLimit();

		// read time (20 bytes before the end of the request)
		final long requestTime = ByteReader.getLong(bb, requestSize - 20);

		// read tid (12 bytes before the end of the request)
		final long expectedTid = ByteReader.getLong(bb, requestSize - 12);

		// read the expected CRC (last 4 bytes of the request)
		final int expectedCrc = ByteReader.getInt(bb, requestSize - 4);

		// calculate the CRC without the trailing CRC field
		this.crc.reset();
		this.crc.update(bb, 0, requestSize - 4);

		// CRC32 yields an unsigned 32-bit value. The int cast keeps its low 32 bits so it compares
		// with the stored int.
		final int actualCrc = (int) crc.getValue();

		try {
			if (this.log != null) {
				// log the request header
				this.logBuffer.setLength(0);
				this.logBuffer.append("Replayed request, expected TID: ");
				this.logBuffer.append(expectedTid);
				this.logBuffer.append(", Time: ");
				this.logBuffer.append(SystemInfo.formatTicks(requestTime));
				this.logBuffer.append(", Request: ");
				this.logBuffer.append(SystemInfo.formatTicks(requestTime));
				this.logBuffer.append(", Code: ");
				this.logBuffer.append(requestCode);
			}

			// verify that this request matches the expected one
			if (expectedCrc != actualCrc) {
				if (this.log != null) {
					this.logBuffer.append(", Expected CRC: ");
					this.logBuffer.append(expectedCrc);
					this.logBuffer.append(", Actual CRC: ");
					this.logBuffer.append(actualCrc);
				}

				return false;
			}

			// process the request according to its type
			dispatch(requestCode);

			// request ended with no exception
			if (expectsException == false) {
				return true;
			}

			// an exception was expected and not thrown:
			if (this.log != null) {
				this.logBuffer.append(", Expected Exception: ");
				this.logBuffer.append(expectedExceptionName);
			}

			// This is reached only when an exception was expected, so the result here is always
			// false.
			return false;
		}
		catch (final RuntimeException ex) {
			if (this.log != null) {
				this.logBuffer.append(", Actual Exception: ");
				this.logBuffer.append(ERR.format(ex));
			}

			// an unexpected exception fails the replay
			if (expectsException == false) {
				ex.printStackTrace();
				return false;
			}

			return true;
		}
		finally {
			// The accumulated line is logged once per request, on every return path.
			if (this.log != null) {
				this.log.info(this.logBuffer.toString());
			}
		}
	}

	/**
	 * Dispatches the request based on its code.
	 */
	void dispatch(final int requestCode)
	{
		// Each reader must consume its fields in the order they were written. The results are
		// discarded except in the case that releases them.
		switch (requestCode) {
			case 10:
				this.store.releaseSnapshot(readTidResponse());
				break;

			case 11:
				readMessage();
				break;

			case 12:
				readQueryRequest();
				break;

			case 14:
				readCountRequest();
				break;

			case 15:
				readIdsRequest();
				break;

			case 17:
				readRetrieveRequest();
				break;

			case 18:
				readFindRequest();
				break;

			case 20:
				readSearchRequest();
				break;

			case 21:
				((QueryResult) readObjectRequest()).close();
				break;

			case 23:
				readSizeRequest();
				break;

			case 24:
				readDeleteRequest();
				break;

			case 25:
				readUpdateRequest();
				break;

			case 26:
				readRemoveRequest();
				break;
				
			case 28:
				readPersistRequest();
				break;
				
			case 29:
				readModifyRequest();
				break;
				
			case 30:
				readLockRequest();
				break;

			case 31:
				readCloseRequest();
				break;

			case 32:
				readBatchRequest();
				break;

			case 4: // the file is open already
			case 36: // the end of the stream
				break;

			default:
				throw new InternalException("requestCode=" + requestCode);
		}
	}

	public Snapshot readTidResponse()
	{
		final int tid = this.reader.readInt();
		return this.store.getSnapshot(tid);
	}

	public void readMessage()
	{
		final ByteReader reader = this.reader;

		final long tid = reader.readLong();
		final boolean warning = reader.readBoolean();

		this.store.setFlag(tid, warning);
	}

	public void readQueryRequest()
	{
		final ByteReader reader = this.reader;

		final ValueList cs = ValueList.read(reader, this.config);

		// The change table is released even if reading the rest of the request fails.
		try {
			final boolean calculated = reader.readBoolean();
			final int partCount = reader.readInt();

			final BTreeDefinition[] btfps = new BTreeDefinition[partCount];
			for (int i = 0; i < partCount; i++) {
				btfps[i] = BTreeDefinition.read(reader);
			}

			final int[] deletedList = reader.readInts();
			final int[] modifiedList = reader.readInts();
			// The trailing long is read only to keep the reader aligned and is then discarded.
			this.reader.readLong();

			final Snapshot ticket = this.store.getSnapshot(-1);
			this.store.releaseSnapshot(ticket);

			this.store.commitCatalog(cs, calculated, btfps, deletedList, modifiedList, ticket.getTransactionId(), true);
		}
		finally {
			cs.close();
		}
	}

	public long readCountRequest()
	{
		final int metamodel = this.reader.readInt();
		final long txId = this.reader.readPackedLong();

		return this.store.readLong(metamodel, txId);
	}

	public long[] readIdsRequest()
	{
		final int[] entities = this.reader.readInts();
		final long[] variables = this.reader.readLongs();

		return this.store.readLongs(entities, variables);
	}

	public ResultCollector readRetrieveRequest()
	{
		final ByteReader reader = this.reader;

		final long tid = reader.readPackedLong();
		final KeyChain key = KeyChain.read(reader);
		final Value start = ValueUtil.readValue(reader);
		final int rid = reader.readVarInt();
		final int capacity = reader.readInt();

		final ResultCollector call = new ResultCollector(this.sid, tid, rid, capacity);
		this.store.putValue(key, start, call);

		return call;
	}

	public ResultCollector readFindRequest()
	{
		final ByteReader reader = this.reader;

		final long tid = reader.readPackedLong();

		final ChangeSet cs = ChangeSet.read(reader, this.config);

		final int rid = reader.readVarInt();
		final int capacity = reader.readInt();

		try {
			final ResultCollector call = new ResultCollector(this.sid, tid, rid, capacity);
			this.store.removeValues(cs, call);

			return call;
		}
		finally {
			cs.close();
		}
	}

	public ResultCollector readSearchRequest()
	{
		final ByteReader reader = this.reader;

		final long tid = reader.readPackedLong();
		final KeyChain key = KeyChain.read(reader);

		final Value start;
		// A leading boolean marks whether a start value follows. Without one, start is null.
		if (reader.readBoolean()) {
			start = ValueUtil.readValue(reader);
		}
		else {
			start = null;
		}

		final boolean forward = reader.readBoolean();

		final int skip = reader.readInt();

		final int rid = reader.readVarInt();
		final int capacity = reader.readInt();

		final ResultCollector call = new ResultCollector(this.sid, tid, rid, capacity);

		this.store.putValueAt(key, start, forward, skip, call);
		return call;
	}
	
	/**
	 * Reads an object request and returns the object loaded by the store.
	 */
	public Object readObjectRequest()
	{
		final QueryRequest query = QueryRequest.readFrom(this.reader, this.sid);
		return this.store.executeQuery(query, null);
	}

	public long readSizeRequest()
	{
		final long txId = reader.readPackedLong();
		return this.store.lengthOf(txId);
	}

	public void readDeleteRequest()
	{
		final long txId = reader.readPackedLong();
		this.store.freePage(txId);
	}

	public long readUpdateRequest()
	{
		// The leading field is skipped unread. Update, remove, persist, modify and lock requests
		// all begin the same way.
		this.reader.skip();

		final long tid = reader.readPackedLong();
		final ChangeSet cs = ChangeSet.read(reader, this.config);

		return this.store.allocate(this.sid, cs, tid);
	}

	public void readRemoveRequest()
	{
		this.reader.skip();

		final long tid = reader.readPackedLong();

		final ChangeSet cs = ChangeSet.read(reader, this.config);

		try {
			this.store.updateSegment(this.sid, cs, tid);
		}
		finally {
			cs.close();
		}
	}

	public void readPersistRequest()
	{
		this.reader.skip();

		final long tid = reader.readPackedLong();

		final int id = reader.readInt();
		final Value primary = ValueUtil.readValue(reader);

		final int rid = reader.readVarInt();
		final int capacity = reader.readInt();

		this.store.writeRange(this.sid, tid, id, primary, rid, capacity);
	}

	public void readModifyRequest()
	{
		this.reader.skip();

		final long tid = reader.readPackedLong();

		final ChangeSet cs = ChangeSet.read(reader, this.config);
		final int rid = reader.readVarInt();
		final int capacity = reader.readInt();

		try {
			this.store.writeRange(this.sid, tid, cs, rid, capacity);
		}
		finally {
			cs.close();
		}
	}

	public boolean readLockRequest()
	{
		final ByteReader reader = this.reader;

		reader.skip();

		final String name = reader.readString();
		final long txId = reader.readPackedLong();
		final boolean waitMode = reader.readBoolean();

		return this.store.lockObject(this.sid, name, txId, waitMode);
	}

	public void readCloseRequest()
	{
		final String name = this.reader.readString();
		this.store.dropIndex(name);
	}
	
	public void readBatchRequest()
	{
		final String[] names = this.reader.readStrings();
		this.store.removeNames(names);
	}
}
