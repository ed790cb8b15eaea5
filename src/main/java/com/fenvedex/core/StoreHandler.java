package com.fenvedex.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.HashSet;

/**
 * The server side of a database session (socket mode 1): after the login, the client opens a
 * database file (request 4), and then sends the storage operations of its sessions as the
 * requests that RQW writes; each is applied to the StorageEngine of the file and its result is
 * written back (see the wire format of NetworkSession). Request 61 makes the connection the feed
 * of a replica (RPT), and 34/35 run and cancel a tool task (FileTransferTask) on the open file.
 * <p>
 * An embedded server (one database, opened by its factory) serves that database whatever path
 * the client names; a standalone server opens files by server path under its data folder, as
 * the user's permissions allow: read to open, create to create, modify to write. The path of a
 * master database that the server replicates opens the server's copy of it, read only.
 */
public final class StoreHandler extends ConnectionHandler {

	/** The database of an embedded server, or null. */
	final MetamodelStore store;

	/** The storage of the open file of a standalone server (closeSession at the end), or null. */
	SessionFactory database;

	/** The storage engine of the open file, or null before request 4. */
	StorageEngine engine;

	/** The file that the session opened. */
	FilePath file;

	/** False when the user may not write to the open file. */
	boolean writable;

	/** Decodes the requests of RQW and applies them to the engine (one session id). */
	RequestHandler requests;

	/** The segments of flushed changes not yet committed or dropped (dropped at the end). */
	final HashSet<Long> openSegments = new HashSet<>();

	/** The running tool task, or null. */
	FileTransferTask task;

	/** The replica feed, once request 61 made this connection one. */
	RPT replication;

	StoreHandler(DatabaseServer s, Socket socket, InputStream is, OutputStream os, MetamodelStore store)
			throws IOException {
		super(s, socket, is, os);
		this.store = store;
	}

	/**
	 * Returns the file of the open database (the file of a tool task).
	 */
	FilePath getFile() {
		return file;
	}

