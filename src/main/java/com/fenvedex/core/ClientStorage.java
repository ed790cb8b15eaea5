package com.fenvedex.core;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The storage of a factory whose database is on a server (a client/server connection URL): its
 * sessions are storage engines that send every operation, as the request that RQW writes, over a
 * connection of their own (a ServerConnection in database mode) and read its result back; the
 * server applies it to the database file (StoreHandler). A session that an object manager
 * releases stays connected, with its file open, for the next one, up to maxPool sessions.
 * <p>
 * The schema lives in the file on the server: a type manager gets it by loadData, and the
 * records of the types it builds are sent before the next write (or query, if it may write) of any
 * session.
 */
public final class ClientStorage implements SessionFactory {

	final Config config;

	/** The servers, in the order they are tried; the path of each names the file. */
	final ConnectionInfo[] servers;

	/** The most released sessions kept connected. */
	final int maxPool;

	/** Released sessions, still connected, most recent last. */
	final ArrayList<Session> pool = new ArrayList<>();

	/** The schema handed out by loadData, and how many of the changes of each are sent. */
	final ArrayList<TypeData> issued = new ArrayList<>();
	/**
	 * Parallel to issued, index by index: loadData appends to both under the lock of issued, with
	 * 0 sent.
	 */
	final ArrayList<Integer> sent = new ArrayList<>();

	boolean closed;

	public ClientStorage(Config config, ConnectionInfo[] servers, int maxPool) {
		this.config = config;
		this.servers = servers;
		this.maxPool = maxPool;
	}

	/**
	 * Returns a session of the database: a released one, or a new connection. The user name and
	 * password, when given, are used for the URLs that have none (those of an embedded server's
	 * URL, found in the connection registry, are its own).
	 */
	public synchronized StorageEngine openSession(String user, String password, boolean allowCreate,
			boolean privileged) {
		if (closed) {
			throw Messages.SESSION_CLOSED.create();
		}
		for (ConnectionInfo info : servers) {
			// The names are written into the shared ConnectionInfo objects, so later sessions use
			// them too.
			if (user != null && info.getUser() == null) info.setUserName(user);
			if (password != null && info.getPassword() == null) info.setPassword(password);
		}
		// The most recently released session is tried first. A session whose connection is gone is
		// closed and the next one is tried; a new connection is opened only when the pool is
		// empty.
		while (!pool.isEmpty()) {
			Session s = pool.remove(pool.size() - 1);
			if (s.link.getConnection() != null) {
				return s;
			}
			s.close();
		}
		return new Session(this);
	}

	/**
	 * Takes back the session of an object manager: what it left on the server (flushed changes
	 * that were not committed) is dropped, and the session is kept for reuse or closed.
	 */
	public synchronized void closeSession(StorageEngine store) {
		Session s = (Session) store;
		if (s == null || s.closed) {
			return;
		}
		// A session that is already pooled is left as it is, so releasing it twice does not close
		// a pooled session.
		if (closed || pool.size() >= maxPool || pool.contains(s)) {
			if (!pool.contains(s)) s.close();
			return;
		}
		try {
			s.release();
			pool.add(s);
		} catch (RuntimeException e) {
			// A session whose release request fails is never pooled.
			s.close(); // the connection is lost
		}
	}

	/**
	 * Closes the released sessions; the sessions in use end when their managers release them.
	 */
	public synchronized void shutdown() {
		// Set first: from now on, openSession throws and closeSession closes sessions instead of
		// pooling them.
		closed = true;
		for (int i = 0, n = pool.size(); i < n; i++) {
			pool.get(i).close();
		}
		pool.clear();
	}

	/**
	 * Returns the schema records added since they were last sent, or null when there is none;
	 * counts (one per issued TypeData, taken under the same lock) receives the number of records
	 * of each, which typesSent then counts as sent.
	 */
	TypeData.Entry[] pendingTypes(int[] counts) {
		// The caller must size counts to issued.size() while holding the same lock. Java locks are
		// reentrant, so sendTypes can nest this call.
		synchronized (issued) {
			ObjectList<TypeData.Entry> entries = null;
			for (int i = 0, n = issued.size(); i < n; i++) {
				TypeData.Entry[] changes = issued.get(i).getChanges();
				counts[i] = changes.length;
				// Resumes after the records already sent. For example, with 3 sent and 5 changes,
				// records 3 and 4 are returned and counts[i] is 5.
				for (int j = sent.get(i); j < changes.length; j++) {
					if (entries == null) entries = new ObjectList<>(8);
					entries.add(changes[j]);
				}
			}
			return entries == null ? null : entries.toArray(new TypeData.Entry[entries.size()]);
		}
	}

