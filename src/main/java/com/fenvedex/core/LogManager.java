/*
 * Loads logging settings from the "general" section of a Config: the log folder, a size limit,
 * console echo flags, an archive folder with a retention period in days, and per-channel levels.
 * At construction it archives or deletes older log files. getLogger hands out named channels,
 * creating missing ones with their dotted parent chain, and channels call write, which formats an
 * entry, echoes it to the console as configured, and appends it to a lazily opened file that is
 * moved to the archive folder once it grows past the limit.
 */
package com.fenvedex.core;

public final class LogManager {

	long entryCount;
	boolean stdout;
	boolean stderr;

	final LogChannel rootLogger;
	/**
	 * Holds every channel by its full dotted name, both configured ones and those created on
	 * demand by getLogger; the root channel is kept under "*".
	 */
	final ObjectHashMap loggers = new ObjectHashMap(23, 0.5f);	// String name -> LogChannel.

	FilePath file;
	BufferedFileWriter writer;

	final long maxFileSize;
	final String archivePath;

	public LogManager(Config cfg) {
		rootLogger = new LogChannel(this);
		loggers.put("*", rootLogger);
		
		XmlNode generalNode = cfg.getRootNode().findChild("general");

		XmlNode logNode = generalNode.findChild("log");
		String path = logNode.getAttribute("path");
		maxFileSize = logNode.getLong("max");
		stdout = logNode.getBoolean("stdout");
		stderr = logNode.getBoolean("stderr");
		
		XmlNode archiveNode = generalNode.findChild("log-archive");
		archivePath = archiveNode.getAttribute("path");
		int retain = archiveNode.getInt("retain");

		XmlNode loggerNodes[] = generalNode.findChildren("logger");
		// Runs from last to first, so for a name listed twice the later entry creates the channel
		// and the earlier one only overrides its level.
		for (int i = loggerNodes.length; i-- > 0; ) {
			LogChannel channel = new LogChannel(this, loggerNodes[i]);
			String name = channel.getName();
			LogChannel prev = (LogChannel) loggers.get(name);
			if (prev == null)
				loggers.put(name, channel);
			else
				prev.setLevel(channel.getLevel());
		}
		
		// With an empty path, file stays null and write only echoes to the console.
		if (!path.isEmpty()) {
			String fileName;
			if (file != null) {
				fileName = file.getPath();
			} else {
				// The name starts with "odb" and ends with ".log", so isLogName matches it and
				// archive can skip it as the active file.
				fileName = "odb" + SystemInfo.dateStamp() + ".log";
			}

			file = new FilePath(path, fileName);
			archive(path, archivePath, retain, fileName);
		}
	}

	void archive(String source, String target, int retainDays, String activeFileName) {
		// Files last modified before this instant are dropped, e.g. with retain 7 anything older
		// than seven days counted back from now.
		long archiveCutoff = SystemInfo.currentMillis() - (long) retainDays * (86400 * SystemInfo.millisPerSecond()); 
		
		// Delete archived files that are too old
		BaseFile targetFil = new FilePath(target);
		if (targetFil.exists() && targetFil.isDirectory()) {
			BaseFile[] files = targetFil.listFiles();
			for (int i = files.length; i-- > 0; ) {
				BaseFile file = files[i];
				if (isLogName(file.getName()) && file.lastModified() < archiveCutoff) {
					file.delete();
				}
			}
		}

		// When the log folder is also the archive folder, there is nothing to move, and only the
		// age check above applies.
		if (!source.equals(target)) {
			// Archive existing log files
			
			BaseFile[] files = new FilePath(source).listFiles();
			if (files.length > 0) {
				targetFil.mkdirs();
				for (int i = files.length; i-- > 0; ) {
					BaseFile file = files[i];
					
					String name = file.getName();
					if (isLogName(name) && !name.equals(activeFileName)) {
						if (file.lastModified() >= archiveCutoff && file.length() != 0) {
							// moveTo with overwrite false keeps an archived file of the same name
							// by choosing a numbered variant such as "_1" instead.
							file.moveTo(targetFil, false);
						} else {
							file.delete(); // delete empty or too old files
						}
					}	
				}
			}
		}
	}

