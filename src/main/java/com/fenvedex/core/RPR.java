package com.fenvedex.core;

import java.io.IOException;

/**
 * Establishes a connection to a master database (as a client) and
 * receives transaction notifications and data updates.
 */
public final class RPR extends CFO implements Runnable {
	
	CNU replicaSpec;
	final String name;

	MSF fileStore;
	STO store;
	
	STC replayer;
	RuntimeException startError;
	
	final Thread thread;
	CLS connection;
	boolean running;
		
	public RPR(final Config config, final SCG server,
			final CNU replica) {
		
		super(config);
		
		this.replicaSpec = replica;
		this.name = this.replicaSpec.toString();
		this.thread = new Thread(this);
		this.thread.setName("ODB-Replicator");
		this.thread.setDaemon(true);
		
		// Start failures are kept rather than thrown; start() then does not launch the thread.
		try {
			// Create file store
			final LFL path = server
					.getFile("$replication/" + replica.getPath());
			fileStore = 
				MSF.open(config, QRM.factory, path.getPath(), false);
			store = fileStore.openStore(
					replica.getUser(), replica.getPassword(), true, true);
			
			final MST metadata = store.getMetadata();
			metadata.setExclusive(false);
			metadata.start();
			
			connect();

		} catch (final RuntimeException e) {
			startError = e;
		}
	}

	public Object getName() { return name; }
	public STO getStore() { return store; }
		
	public boolean isRunning() { return running; }
	
	public RuntimeException getStartError() { return startError; }
	
	public void start() {
		
		if (startError == null)
			thread.start();
	}
	
	public void stop() {
		
		if (this.connection != null)
			this.connection.abort();
	}

	// Runnable Implementation
	// ---------------------------------------------------------------------

	@Override
	public void run() {
		try {
			for (;;) {
				
				try {
				    // With no connection, reconnection is retried every 5 seconds.
				    if (connection == null) {
				    	if (!connect())
				    		// Reconnect delay
				    		SystemInfo.sleep(5000);
				    } else {
						connection.readResponse();
						replayer.replayNext();
				    }
			    } catch (final IOException ne) {
			    	closeConnection();
			    }
			}
			
		} catch (final Throwable t) {
			// A closed connection ends the thread quietly; any other error is reported and running
			// is cleared.
			if (!MSS.CONNECTION_CLOSED.matches(t)) {
				// Report error
				getConfig().getErrorHandler().report(t);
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
				new CLS(config, replicaSpec);
			connection.connect(1);
			connection.authenticate();
			
			// Select db file
			RQW writer = connection.getWriter();
			writer.writeOpenFile(replicaSpec.getPath(), true, false);
			connection.checkConnection();
			connection.readResponse();
			
			// Register for notifications
			connection.beginRequest(61);
			// Registers from the replica's last transaction so the master sends only newer
			// commits.
			writer.writePackedLong(store.getMetadata()
					.getTransactionId());
			
			connection.send();
			connection.readResponse();
			
			// Start replayer
			final LogChannel log = config.getLogger("store.file");
			replayer = new STC(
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
			if (fileStore != null)
				fileStore.close();
			this.store = null;
		}
	}
	
	void closeConnection() {
		
		if (connection != null) {
			connection.close();	
		    connection = null;
		}
	}
}