	void typesSent(int[] counts) {
		synchronized (issued) {
			for (int i = 0; i < counts.length && i < issued.size(); i++) {
				// Counts only ever rise, so a sender holding older counts cannot move a later
				// sender's progress back.
				if (counts[i] > sent.get(i)) sent.set(i, Integer.valueOf(counts[i]));
			}
		}
	}

	/**
	 * One session of the database on a server: a storage engine whose operations are requests
	 * over its own connection.
	 */
	static final class Session extends ServerSettings implements StorageEngine {

		final ClientStorage storage;

		final Link link;

		/** What the server said when the file was opened. */
		String name;
		boolean writable;
		int sizeLimit;

		/** The change sets flushed under each segment (allocate), closed when it ends. */
		final HashMap<Long, ObjectList<ChangeSet>> flushed = new HashMap<>();

		boolean closed;

		Session(ClientStorage storage) {
			super(storage.config, storage.servers);
			this.storage = storage;
			this.link = new Link();
			UserException failure = null;
			// The first server that answers is used:
			for (int i = 0; i < servers.length; i++) {
				// Set before connecting, so onConnect opens the file of the server being tried.
				link.serverIndex = i;
				try {
					link.connect(1);
					return;
				} catch (UserException e) {
					// Any failure other than a refused connection ends the search at once. If
					// every server refuses, the last failure is thrown.
					if (!Messages.CONNECTION_FAILED.matches(e)) throw e;
					failure = e;
				}
			}
			throw failure;
		}

		/**
		 * The connection of the session: each new socket (a reconnect too) opens the file again.
		 */
		final class Link extends ServerConnection {

			Link() {
				super(Session.this);
			}

			@Override
			protected void onConnect() {
				ConnectionInfo info = servers[serverIndex];
				// Runs on every new socket, so after a reconnect the file is open again before any
				// request.
				writer.writeOpenFile(info.getPath(), false, true);
				endMessage();
				try {
					receiveResponse();
				} catch (IOException e) {
					throw Messages.CONNECTION_LOST.create(e);
				}
				name = reader.readString();
				writable = reader.readBoolean();
				sizeLimit = reader.readInt();
				// The last value of the reply is read only to consume it and is not used.
				reader.readPackedLong();
			}
		}

		/**
		 * Starts a request: reconnects first if the connection is gone or idle too long.
		 */
		RQW begin() {
			if (closed) {
				throw Messages.SESSION_CLOSED.create();
			}
			link.checkConnection();
			return link.getWriter();
		}

		/**
		 * Sends the request written to the writer and returns the reader of its result.
		 */
		ByteReader call() {
			link.endMessage();
			link.processRequest();
			return link.getReader();
		}

		/**
		 * Reads the entries that a lookup streams back (number + 1, key, data; 0 ends) and then
		 * passes them to the context: the context may itself send requests on this connection.
		 */
		void acceptEntries(ByteReader in, WriteContext cns) {
			// All entries are read before any is passed on, so the reply is fully consumed before
			// a callback reuses the connection.
			IntArrayList seqnos = new IntArrayList(16);
			ObjectList<Value> keys = new ObjectList<>(16);
			ObjectList<byte[]> data = new ObjectList<>(16);
			for (int s; (s = in.readVarInt()) != 0;) {
				// The number is sent plus one so that 0 can end the stream. A 1 received here is
				// entry number 0.
				seqnos.add(s - 1);
				keys.add(ValueUtil.readValue(in));
				data.add(in.readBytes());
			}
			for (int i = 0, n = keys.size(); i < n; i++) {
				ByteReader reader = cns.createReader();
				byte[] bytes = data.get(i);
				reader.setBytes(bytes, 0, bytes.length);
				cns.acceptValue(seqnos.get(i), keys.get(i), reader);
			}
		}

