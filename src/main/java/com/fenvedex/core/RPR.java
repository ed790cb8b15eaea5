/*
 * Keeps a local copy of a remote database up to date on a daemon thread. The constructor creates a
 * file store under the server's replication folder, opens a session on it and makes a first
 * connection; any runtime failure there is kept as the start error, and start launches the thread
 * only when there is none. The loop reconnects after a dropped connection, waiting five seconds
 * after a failed attempt, and otherwise replays each received response into the local store until
 * stop is called.
 */
package com.fenvedex.core;

import java.io.IOException;

/**
 * Establishes a connection to a master database (as a client) and
 * receives transaction notifications and data updates.
 */
public final class RPR extends AbstractCompiler implements Runnable {
	
	final Config config;
	ConnectionInfo replicaSpec;
	final String name;

	EmbeddedStorage fileStore;
	StorageEngine store;
	
	RequestHandler replayer;
	RuntimeException startError;
	
	final Thread thread;
	ServerConnection connection;
	boolean running;
	/**
	 * Volatile so that the flag set by stop on another thread is seen by the replication loop.
	 */
	volatile boolean stopped;
		
	public RPR(final Config config, final ServerConfig server,
			final ConnectionInfo replica) {
		
		super(config);
		this.config = config;
		
		this.replicaSpec = replica;
		this.name = ServerConfig.normalizePath(replica.getPath());
		this.thread = new Thread(this);
		this.thread.setName("ODB-Replicator");
		this.thread.setDaemon(true);
		
		try {
			// Create file store
			final FilePath path = server
					.getFile("$replication/" + replica.getPath());
			path.getParent().mkdirs();
			fileStore = 
				EmbeddedStorage.create(config, CachingQueryManager.factory, path.getPath(), null);
			store = fileStore.openSession(
					replica.getUser(), replica.getPassword(), true, true);
			
			final MetamodelStore metadata = store.getMetadata();
			metadata.start();
			
			connect();

		} catch (final RuntimeException e) {
			startError = e;
		}
	}

	public Object getName() { return name; }
	public StorageEngine getStore() { return store; }
		
	public boolean isRunning() { return running; }
	
	public RuntimeException getStartError() { return startError; }
	
	public void start() {
		
		if (startError == null)
			thread.start();
	}
	
	public void stop() {
		
		stopped = true;
		if (this.connection != null)
			this.connection.closeConnection();
	}

	// Runnable Implementation
	// ---------------------------------------------------------------------

	@Override
	public void run() {
		try {
			while (!stopped) {
				
				try {
				    // An IOException below clears the connection, so the next pass lands here and
				    // reconnects.
				    if (connection == null) {
				    	if (!connect())
				    		// Reconnect delay
				    		SystemInfo.sleep(5000);
				    } else {
						connection.receiveResponse();
						replayer.processReplay();
				    }
			    } catch (final IOException ne) {
			    	closeConnection();
			    }
			}
			
		} catch (final Throwable t) {
			// A lost connection ends the loop without a report; any other failure is logged and
			// clears the running flag. Either way the finally block closes the connection and the
			// store.
			if (!Messages.CONNECTION_LOST.matches(t)) {
				// Report error
				config.getLogger("server").error(t);
				// Stop
				this.running = false;
			}
		} finally {
			closeConnection();
			closeStore();
		}
	}
	
	boolean connect() {
		try {
			// Create connection
			connection = 
				new ServerConnection(config, replicaSpec);
			connection.connect(1);
			
			// Select db file
			RQW writer = connection.getWriter();
			writer.writeOpenFile(replicaSpec.getPath(), true, false);
			connection.endMessage();
			connection.receiveResponse();
			
			// Register for notifications
			connection.beginMessage(61);
			// The registration carries the current transaction id of the local store's metadata,
			// which the constructor has started.
			writer.writePackedLong(store.getMetadata()
					.getTransactionId());
			
			connection.endMessage();
			connection.receiveResponse();
			
			// Start replayer
			final LogChannel log = config.getLogger("store.file");
			// The replayer reads from the connection's own reader, so each response received in
			// run is processed against the local store.
			replayer = new RequestHandler(
					connection.getReader(), store, log);
			
			running = true;
			
			return true;
		} catch (final Throwable t) {
			t.printStackTrace();
			closeConnection();
			return false;
		}
	}
	
	
	void closeStore() {
			
		if (store != null) {
			// The store field guards the shutdown and is cleared after it, so a second call does
			// nothing.
			if (fileStore != null)
				fileStore.shutdown();
			this.store = null;
		}
	}
	
	void closeConnection() {
		
		if (connection != null) {
			connection.closeConnection();	
		    connection = null;
		}
	}
}
