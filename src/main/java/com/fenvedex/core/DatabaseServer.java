/*
 * Runs the network side of a database server: a socket is opened, connections are accepted one at
 * a time, and each connection is sorted by a short handshake into a session handler, a status
 * reply, or a stop or suspend request. runServer wraps this in a loop that can reopen the socket
 * after a suspend, and it ends on a stop. The accept loop owns the listening socket, while handler
 * threads register in a shared list that the server locks, trims of idle entries and closes when
 * it ends. A standalone server, one without a store, also runs replicators and keeps one shared
 * storage per opened database path; all of these are shut down when accepting ends.
 */
package com.fenvedex.core;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import javax.net.ssl.SSLException;

/**
 * A database server.
 * 
 * A database server listens for new socket connections and uses handlers to process them.
 * 
 */
public final class DatabaseServer extends ServiceThread {

    /**
     * Set by openServerSocket and closed and cleared when accepting ends, so stop can find it null
     * before the start and after the end.
     */
    ServerSocket serverSocket;
    final MetamodelStore store;
    /** The shared cache of the factory whose database an embedded server serves, or null. */
    DataCache cache;
    final DbUser userHandler;
    /**
     * Registered connection handlers; every read or change locks the list itself, because handler
     * threads remove themselves through removeHandler.
     */
    ObjectList handlers = new ObjectList<>(16);
    /**
     * Filled only on a standalone server; a slot stays null when its replicator failed to start.
     */
    RPR[] replicators;
    /** The databases that the sessions of a standalone server opened, by path. */
    final ObjectHashMap databases = new ObjectHashMap();
    final ServerConfig config;
    int port;
    final boolean quiet;
    /**
     * Set by a suspend request; runServer clears it and opens the socket again.
     */
    boolean suspended;
    /**
     * Set by a stop request or a port already in use; it ends both the accept loop and runServer's
     * outer loop.
     */
    boolean stopped;
    /**
     * Notified each time the socket opens, so a thread waiting on it can go on once the server
     * accepts connections.
     */
    public final Object lock = new Object();
    /**
     * Null for a silent server, and then runServer returns as soon as a run ends without a stop or
     * suspend request.
     */
    ServerMonitor monitor;
    final LogChannel log;

    /**
     * Constructs a database server.
     */
    public DatabaseServer(Config cfg, int port, MetamodelStore store, boolean quiet, boolean silent) {

        this.settings = cfg;
        // A negative port is clamped to 0, which asks the system for any free port;
        // openServerSocket then replaces it with the port actually bound.
        this.port = Math.max(0, port);
        this.store = store;
        // Only an embedded server, one given a store, has a user handler.
        this.userHandler = (store != null ? new DbUser(this) : null);
        this.quiet = quiet;
        this.config = new ServerConfig(cfg, port);
        this.log = cfg.getLogger("server");
        this.monitor = silent ? null : ServerMonitor.create(this);
    }

    @Override
    public String getDisplayName() {
        return "Database Server";
    }

    public int getPort() {
        return port;
    }

    public DbUser getUserHandler() {
        return userHandler;
    }