	@Override
	protected boolean handleRequest(int type) {
		// Requests 2 and 3 go to the superclass before the login check. Every other request needs
		// a logged-in user, and every request after 4 needs an open file.
		if (type == 2 || type == 3) {
			return super.handleRequest(type);
		}
		if (user == null) {
			throw Messages.LOGIN_FAILED.create().append(" (no login)");
		}
		if (type == 4) {
			open();
			return true;
		}
		if (engine == null) {
			throw Messages.STATE_MISMATCH.create("use a database before opening one");
		}
		final ByteReader in = reader;
		switch (type) {

		// Lookups: the entries found stream back with their numbers.
		case 17: { // putValue
			long tid = in.readPackedLong();
			KeyChain key = KeyChain.read(in);
			Value start = ValueUtil.readValue(in);
			// The type code and context id follow the other fields of the request, so this call
			// comes after they are read. It also starts the reply, so the entries the engine finds
			// are written into it.
			ReplyContext call = newReply(type, tid, in);
			engine.putValue(key, start, call);
			call.end();
			break;
		}
		case 18: { // removeValues (the keys of a change set)
			long tid = in.readPackedLong();
			ChangeSet cs = ChangeSet.read(in, config);
			// The change set is closed even when the engine throws.
			try {
				ReplyContext call = newReply(type, tid, in);
				engine.removeValues(cs, call);
				call.end();
			} finally {
				cs.close();
			}
			break;
		}
		case 20: { // putValueAt (a range scan)
			long tid = in.readPackedLong();
			KeyChain key = KeyChain.read(in);
			// A leading boolean tells whether a start value follows.
			Value start = in.readBoolean() ? ValueUtil.readValue(in) : null;
			boolean descending = in.readBoolean();
			int count = in.readInt();
			ReplyContext call = newReply(type, tid, in);
			engine.putValueAt(key, start, descending, count, call);
			call.end();
			break;
		}

		case 21: { // a query, run with the type manager of the file
			QueryRequest query = QueryRequest.readFrom(in, requests.getSid());
			Object result = engine.executeQuery(query, getTypeManager());
			beginMessage(0, type);
			QueryResult qr = (QueryResult) result;
			// The query result is closed even when writing it fails.
			try {
				qr.writeTo(writer);
			} finally {
				qr.close();
			}
			break;
		}

		// Operations with a result:
		case 14: // readLong
			reply(type).writePackedLong(requests.readCountRequest());
			break;
		case 15: // readLongs
			reply(type).writeLongs(requests.readIdsRequest());
			break;
		case 23: // lengthOf
			reply(type).writePackedLong(requests.readSizeRequest());
			break;
		case 25: { // allocate (a flush)
			checkWritable();
			long segment = requests.readUpdateRequest();
			// The segment is recorded so that closeDatabase drops it if no commit (26) or rollback
			// (24) follows.
			openSegments.add(segment);
			reply(type).writePackedLong(segment);
			break;
		}
		case 30: // lockObject
			reply(type).writeBoolean(requests.readLockRequest());
			break;

		// Operations with no result:
		case 24: // freePage (a rollback of flushed changes)
			// The segment is peeked at, not read, because the request handler still reads the
			// whole request. Here it is the first field.
			openSegments.remove(peekPackedLong(in, 0));
			requests.dispatch(type);
			sendMessage(0, type);
			break;
		case 26: // updateSegment (a commit)
		case 12: // commitCatalog
			checkWritable();
			if (type == 26) {
				openSegments.remove(peekPackedLong(in, 1)); // after the session id
			}
			requests.dispatch(type);
			// The cache is emptied only after a commit (26), not after a catalog commit (12).
			if (type == 26 && server.cache != null) {
				server.cache.evictAll(); // the owner's finds read what the client committed
			}
			sendMessage(0, type);
			break;
		case 28: // writeRange (lock modes of entities)
		case 29: // writeRange (releases of entity locks)
		case 31: // dropIndex
		case 32: // removeNames
			requests.dispatch(type);
			sendMessage(0, type);
			break;

		// The schema:
		case 5: { // loadData
			TypeData data = engine.loadData(in.readInt());
			RQW out = reply(type);
			// When there is no data, only false is written.
			out.writeBoolean(data != null);
			if (data != null) {
				TypeData.Entry[] entries = data.getEntries();
				out.writeInt(entries.length);
				for (TypeData.Entry e : entries) {
					out.writeInt(e.getId());
					out.writeBytes(e.getRecord());
				}
			}
			break;
		}
		case 7: { // the schema records of new or changed types, committed
			checkWritable();
			MetamodelStore mst = engine.getMetadata();
			// The received records are added to the changes of the loaded data, and activate()
			// applies them. The reply carries the transaction id read after that.
			TypeData data = mst.loadData(0);
			int n = in.readInt();
			for (int i = 0; i < n; i++) {
				int id = in.readInt();
				data.changes.add(new TypeData.Entry(id, in.readBytes()));
			}
			mst.activate();
			reply(type).writePackedLong(mst.getTransactionId());
			break;
		}

		case 8: { // a large value (tag 108 in the data of a lookup entry), as the current state has it
			Object value = engine.getMetadata().getObject(in.readPackedLong(), -1L);
			RQW out = reply(type);
			out.writeBoolean(value != null);
			if (value != null) {
				((Value) value).writeTo(out);
			}
			break;
		}

		case 61: // this connection becomes the feed of a replica
			// No reply is written. The feed is removed again in closeDatabase.
			replication = new RPT(engine, this, in.readPackedLong());
			break;

		case 34: // run a tool task on the open file
			runTask(in);
			break;
		case 35: // cancel the running tool task (its own last message answers)
			FileTransferTask t = task;
			if (t != null) {
				t.cancel();
			}
			break;

		default:
			return super.handleRequest(type);
		}
		return true;
	}

	/**
	 * Request 4: the file path, readOnly, shared (RQW.writeOpenFile). The reply holds the name of
	 * the storage, whether the session may write, the record size limit and the last
	 * transaction id of the file.
	 */
	void open() {
		String path = reader.readString();
		boolean readOnly = reader.readBoolean();
		reader.readBoolean(); // shared: the sessions of the server share every file
		// Opening another file first drops the open segments and locks held for the previous file.
		closeDatabase();
		// An embedded server checks the permission on "/" whatever path the client names.
		Permission permission = user.findPermission(store != null ? "/" : ServerConfig.normalizePath(path));
		if (permission == null || !permission.canRead()) {
			throw Messages.ACCESS_DENIED.create("to open", path);
		}
		if (store != null) {
			engine = store;
			file = store.getFile();
		} else if ((engine = server.getStorage(ServerConfig.normalizePath(path))) != null) { // a replica: read only
			file = engine.getMetadata().getFile();
			readOnly = true;
		} else {
			FilePath target = server.config.getFilePath(path);
			// Missing parent folders are made only when the user may create the file.
			if (!target.exists()) {
				if (!permission.canCreate()) {
					throw Messages.ACCESS_DENIED.create("to create", path);
				}
				target.getParent().mkdirs();
			}
			SessionFactory db = server.getDatabase(target.getPath());
			engine = db.openSession(user.getUsername(), null, permission.canCreate(), false);
			database = db;
			file = target;
		}
		// Writing needs all three: no read-only request, the modify permission, and a writable
		// engine.
		writable = !readOnly && permission.canModify() && !engine.isReadOnly();
		requests = new RequestHandler(reader, engine, null);
		RQW out = reply(4);
		out.writeString(engine.getStorageName());
		out.writeBoolean(writable);
		out.writeInt(engine.getSizeLimit());
		out.writePackedLong(engine.getMetadata().getTransactionId());
	}