		/**
		 * Sends the schema records of the types built since the last write (request 7), so
		 * that the server knows them (and makes the trees of new entity types) first.
		 */
		void sendTypes() {
			int[] counts;
			TypeData.Entry[] entries;
			// Sizing and filling happen under one hold of the lock, so a loadData in between
			// cannot make issued longer than counts.
			synchronized (storage.issued) {
				counts = new int[storage.issued.size()];
				entries = storage.pendingTypes(counts);
			}
			if (entries == null) {
				return;
			}
			RQW out = begin();
			link.beginMessage(7);
			out.writeInt(entries.length);
			for (TypeData.Entry e : entries) {
				out.writeInt(e.getId());
				out.writeBytes(e.getRecord());
			}
			call().readPackedLong();
			// Records are marked sent only after the server has answered. If the request fails,
			// they stay pending and are sent again.
			storage.typesSent(counts);
		}

		//
		// The file
		//

		public String getStorageName() {
			return name;
		}

		public boolean isOpen() {
			return !closed;
		}

		public boolean isClosed() {
			return closed;
		}

		public boolean isReadOnly() {
			return !writable;
		}

		/** True while changes flushed by this session are not committed. */
		public synchronized boolean isDirty() {
			return !flushed.isEmpty();
		}

		/** The file is on the server: there is no local metadata store. */
		public MetamodelStore getMetadata() {
			return null;
		}

		public int getSizeLimit() {
			return sizeLimit;
		}

		/**
		 * A large value (request 8), as the current state of the server has it.
		 */
		public synchronized Object getObject(long oid, long transactionId) {
			begin();
			link.beginMessage(8);
			link.getWriter().writePackedLong(oid);
			ByteReader in = call();
			return in.readBoolean() ? ValueUtil.readValue(in) : null;
		}

		public DescNode describe() {
			DescNode node = new DescNode("Storage", name);
			node.add("Server", servers[link.serverIndex].toString());
			return node;
		}

		/**
		 * The stored schema (request 5), or null when it has no more than knownCount types; the
		 * records of the types that the type manager then builds are sent before the next write or query.
		 */
		public synchronized TypeData loadData(int knownCount) {
			begin();
			link.beginMessage(5);
			link.getWriter().writeInt(knownCount);
			ByteReader in = call();
			// false means the server has no more than knownCount types.
			if (!in.readBoolean()) {
				return null;
			}
			TypeData.Entry[] entries = new TypeData.Entry[in.readInt()];
			for (int i = 0; i < entries.length; i++) {
				int id = in.readInt();
				entries[i] = new TypeData.Entry(id, in.readBytes());
			}
			TypeData data = new TypeData(entries);
			// The new schema starts with none of its changes counted as sent.
			synchronized (storage.issued) {
				storage.issued.add(data);
				storage.sent.add(0);
			}
			return data;
		}

		//
		// Lookups and queries
		//

		public synchronized void putValue(KeyChain kc, Value val, WriteContext cns) {
			begin().writeInsert(kc, val, cns);
			acceptEntries(call(), cns);
		}

		public synchronized void removeValues(ChangeSet cs, WriteContext cns) {
			begin().writeIndexInsert(cs, cns);
			acceptEntries(call(), cns);
		}

		public synchronized void putValueAt(KeyChain kc, Value elValue, boolean update, int elIndex,
				WriteContext cns) {
			begin().writeUpdate(kc, elValue, update, elIndex, cns);
			acceptEntries(call(), cns);
		}

		public synchronized Object executeQuery(QueryRequest queryReq, TypeManager tm) {
			// A read-only session never sends schema records.
			if (writable) sendTypes(); // the server reads the arguments (e.g. a list of owners) by their types
			begin().writeQuery(queryReq);
			return QueryResult.read(call(), tm, config);
		}

		public synchronized long readLong(int index, long transactionId) {
			begin().writeAck(index, transactionId);
			return call().readPackedLong();
		}

		public synchronized long[] readLongs(int[] i, long[] l) {
			begin().writeAckList(i, l);
			return call().readLongs();
		}

		//
		// Flushes and commits
		//

		public synchronized long lengthOf(long page) {
			begin().writeRelease(page);
			return call().readPackedLong();
		}

		/**
		 * Flushes a change set to the server under a segment (new when negative); the set is
		 * closed here when the segment ends (updateSegment or freePage).
		 */
		public synchronized long allocate(SessionId sid, ChangeSet cs, long size) {
			// Schema records go first, so the server knows the types of the records being flushed.
			sendTypes();
			begin().writeRemove(sid, cs, size);
			long segment = call().readPackedLong();
			// Change sets are grouped by the segment the server returns, so that ending the
			// segment closes all of them.
			ObjectList<ChangeSet> sets = flushed.get(segment);
			if (sets == null) {
				sets = new ObjectList<>(4);
				flushed.put(segment, sets);
			}
			sets.add(cs);
			return segment;
		}

