/*
 * Mirrors a remote file system as a tree of RemoteFile nodes, fed by requests over one server
 * connection. Each operation writes a message code and absolute paths, calls processRequest and,
 * where the reply carries a listing, rebuilds part of the tree with readTree. Copy and move
 * refresh the target folder, while move, delete and rename also detach or replace nodes locally.
 * The connection is opened in the constructor and closed by flush.
 */
package com.fenvedex.core;

import java.io.File;
import java.util.HashMap;

/**
 * In-memory tree of a remote file system, kept in sync through calls
 * on a server connection.
 */
public final class RemoteFileSystem extends FileSystemBase {

    /**
     * Each request is written, sent and its reply read in sequence on this one connection.
     */
    final ServerConnection connection;

    public RemoteFileSystem(final Config config, final String hostName, final String fileName,
                            final String userName, final String password, final boolean create) {
        ConnectionInfo info = new ConnectionInfo(hostName, fileName, userName, password, create);
        connection = new ServerConnection(config, info);
        connection.connect(2);
    }

    @Override
    public String getRootPath() {
        return "/";
    }

    @Override
    public File[] listRoots() {
        return new File[] { open("/") };
    }

    @Override
    public boolean isRemote() {
        return true;
    }

    @Override
    public File getFileInfo(final File file) {
        return fetchInfo(42, file);
    }

    @Override
    public File getFileStats(final File file) {
        return fetchInfo(43, file);
    }

    File fetchInfo(final int code, final File file) {
        connection.beginMessage(code);
        connection.getWriter().writeString(file.getAbsolutePath());
        connection.endMessage();
        connection.processRequest();
        final ByteReader in = connection.getReader();
        // The reply is a path, a size and a date, the same order readTree uses to build RemoteFile
        // nodes.
        final RemoteFile info = new RemoteFile(in.readString(), in.readLong(), in.readLong());
        return info;
    }

    @Override
    public void copy(final File[] files, final File destDir) {
        runFileOp(files, destDir, 44);
    }

    @Override
    public void move(final File[] files, final File destDir) {
        runFileOp(files, destDir, 45);
    }

    void runFileOp(File[] files, File destDir, int code) {
        connection.beginMessage(code);
        final ByteWriter out = connection.getWriter();
        out.writeStrings(pathsOf(files));
        out.writeString(destDir.getAbsolutePath());
        connection.endMessage();
        connection.processRequest();
        // For a move the sources are detached from their old folders; the target folder is then
        // emptied and refilled from the reply, so destDir must be a RemoteFile.
        if (code == 45) linkFiles(files);
        final RemoteFile dir = (RemoteFile) destDir;
        dir.clearChildren();
        readTree(dir);
    }

    @Override
    public void delete(final File... files) {
        connection.beginMessage(46);
        connection.getWriter().writeStrings(pathsOf(files));
        connection.endMessage();
        connection.processRequest();
        // No listing is read back; the deleted files are only detached locally.
        linkFiles(files);
    }

    /** The server paths of files, as the file requests send them. */
    static String[] pathsOf(final File[] files) {
        final String[] paths = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            paths[i] = files[i].getAbsolutePath();
        }
        return paths;
    }

    void linkFiles(File[] files) {
        // Walks the files from last to first and unlinks each one from its parent node, if it has
        // one.
        int i = files.length;
        while (i-- > 0) {
            RemoteFile file = (RemoteFile) files[i];
            RemoteFile parent = file.getParentNode();
            if (parent != null) {
                parent.removeChild(file);
            }
        }
    }

    @Override
    public File rename(final File file, final String name) {
        connection.beginMessage(47);
        final ByteWriter out = connection.getWriter();
        out.writeString(file.getAbsolutePath());
        out.writeString(name);
        connection.endMessage();
        connection.processRequest();
        final RemoteFile file1 = (RemoteFile) file;
        // A new node with the new name replaces the old one in the parent, which is then
        // refreshed; a file with no parent only gets the returned node.
        final RemoteFile file2 = new RemoteFile(file1, name);
        final RemoteFile dir = file1.getParentNode();
        if (dir != null) {
            dir.removeChild(file1);
            dir.addChild(file2);
            dir.refresh();
        }
        return file2;
    }

    /**
     * The server's reply for the path is read into a fresh root node.
     */
    public RemoteFile open(final String path) {
        connection.beginMessage(41);
        connection.getWriter().writeString(path);
        connection.endMessage();
        connection.processRequest();
        final RemoteFile root = new RemoteFile(path, -1L, 0L); // a folder
        readTree(root);
        return root;
    }

    void readTree(final RemoteFile root) {
        final ByteReader in = connection.getReader();
        // The reply holds all paths first, then all sizes, then all dates, each in the same order.
        String[] names = in.readStrings();
        final int amount = names.length;
        final long[] sizes = new long[amount];
        for (int i = 0; i < amount; i++) {
            sizes[i] = in.readLong();
        }
        final long[] dates = new long[amount];
        for (int i = 0; i < amount; i++) {
            dates[i] = in.readLong();
        }
        final HashMap<String, RemoteFile> map = new HashMap<>(101, 0.5f);
        // Nodes are keyed by absolute path and seeded with the root, so a path that comes again is
        // not added twice.
        map.put(root.getAbsolutePath(), root);
        for (int i = 0; i < amount; i++) {
            String fullName = names[i];
            RemoteFile node = map.get(fullName);
            if (node == null) { // Not yet in the tree
                node = new RemoteFile(fullName, sizes[i], dates[i]);
                map.put(fullName, node);
                // Each new node climbs its parent paths, creating missing folders with size -1,
                // until it meets a known node. Example: under root /, the path /a/b/c.txt creates
                // c.txt, then the folders /a/b and /a, and links /a to /. A chain whose topmost
                // path has no parent stays unlinked.
                while (true) {
                    String name = node.getParent();
                    if (name == null) break;
                    RemoteFile parent = map.get(name);
                    if (parent == null) { // Insert intermediate directory
                        parent = new RemoteFile(name, -1L, 0L);
                        map.put(name, parent);
                        parent.addChild(node);
                        node = parent;
                    } else {
                        parent.addChild(node);
                        break;
                    }
                }
            }
        }
    }

    public void flush() {
        connection.disconnect();
    }

}
