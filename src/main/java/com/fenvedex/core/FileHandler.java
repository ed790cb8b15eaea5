package com.fenvedex.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * The server side of a remote file system session (socket mode 2, RemoteFileSystem): after the
 * login, requests 41-47 list, copy, move, delete and rename the files and folders of the server's
 * data folder, by server paths ('/' at the data folder). Each operation is checked against the
 * user's permission of the path (read to list, create to add, delete to remove, move away or
 * rename), and additions and removals count against the quotas of the paths.
 * <p>
 * Request bodies: a path is a string; a file list is an int count and the paths. Replies: 41, 44
 * and 45 send a tree (an int count and the server paths of all entries under the folder, then
 * their sizes (-1 for a folder) and then their modification times, as longs); 42 and 43 send a
 * path, a size and a time; 46 and 47 send nothing.
 */
public final class FileHandler extends ConnectionHandler {

	FileHandler(DatabaseServer s, Socket socket, InputStream is, OutputStream os) throws IOException {
		super(s, socket, is, os);
	}

	@Override
	protected boolean handleRequest(int type) {
		// Handled by the base class before the login check, so they need no user.
		if (type == 2 || type == 3) {
			return super.handleRequest(type);
		}
		// Every other request, unknown ones passed to the base included, needs a login.
		if (user == null) {
			throw Messages.LOGIN_FAILED.create().append(" (no login)");
		}
		final ByteReader in = reader;
		switch (type) {

		case 41: { // the tree under a folder
			String path = ServerConfig.normalizePath(in.readString());
			// Checked on the normalized path, the same one whose file is used.
			check(path, "to read", permissionOf(path).canRead());
			beginMessage(0, type);
			writeTree(path);
			break;
		}

		case 42: // the size and time of an entry
		case 43: { // the total size and the latest time of the entries under a path
			String path = ServerConfig.normalizePath(in.readString());
			check(path, "to read", permissionOf(path).canRead());
			FilePath file = fileOf(path);
			// Only 43 walks the tree; usage[2] is the byte total and usage[3] the latest time. For
			// a folder, 42 sends size -1.
			long[] usage = (type == 42) ? null : usage(file);
			beginMessage(0, type);
			writer.writeString(path);
			writer.writeLong(type == 42 ? sizeOf(file) : usage[2]);
			writer.writeLong(type == 42 ? file.lastModified() : usage[3]);
			break;
		}

		case 44: // copy
		case 45: { // move
			String[] paths = readPaths(in);
			String dir = ServerConfig.normalizePath(in.readString());
			check(dir, "to create in", permissionOf(dir).canCreate());
			FilePath target = fileOf(dir);
			// The missing target folder counts as one folder before it is made; if mkdirs fails,
			// end recounts.
			if (!target.exists()) { // a new folder counts too
				Quota[] quotas = addUsage(dir, new long[] { 1, 0, 0 }, 1);
				boolean made = target.mkdirs();
				end(quotas, made);
			}
			for (String path : paths) {
				if (type == 44) {
					check(path, "to read", permissionOf(path).canRead());
				} else {
					check(path, "to move", permissionOf(path).canDelete());
				}
				FilePath source = fileOf(path);
				if (!source.exists()) {
					throw Messages.FILE_NOT_FOUND.create(path);
				}
				String name = source.getName();
				FilePath copy = target.childPath(name);
				// E.g. dir "/a" and name "b.txt" give "/a/b.txt"; at the root "/b.txt".
				String copyPath = dir.equals("/") ? "/" + name : dir + "/" + name;
				long[] usage = usage(source);
				// An existing target that is not the source itself is measured first, so what it
				// already held is not counted twice.
				long[] before = (copy.exists() && !copyPath.equals(path)) ? usage(copy) : null;
				// The whole source is counted before any file is touched; a quota that does not
				// allow it throws here.
				Quota[] added = addUsage(copyPath, usage, 1);
				// A move frees the usage at the source path's quotas; a copy frees nothing.
				Quota[] removed = (type == 45) ? server.config.findQuotas(path) : new Quota[0];
				boolean done = false;
				try {
					if (type == 44) {
						source.copyTo(copy, true, null);
					} else if (!source.moveTo(copy, true)) {
						throw Messages.FILE_WRITE_FAILED.create(path);
					}
					done = true;
				} finally {
					if (done && before != null) {
						// an entry overwritten or merged into: the quotas count what the copy added
						long[] after = usage(copy);
						for (Quota q : added) {
							// E.g. a 100-byte file overwritten by a 60-byte one: files 1-1-1 = -1
							// and bytes 60-100-60 = -100, so the net change is 0 files and -40
							// bytes.
							q.addUsage(after[0] - before[0] - usage[0], after[1] - before[1] - usage[1],
									after[2] - before[2] - usage[2]);
						}
					}
					// In finally, so the added counts are committed or recounted even when the
					// copy throws.
					end(added, done);
				}
				if (removed.length > 0) {
					for (Quota q : removed) {
						// Subtracted only after the copy or move succeeded.
						q.addUsage(-usage[0], -usage[1], -usage[2]);
					}
					end(removed, true);
				}
			}
			beginMessage(0, type);
			writeTree(dir);
			break;
		}

		case 46: { // delete
			for (String path : readPaths(in)) {
				// Permission is checked before existence, so a missing path without delete
				// permission still fails.
				check(path, "to delete", permissionOf(path).canDelete());
				FilePath file = fileOf(path);
				if (!file.exists()) {
					// Missing entries are skipped, not reported.
					continue;
				}
				long[] usage = usage(file);
				boolean deleted = file.delete();
				Quota[] quotas = server.config.findQuotas(path);
				// Only a full delete is subtracted.
				if (deleted) {
					for (Quota q : quotas) {
						q.addUsage(-usage[0], -usage[1], -usage[2]);
					}
				}
				end(quotas, deleted); // a partial delete is counted again
				if (!deleted) {
					throw Messages.FILE_WRITE_FAILED.create(path);
				}
			}
			sendMessage(0, type);
			break;
		}

		case 47: { // rename
			String path = ServerConfig.normalizePath(in.readString());
			String name = in.readString();
			// Renaming needs delete permission on the source; the new name gets no create check.
			check(path, "to rename", permissionOf(path).canDelete());
			// The new name must be a single path part: no separator, not "." or "..", so the entry
			// stays in its folder.
			if (name == null || name.isEmpty() || name.indexOf('/') >= 0 || name.indexOf('\\') >= 0
					|| name.equals("..") || name.equals(".")) {
				throw Messages.ACCESS_DENIED.create("to rename to", name);
			}
			FilePath file = fileOf(path);
			if (!file.exists()) {
				throw Messages.FILE_NOT_FOUND.create(path);
			}
			if (!file.rename(name)) {
				throw Messages.FILE_WRITE_FAILED.create(path);
			}
			sendMessage(0, type);
			break;
		}

		default:
			return super.handleRequest(type);
		}
		return true;
	}