	static boolean isLogName(String fileName) {
		return fileName.startsWith("odb") && fileName.endsWith(".log");
	}
	
	//==================================================================================
	// Configuration
	//==================================================================================

	public void setStdout(boolean b) {
		stdout = b;
	}

	public void setStderr(boolean b) {
		stderr = b;
	}
	
	//============================================================
	// Access
	//============================================================

	public LogChannel getRootLogger() {
		return rootLogger;
	}

	public LogChannel getLogger(String name) {
		synchronized(this) {
			LogChannel result = (LogChannel) loggers.get(name);
			if (result != null)
				return result;

			int pos = name.lastIndexOf('.');
			// Recurses on the dotted prefix, e.g. "store.file" first resolves or creates "store"
			// under the root and then becomes its child; the lock is reentrant, so the nested call
			// does not block.
			LogChannel parent = pos < 0 ? rootLogger : getLogger(StringUtil.truncate(name, pos));
			result = new LogChannel(name, parent);
			loggers.put(name, result);
			return result;
		}
	}

	//============================================================
	// Log an entry
	//============================================================

	void write(LogChannel channel, String message, int level) {
		synchronized(this) {
			StringBuilder sb = new StringBuilder(256);
			sb.append('[').append(SystemInfo.nowText());
			// Incremented inside the lock, so each entry gets a distinct number in the order
			// entries reach the file.
			sb.append(" #").append(++entryCount).append(" ");
			sb.append(channel.getName());
			sb.append("] ").append(StringUtil.NEWLINE);
			sb.append(message);
			if (!message.endsWith(StringUtil.NEWLINE))
				sb.append(StringUtil.NEWLINE);
			
			String s = sb.toString();

			if (stdout)
				StringUtil.print(s);
			if (stderr)
				StringUtil.printErr(s);
			
			if (file == null)
				return;

			ensureOpen();
			writer.println(s);
			writer.flush();
			// Rolls over after the entry is flushed, so the entry that crosses the limit stays in
			// the old file.
			if (writer.getPosition() > maxFileSize) {
				file.close();
				// If the move fails the old file still exists, so a unique sibling path is used so
				// that prepare(1), which demands a new file, does not throw.
				if (!file.moveTo(new FilePath(archivePath), false))
					file = file.uniquePath();
				file.prepare(1);
				writer = new BufferedFileWriter(file, 4096);
			}
		}
	}

	void ensureOpen() {
		if (!file.isOpen()) {
			file.getParent().mkdirs();
			file.prepare(4);
			
			writer = new BufferedFileWriter(file, 4096);
			// Opening uses mode 4, which keeps existing content, so the writer starts at the end
			// and appends; a row of dashes and a blank line then mark where this session begins.
			writer.setPosition(file.length());
			for (int i = 0; i < 120; i++)
				writer.print("-");
			writer.println();
			writer.println();
		}
	}
	
	//============================================================
	// Debug
	//============================================================

	public void debug(String message) {
		getLogger("dv").debug(message);
	}

	//============================================================
	// Convert to XML node
	//============================================================

	public LogNode toNode() {
		LogNode result = new LogNode("logManager");
		result.addAttribute("file", file == null ? "" : file.getPath());
		result.addAttribute("stdout", stdout);
		result.addAttribute("stderr", stderr);
		result.addAttribute("id", entryCount);
		result.addAttribute("maxFileSize", maxFileSize);
		result.addAttribute("archivePath", archivePath);

		HashIterator it = new HashIterator(loggers);
		for (ObjectHashMap.PropertyEntry en; (en = (ObjectHashMap.PropertyEntry) it.next()) != null; ) {
			result.appendChild(((LogChannel) en.value).toNode());
		}
		return result;
	}

	//============================================================
	// String representation
	//============================================================

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(64);
		sb.append("LogManager->");
		sb.append(file == null ? "" : file.getPath());
		return sb.toString();
	}
}