		/**
		 * Commits the flushed changes of the segment and the change set (which stays open).
		 */
		public synchronized void updateSegment(SessionId sid, ChangeSet cs, long segment) {
			sendTypes();
			try {
				begin().writeDelete(sid, cs, segment);
				call();
			} finally {
				// Runs even when the request fails, so the segment's change sets are always
				// closed.
				closeFlushed(segment);
			}
		}

		public synchronized void freePage(long page) {
			try {
				begin().writeRollback(page);
				call();
			} finally {
				closeFlushed(page);
			}
		}

		void closeFlushed(long segment) {
			// Removing the entry means each segment's sets are closed at most once.
			ObjectList<ChangeSet> sets = flushed.remove(segment);
			if (sets != null) {
				for (int i = 0, n = sets.size(); i < n; i++) {
					sets.get(i).close();
				}
			}
		}

		public synchronized void commitCatalog(ValueList vals, boolean calculated, BTreeDefinition[] defs,
				int[] targetTrees, int[] slots, long revision, boolean reload) {
			begin().writeCommit(vals, calculated, defs, targetTrees, slots, revision);
			call();
		}

		//
		// Locks and root names
		//

		public synchronized void writeRange(SessionId sid, long ptr, int offset, Value buffer, int start, int len) {
			begin().writeSet(sid, ptr, offset, buffer, start, len);
			call();
		}

		public synchronized void writeRange(SessionId sid, long ptr, ChangeSet cs, int start, int len) {
			begin().writeRange(sid, ptr, cs, start, len);
			call();
		}

		public synchronized boolean lockObject(SessionId sid, String className, long oid, boolean forWrite) {
			begin().writeLookup(sid, className, oid, forWrite);
			return call().readBoolean();
		}

		public synchronized void dropIndex(String indexName) {
			begin().writeName(indexName);
			call();
		}

		public synchronized void removeNames(String... names) {
			begin().writeNames(names);
			call();
		}

		//
		// What only the store of the file does (on the server side)
		//

		public Snapshot getSnapshot(long page) {
			throw MetamodelStore.unknownOperation("getSnapshot");
		}

		public void releaseSnapshot(Snapshot s) {
			throw MetamodelStore.unknownOperation("releaseSnapshot");
		}

		/** No table of the server is open here. */
		public ThreadInfo getTable(String table, ObjectHashMap tm) {
			return null;
		}

		public TableCursor getTableCursor(String table, ObjectHashMap tm) {
			throw MetamodelStore.unknownOperation("getTableCursor");
		}

		/** No journal is kept on this side: -1, and the listener is not registered. */
		public long countRows(WhereClause where) {
			return -1L;
		}

		public void reset() {
			throw MetamodelStore.unknownOperation("reset");
		}

		public int getVersion() {
			throw MetamodelStore.unknownOperation("getVersion");
		}

		public PageInfo getPage(int n) {
			throw MetamodelStore.unknownOperation("getPage");
		}

		public void setFlag(long flg, boolean on) {
			throw MetamodelStore.unknownOperation("setFlag");
		}

		public void setHandler(ObjectHashMap map) {
			throw MetamodelStore.unknownOperation("setHandler");
		}

		public void registerHandler(String req, ObjectHashMap map, ObjectList owner) {
			throw MetamodelStore.unknownOperation("registerHandler");
		}

		//
		// The end of a use, and of the session
		//

		/**
		 * Drops the flushed changes that its manager did not commit (the manager is gone).
		 */
		synchronized void release() {
			setOwner(null);
			// Iterates over a copy of the keys, because freePage removes entries from flushed.
			for (long segment : flushedSegments()) {
				freePage(segment);
			}
		}

		/**
		 * Ends the session: the server drops what it left and closes the file for it.
		 */
		synchronized void close() {
			if (closed) {
				return;
			}
			closed = true;
			// Closes the sets only locally and sends no rollback; the connection is dropped just
			// after.
			for (long segment : flushedSegments()) {
				closeFlushed(segment);
			}
			link.disconnect();
		}

		long[] flushedSegments() {
			// A copy of the segment keys, so callers may remove entries from flushed while going
			// through them.
			long[] segments = new long[flushed.size()];
			int n = 0;
			for (Long segment : flushed.keySet()) {
				segments[n++] = segment.longValue();
			}
			return segments;
		}
	}
}