	/** What a path with no permission entry up to the root allows: nothing. */
	static final Permission NONE = new Permission(false, false, false, false);

	Permission permissionOf(String path) {
		Permission permission = user.findPermission(path);
		// No permission entry up to the root allows nothing.
		return (permission != null) ? permission : NONE;
	}

	static void check(String path, String action, boolean allowed) {
		if (!allowed) {
			throw Messages.ACCESS_DENIED.create(action, path);
		}
	}

	/** The file of a normalized server path, in the server's data folder. */
	FilePath fileOf(String path) {
		return server.config.getFilePath(path);
	}

	static String[] readPaths(ByteReader in) {
		String[] paths = in.readStrings();
		for (int i = 0; i < paths.length; i++) {
			paths[i] = ServerConfig.normalizePath(paths[i]);
		}
		return paths;
	}

	static long sizeOf(FilePath file) {
		// -1 marks a folder in the replies.
		return file.isDirectory() ? -1L : file.length();
	}

	/**
	 * The reply of a folder: the server paths of all entries under it, their sizes and times.
	 */
	void writeTree(String dir) {
		ObjectList<String> names = new ObjectList<>(64);
		ObjectList<FilePath> files = new ObjectList<>(64);
		// Depth first, each folder before its contents; names and files are parallel by index.
		collect(dir, fileOf(dir), names, files);
		int n = names.size();
		writer.writeInt(n);
		for (int i = 0; i < n; i++) {
			writer.writeString(names.get(i));
		}
		for (int i = 0; i < n; i++) {
			writer.writeLong(sizeOf(files.get(i)));
		}
		for (int i = 0; i < n; i++) {
			writer.writeLong(files.get(i).lastModified());
		}
	}

	static void collect(String dir, FilePath folder, ObjectList<String> names, ObjectList<FilePath> files) {
		for (FilePath child : folder.listPaths()) {
			String path = dir.equals("/") ? "/" + child.getName() : dir + "/" + child.getName();
			names.add(path);
			files.add(child);
			if (child.isDirectory()) {
				collect(path, child, names, files);
			}
		}
	}

	/**
	 * The folders, files and bytes of a file or a folder tree, and its latest modification time.
	 */
	static long[] usage(FilePath file) {
		long[] usage = new long[4];
		count(file, usage);
		return usage;
	}

	static void count(FilePath file, long[] usage) {
		// The time is taken for every entry, folders included.
		usage[3] = Math.max(usage[3], file.lastModified());
		if (file.isDirectory()) {
			usage[0]++;
			for (FilePath child : file.listPaths()) {
				count(child, usage);
			}
		} else if (file.exists()) {
			usage[1]++;
			usage[2] += file.length();
		}
	}

	/**
	 * Counts an addition at a server path against the quotas of the path and its parents; one
	 * that a quota does not allow is QUOTA_EXCEEDED and counts against none of them.
	 */
	Quota[] addUsage(String path, long[] usage, int sign) {
		Quota[] quotas = server.config.findQuotas(path);
		int i = 0;
		try {
			// The index lives outside the loop so the catch knows how many quotas were added.
			for (; i < quotas.length; i++) {
				quotas[i].addUsage(sign * usage[0], sign * usage[1], sign * usage[2]);
			}
		} catch (RuntimeException e) {
			// Undoes, in reverse order, only the quotas already added, then rethrows.
			while (i-- > 0) {
				quotas[i].addUsage(-sign * usage[0], -sign * usage[1], -sign * usage[2]);
			}
			throw e;
		}
		return quotas;
	}

	/**
	 * Ends the counting of a change: kept when it was done, and else counted again from the
	 * files.
	 */
	static void end(Quota[] quotas, boolean done) {
		for (Quota q : quotas) {
			if (done) {
				q.commit();
			} else {
				q.recalculate();
			}
		}
	}
}