    @Override
    public synchronized void runServer() throws Throwable {
        
        // Each pass opens the socket, accepts until stopped, suspended or failed, and then decides
        // whether to wait, reopen or leave.
        while (true) {

            // Cleared at the start of each pass, so a restarted run is not treated as finished.
            done = false;

            try {
                openServerSocket();
                startReplicators();

                // signal that the server is open
                if (monitor != null) { 
                    monitor.setRunning(true);
                }
                synchronized (lock) {
                    lock.notifyAll();
                }
                
                if (log.isLoggable(300)) {
                    log.info("Server on port " + port + " has started by " + OsUtil.getUserName());
                }

                try {
                    
                    acceptConnections(); 
    
                } finally {

                    if (log.isLoggable(300)) {
                        log.info("Server on port " + port + " has stopped by " + OsUtil.getUserName());
                    }
                }
                
            } catch (Exception ex) {

                if (!quiet) {
                    String msg;
                    // A port in use is treated as permanent and stops the server instead of
                    // leaving it to wait for a restart.
                    if (ex instanceof BindException) {
                        msg = "Port " + port + " is already in use";
                        stopped = true;
                    } else {
                        msg = ex.getMessage();
                    }
                    if (monitor != null) {
                        monitor.showError(msg);
                    }
                    logError(msg);
                }

                log.error(ex);

                setError(ex); // not a restart: a socket that failed to open would fail again at once
            }

            if (monitor != null) {
                monitor.setRunning(false);
            }

            // A monitor may set suspended or stopped and notify it; the flags are checked again
            // after each wake-up, and without a monitor nothing could set them, so the method
            // returns.
            while (!suspended && !stopped) {

                if (monitor != null) {
                    synchronized (monitor) {
                        monitor.wait();
                    }
                } else {
                    return;
                }
            }

            if (stopped) {

                if (monitor != null) {
                    monitor.dispose();
                    monitor = null;
                }

                break;
            }

            // A suspend reopens the socket on the next pass, on the same port.
            suspended = false;
        }
    }

    void openServerSocket() throws Exception {

        String msg; 
        
        SslSupport ssl = (SslSupport) config.getSsl();
        
        if (ssl != null) {

            // With SSL a backlog of 0 becomes 100; the plain ServerSocket below treats a backlog
            // below 1 as the library default instead.
            int backlog = config.getMaxConnections();
            if (backlog == 0) {
                backlog = 100;
            }

            serverSocket = ssl.createServerSocket(port, backlog);
            msg = "ObjectDB Server (SSL) started on port " + port + "."; 
            
        } else {
            
            serverSocket = new ServerSocket(port, config.getMaxConnections());
            port = serverSocket.getLocalPort();
            msg = "ObjectDB Server started on port " + port + "."; 
        }
        port = serverSocket.getLocalPort(); // the SSL path too: 0 asks for any free port
        
        if (!quiet) {
            StringUtil.println(msg);  
        }
        
        // Written to the log even when quiet, since the quiet flag only silences the console.
        logMessage(msg); // even if quiet
    }