	/**
	 * The type manager that runs the queries of the file: the one of the factory that opened an
	 * embedded database, or one built from the schema as last committed.
	 */
	TypeManager getTypeManager() {
		return engine.getMetadata().getCommittedTypes();
	}

	void checkWritable() {
		if (!writable) {
			throw Messages.ACCESS_DENIED.create("to write", file != null ? file.getName() : "");
		}
	}

	/**
	 * Starts the reply to a request; its result follows.
	 */
	RQW reply(int type) {
		beginMessage(0, type);
		return writer;
	}

	/**
	 * Returns the packed long that follows skip packed longs at the position of the reader; the
	 * position is kept (the request is then read by the request handler).
	 */
	static long peekPackedLong(ByteReader in, int skip) {
		// The position is restored, so the request handler still reads the request from its start.
		int pos = in.getPosition();
		for (int i = 0; i < skip; i++) {
			in.skip();
		}
		long v = in.readPackedLong();
		in.setPosition(pos);
		return v;
	}

	/**
	 * Request 34: the name of the database (the open one is used), the tool name, and the
	 * parameters (an int count, then name and value strings).
	 */
	void runTask(ByteReader in) {
		// The database name is read and ignored; the open file is used.
		in.readString();
		String key = in.readString();
		ObjectHashMap params = new ObjectHashMap();
		// The parameters are read before the check for a running task, so a rejected request is
		// still read in full.
		for (int i = in.readInt(); i-- > 0;) {
			String name = in.readString();
			params.put(name, in.readString());
		}
		if (task != null) {
			throw Messages.STATE_MISMATCH.create("run a task while another runs");
		}
		FileTransferTask t = new FileTransferTask(this);
		t.setTool(key, params, engine);
		task = t;
		Thread thread = new Thread(t, "Task-" + key);
		// A daemon thread does not keep the JVM running.
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Called by the task when it ends.
	 */
	void finishTask() {
		task = null;
	}

	ReplyContext newReply(int type, long tid, ByteReader in) {
		int typeCode = in.readVarInt();
		int contextId = in.readInt();
		beginMessage(0, type);
		return new ReplyContext(requests.getSid(), tid, typeCode, contextId);
	}

	/**
	 * At the end of the session: a running task is cancelled, a replica feed ends, flushed
	 * changes that were not committed are dropped, the locks of the session are released and the
	 * file is closed for it.
	 */
	@Override
	public void onClose() {
		FileTransferTask t = task;
		if (t != null) {
			t.cancel();
		}
		closeDatabase();
	}

	void closeDatabase() {
		StorageEngine e = engine;
		if (e == null) {
			return;
		}
		// The engine is cleared first, so a second call returns at once.
		engine = null;
		for (Long segment : openSegments) {
			e.freePage(segment.longValue());
		}
		openSegments.clear();
		MetamodelStore mst = e.getMetadata();
		if (replication != null) { // the feed ends with the connection
			mst.removeListener(replication);
			replication = null;
		}
		// Locks are released by the session id of the request handler made in open().
		mst.objectLocks.releaseAll(requests.getSid());
		mst.nameLocks.releaseAll(requests.getSid());
		if (database != null) {
			database.closeSession(e);
			database = null;
		}
	}

	/**
	 * The context of a lookup: the transaction and journal codes that the client sent, and every
	 * entry found written to the reply: a var int (its number + 1), the key (a value) and the
	 * stored data after the key (var int length and bytes); end() writes the closing 0.
	 */
	final class ReplyContext extends WriteContext {

		final SessionId sid;
		final long tid;
		final int typeCode;
		final int contextId;

		ReplyContext(SessionId sid, long tid, int typeCode, int contextId) {
			this.sid = sid;
			this.tid = tid;
			this.typeCode = typeCode;
			this.contextId = contextId;
		}

		@Override
		public long getTransactionId() {
			return tid;
		}

		@Override
		public int getTypeCode() {
			return typeCode;
		}

		@Override
		public SessionId getSessionId() {
			return sid;
		}

		@Override
		public int getContextId() {
			return contextId;
		}

		@Override
		public ByteReader createReader() {
			return new ByteReader();
		}

		@Override
		public void acceptValue(int seqno, Value key, ByteReader data) {
			// The number is written plus 1 so that 0 stays free for end(), e.g. entry 0 is written
			// as 1.
			writer.writeVarInt(seqno + 1);
			key.writeTo(writer);
			int n = data.remaining();
			writer.writeVarInt(n);
			writer.write(data.getBuffer(), data.getPosition(), n);
		}

		void end() {
			writer.writeVarInt(0);
		}
	}
}
