/*
 * Runs one named remote command on its own session and thread, passing text messages and uploaded
 * file data back while it runs. run sends the statement name, the command key and the parameters,
 * then loops over replies. Text messages go to deliver, file chunks are appended to files under
 * directories given as File parameters, and any other reply code ends the loop. Files opened
 * during the run stay locked until the finally block unlocks them all, sets the final state and
 * calls finish.
 */
package com.fenvedex.conn;

import java.io.File;
import java.io.IOException;

/**
 * A remote command execution thread
 */
public final class RemoteCommandThread extends AsyncTask {

    /* Statement name */
    private String statementName;

    /* Command to run */
    private final String key;

    /* Parameters for command execution */
    private final OptionMap params;

    /* The session used to run the requested command */
    private final StatementBase session;

    /* Files open for upload, by directory name and file name */
    private final OptionMap openFiles = new OptionMap(11, 0.5f);

    RemoteCommandThread(final PooledStatement statement, final String key,
            final OptionMap params) {
        this.statementName = statement.getName();
        this.key = key;
        this.params = params;
        // The command uses its own StatementBase built from the statement and set to mode 1, not
        // the statement itself.
        this.session = new StatementBase(statement);
        this.session.setMode(1);
    }

    // --- Thread implementation ----------------------------------------- 

    @Override
    public void run() {
        try {
            setState(1);

            // Initialize remote command and parameters
            this.session.beginRequest(34);
            final PacketWriter request = this.session.getWriter();
            request.writeString(this.statementName);
            request.writeString(this.key);
            writeParams(request);
            this.session.endRequest();

            // Process responses sent by the remote command
            this.session.readResponse();
            processResponses();
        }
        catch (final UserException x) {
            // A cancelled command gets state 3 and the exception is rethrown; other user errors
            // are rethrown without a state change.
            if (Errors.CANCELLED.matches(x))
                setState(3);
            throw x;
        }
        catch (final Throwable t) {
            // Any other failure, including the InterruptedException raised for reply code 1, sets
            // state -1 and is passed to fail instead of being thrown.
            setState(-1);
            fail(t);
        }
        finally {
            final LockedFile[] opened;
            // Unlocking runs on every exit path, so no uploaded file stays locked after the
            // command ends.
            opened = new LockedFile[this.openFiles.size()];
            this.openFiles.valuesToArray(opened);
            for (final LockedFile f : opened)
                f.unlock();

            // The interrupted state 2 is set after any earlier state, just before finish.
            if (wasInterrupted())
                setState(2);
            finish();
        }
    }

    private void writeParams(final PacketWriter request) {
        // A null parameter map is sent as a count of 0.
        final int n = (this.params != null) ? this.params.size() : 0;
        request.writeInt(n);
        if (n > 0) {
            final OptionMap.Entry[] entries = new OptionMap.Entry[n];
            this.params.toArray(entries);
            for (final OptionMap.Entry e : entries) {
                final String key = (String) e.key;
                Object value = e.value;
                // File values are sent only as the fixed text "< file>", so the local path is not
                // transmitted; the parameter key later names the directory in writeFileChunk.
                // Every other value must be a String, or the cast below fails.
                if (value instanceof File)
                    value = "< file>";
                request.writeString(key);
                request.writeString((String) value);
            }
        }
    }

    private void processResponses() throws InterruptedException {
        for (;;) {
            // Any reply code other than 2, 6 and 1 ends processing normally.
            switch (this.session.readResponse()) {
            case 2:
                deliver(this.session.getReader().readString());
                break;
            case 6:
                writeFileChunk();
                break;
            case 1:
                throw new InterruptedException();
            default:
                return;
            }
        }
    }

    private void writeFileChunk() {
        final PacketReader response = this.session.getReader();
        final String dirName = response.readString();
        final String fileName = response.readString();
        final byte[] block = response.readBytes();

        // Chunks are grouped by directory key and file name joined with ***. The first chunk for a
        // pair opens and locks the file, and later chunks reuse it.
        final String openKey = dirName + "***" + fileName;
        LockedFile file = (LockedFile) this.openFiles.get(openKey);
        if (file == null) {
            // The directory key from the reply must name a File parameter, and the file name is
            // checked to lie inside that directory before anything is created.
            final File path = (File) this.params.get(dirName);
            checkWithinDir(path, fileName);
            file = new LockedFile(path.getPath(), fileName);
            file.parent().mkdirs();
            file.lock(2);
            this.openFiles.put(openKey, file);
        }

        // Each chunk is appended at the file's current length, so two 1000-byte chunks sent to a
        // new empty file land at offsets 0 and 1000.
        final long offset = file.length();
        file.write(block, offset, block.length);
    }

    private static void checkWithinDir(final File dir, final String fileName) {
        // Null and absolute names are refused. The rest are resolved canonically, and the result
        // must lie strictly below the directory, so a name with .. that climbs out is rejected, as
        // is a name such as . that resolves to the directory itself.
        if (fileName == null || new File(fileName).isAbsolute())
            throw new IllegalArgumentException("Invalid file name: " + fileName);
        try {
            final File base = dir.getCanonicalFile();
            final File target = new File(base, fileName).getCanonicalFile();
            if (target.equals(base) || !target.toPath().startsWith(base.toPath()))
                throw new IllegalArgumentException("Invalid file name: " + fileName);
        }
        catch (final IOException x) {
            throw new IllegalArgumentException("Invalid file name: " + fileName, x);
        }
    }

    // --- Cancellation -------------------------------------------------- 

    @Override
    public void cancel() {
        // Cancellation goes through the session with request code 35; the thread itself is not
        // interrupted here.
        if (this.session != null)
            this.session.cancelRequest(35);
    }

    // --- toString() ---------------------------------------------------- 

    @Override
    public String toString() {
        return "<" + getId() + "> " + this.key;
    }

}