    void acceptConnections() throws Throwable {

        Socket socket = null;
        try {

            // Each pass handles exactly one connection; the handshake runs on this thread, so a
            // slow client delays the next accept.
            while (!stopped) {

                try {
                    socket = serverSocket.accept();
                    socket.setTcpNoDelay(true);
                    socket.setSoLinger(false, 0);
                    socket.setSoTimeout(2000); // a client that sends no handshake cannot hold up the others
                    if (log.isLoggable(100)) {
                        log.debug("New connection to server on port " + socket.getLocalPort()
                            + " from " + socket.getInetAddress() + ":" + socket.getPort());
                    }

                    // The code returned by handshake says what became of the socket; 0 or -1 means
                    // it was rejected and has already been closed.
                    int type = handshake(socket);
                    if (log.isLoggable(100)) {
                        log.debug("Socket type: " + type);
                    }

                    switch (type) {

                    // A rejected socket is already closed, and an accepted one belongs to its
                    // handler now; clearing the reference keeps the finally block from closing it.
                    default:
                        socket = null;
                        break;

                    // Stop codes reach this point only from a local caller to a standalone server,
                    // because handshake turns them into -1 otherwise.
                    case 11:
                    case 12:
                        if (store != null) {
                            break;
                        }
                        stopped = true;
                        return;

                    // Returning with suspended set lets runServer reopen the socket after the
                    // finally block has closed it.
                    case 13:
                    case 14:
                        if (store != null) {
                            break;
                        }
                        suspended = true;
                        return;

                    case 16:
                        // A status connection is finished once its reply is written, and continue
                        // skips the checkpoint below.
                        socket.close();
                        continue;
                    }

                } catch (SocketTimeoutException toex) { // ignore timeouts
                    socket.close(); // of a handshake that did not come
                } catch (SocketException teex) {
                    // Closing the listening socket from stop makes accept throw here, with socket
                    // still null or set to the last accepted connection.
                    if (socket != null) {
                        socket.close();
                    }
                	checkpoint();

                    if (log.isLoggable(100)) {
                        log.debug(teex);
                    }
                } catch (UserException uerr) {

                    if (log.isLoggable(100)) {
                        log.debug(uerr);
                    }

                    // A refused connection (too many, or file mode on an embedded server) ends
                    // only that connection:
                    if (!Messages.TOO_MANY_CONNECTIONS.matches(uerr) && !Messages.OPERATION_NOT_SUPPORTED.matches(uerr)) {
                        throw uerr;
                    }
                } catch (SSLException sex) {
                    if (socket != null) {
                        socket.close();
                    }
                    logError("SSL Error: " + sex.getMessage());
                    log.error(sex);
                    if (sex.getMessage() != null
                    	&& sex.getMessage().indexOf("No available certificate") >= 0) {
                    	suspended = false;
                    }
                }

                checkpoint();
            }
            
        } catch (Throwable err) {

            // A stop request raised as SERVER_STOP ends the server normally, in state 3, instead
            // of as an error.
            if (Messages.SERVER_STOP.matches(err)) {
                setState(3);
                logStopped();
            } else {
                log.error(err);
                logError(err.getMessage());
                setError(err);
                
                suspended = false;
            }
            
        } finally {

            /* close all handlers */
            closeHandlers();
            // Handlers are closed first, so no session still uses a database when its storage is
            // shut down.
            closeDatabases();
            
            stopReplicators();

            if (socket != null) {
            	socket.close();
            }

            if (serverSocket != null) {
                try {
                    serverSocket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                serverSocket = null;
            }
        }
    }

    @Override
    public void stop() {
        
        super.stop();
        
        try {
            ServerSocket ss = serverSocket;
            // Closing the socket unblocks a pending accept, which then fails with a
            // SocketException that acceptConnections handles.
            if (ss != null) ss.close(); // null before the start and after the end
        } catch (IOException x) {
            log.warn(x);
        }
    }

    void closeHandlers() {
        
        ConnectionHandler[] a;

        // The handlers are copied under the lock and then closed outside it, so removeHandler,
        // which locks the same list, is not blocked while waitForExit waits.
        synchronized (handlers) {
            a = new ConnectionHandler[handlers.size()];
            handlers.toArray(a);
        }

        // All connections are closed before the server waits for any handler, so the handlers shut
        // down side by side instead of one after another.
        for ( ConnectionHandler h : a) {
            h.closeConnection();
        }

        for ( ConnectionHandler h : a) {
            h.waitForExit();
        }

        synchronized (handlers) {
            handlers.clear();
        }
    }

    int handshake(Socket socket) throws Exception {

        InputStream in = socket.getInputStream();
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());

        // The first four bytes must match the protocol's magic bytes; any other byte, including -1
        // at end of stream, rejects the client and returns 0.
        for (int i = 0; i < 4; i++) {
            if (in.read() != ProtocolConstants.MAGIC[i]) {
                socket.close();
                return 0;
            }
        }

        int c = in.read();

        try {
            // An embedded server is stopped and restarted by its factory only, a standalone server
            // by a local caller only: other control codes are refused before they close any handler.
            if (c >= 11 && c <= 14 && (store != null || !socket.getInetAddress().isLoopbackAddress())) {
                c = -1;
            }
            switch (c) {

            // Code 1 starts a store session and code 2 a file session; the socket then belongs to
            // the new handler thread.
            case 1:
            case 2:
                startHandler(c, socket, in, out);
                return c;

            // Status reply: byte 1 followed by a modified-UTF string listing the handlers, which
            // is what main's status command reads.
            case 16:
                out.write(1);
                out.writeUTF(describeHandlers());
                out.flush();
                return c;

            case 11:
            	logStopped();
                // fall through

            case 12:
                // Codes 11 and 12 both stop the server, and only 11 logs it; the caller sets
                // stopped once this returns, and the 0 byte is what main prints as Stopped.
                setState(3);
                closeHandlers();

                out.write(0);
                out.flush();
                break;

            case 13:
                logStopped();
                // fall through

            case 14:
                // Codes 13 and 14 close every session but leave the state unchanged, so the caller
                // suspends the server and runServer reopens it later.
                closeHandlers();

                out.write(0);
                out.flush();
                break;

            default:
                logMessage("Connection Error");

                out.write(1);
                out.flush();
                socket.close();
                break;
            }
            
        } catch (Exception ex) {
        	// Any failure, including a refusal from startHandler, closes the client's socket
        	// before the exception reaches the accept loop.
        	socket.close();
            throw ex;
        }
        return c;
    }

    void startHandler(int type, Socket socket, InputStream in, OutputStream out) throws IOException {

        // Idle sessions are trimmed before the new session is counted against the connection
        // limit.
        closeIdleHandlers();

        ConnectionHandler handler;
        String typeName;
        switch (type) {

        case 1: 
            handler = new StoreHandler(this, socket, in, out, store);
            typeName = "ODB-StoreHandler";
            break;

        default: 
            // Only types 1 and 2 reach this method; a file session is refused on an embedded
            // server.
            InternalException.check(type == 2); // unknown type
            if (store != null) {
                throw Messages.OPERATION_NOT_SUPPORTED.create("embedded", String.valueOf(port), "Unsupported operation");
            }
            handler = new FileHandler(this, socket, in, out);
            typeName = "ODB-FileHandler";
            break;
        }

        handler.setContext(settings, config);

        int max = config.getMaxConnections();
        // For example, with a limit of 10 and 10 registered handlers the 11th client gets the
        // error through its own handler, and its connection is closed; a limit of 0 means no
        // limit.
        if (max != 0 && handlers.size() >= max) {
            UserException err = Messages.TOO_MANY_CONNECTIONS.create(String.valueOf(max));
            handler.handleError(0, err);
            handler.closeConnection();
            throw err;
        }

        synchronized (handlers) {
            handlers.add(handler);
        }

        // The handler is registered before its thread starts, so a handler that ends at once still
        // finds itself in the list to remove.
        handler.start(typeName);
    }

    void closeIdleHandlers() {

        long millis = config.getIdleTimeout();
        if (millis > 0) {

            // For example, an idle timeout of 60000 at time 1000000 gives a deadline of 940000,
            // which each handler checks against its own activity.
            long deadline = SystemInfo.currentMillis() - millis;
            synchronized (handlers) {
                for (int i = handlers.size(); i-- > 0;) {
                    ConnectionHandler h = (ConnectionHandler) handlers.get(i);
                    h.resetIfIdle(deadline);
                }
            }
        }
    }

    public void removeHandler(ConnectionHandler h) {
        synchronized (handlers) {
            handlers.remove(h);
        }
    }

    /**
     * Logs a server error message; it is also printed unless the server is quiet.
     */
    void logError(String msg) {

        if (!quiet) {
            StringUtil.printError(msg);
        }

        logMessage(msg);
    }

    void logStopped() {

        String msg = "ObjectDB Server stopped.";
        if (!quiet) {
            StringUtil.println(msg);
        }

        logMessage(msg);
    }

    String describeHandlers() {

        StringBuilder sb = new StringBuilder(4096);
        int max = handlers.size();
        sb.append("Active connection handlers: ").append(max);
        sb.append(StringUtil.NEWLINE);
        // Handlers are numbered from 1 in list order.
        for (int i = 0; i < max; i++ ) {
            sb.append('[').append(i + 1).append("] ");
            sb.append(handlers.get(i));
            sb.append(StringUtil.NEWLINE);
        }

        return sb.toString();
    }

    void startReplicators() {
        
        if (store == null) {

            ConnectionInfo[] servers = config.getReplications();
            int X = servers.length;
            replicators = new RPR[X];
            // A replicator that fails to start is logged and its slot left null, so the others
            // still run.
            for ( int i = 0; i < X; i++) {
                try {
                    replicators[i] = new RPR(settings, config, servers[i]);
                    replicators[i].start();
                } catch (RuntimeException ex) {
                    log.warn(ex);
                }
            }
        }
    }
    
    void stopReplicators() {
        if (replicators != null) {
            for ( RPR rpr : replicators) {
                if (rpr != null) {
                    rpr.stop();
                }
            }
        }
    }

    /**
     * Returns the storage of a database file of a standalone server (full path); the sessions
     * on one file share it, and it stays open until the server stops.
     */
    SessionFactory getDatabase(String path) {
        synchronized (databases) {
            SessionFactory db = (SessionFactory) databases.get(path);
            if (db == null) {
                // The storage is created on first request under the lock, so concurrent sessions
                // on one path never create two.
                db = EmbeddedStorage.create(settings, CachingQueryManager.factory, path, null);
                databases.put(path, db);
            }
            return db;
        }
    }

    void closeDatabases() {
        SessionFactory[] dbs;
        synchronized (databases) {
            // The map is copied and cleared under the lock, and each storage is shut down outside
            // it; one failing shutdown is logged and does not stop the rest.
            dbs = new SessionFactory[databases.getSize()];
            databases.copyValues(dbs);
            databases.clear();
        }
        for (SessionFactory db : dbs) {
            try {
                db.shutdown();
            } catch (RuntimeException e) {
                log.warn(e);
            }
        }
    }

    /**
     * Returns the store of the running replicator with the given name.
     * The name is the normalized server path of its master database; null when no replicator has it.
     */
    public StorageEngine getStorage(String name) {

        for ( RPR rpr : (replicators != null ? replicators : new RPR[0])) {

            if (rpr != null && name.equals(rpr.getName())) {
                // A matching replicator that is not running is an error carrying its start
                // failure, not a null result.
                if (!rpr.isRunning()) {
                    throw Messages.REPLICA_UNAVAILABLE.create(rpr.getStartError(), name);
                }
                return rpr.getStore();
            }
        }

        return null;
    }

    /**
     * Runs a server: {@code <port> [configuration file]} (port 0: any free port); or sends a
     * control code to the server on a local port: {@code stop <port>} or {@code status <port>}.
     */
    public static void main(String[] args) throws Exception {

        // Any first argument other than stop or status is read as the port to serve; the server
        // runs silent, so it has no monitor and run returns once the server stops.
        if (!args[0].equals("stop") && !args[0].equals("status")) {
            Config cfg = Config.load(args.length > 1 ? args[1] : null);
            new DatabaseServer(cfg, Integer.parseInt(args[0]), null, false, true).run();
            return;
        }

        try (Socket socket = new Socket("localhost", Integer.parseInt(args[1]))) {
            OutputStream out = socket.getOutputStream();
            out.write(ProtocolConstants.MAGIC);
            // stop sends code 11 and status sends code 16, both over a loopback connection that
            // the server accepts for control codes.
            out.write(args[0].equals("stop") ? 11 : 16);
            out.flush();
            DataInputStream in = new DataInputStream(socket.getInputStream());
            int reply = in.read();
            // A 0 reply means the server stopped; a 1 reply to status carries the handler list,
            // and any other reply, such as 1 to stop, prints Refused.
            StringUtil.println(reply == 0 ? "Stopped" : args[0].equals("status") && reply == 1 ? in.readUTF() : "Refused");
        }
    }
}
