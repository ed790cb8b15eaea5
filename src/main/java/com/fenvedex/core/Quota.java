/*
 * Counts directories, files and bytes under the path given by name, and checks them against
 * limits, where a limit of 0 means no limit. recalculate walks the tree to set a baseline.
 * addUsage adds pending usage and checks the limits, and if any limit is exceeded it rolls back to
 * the baseline and throws. commit makes the current usage the new baseline. The scan fields hold
 * both the running totals of a walk and, afterwards, the last committed baseline. recalculate,
 * addUsage and commit all lock on the instance.
 */
package com.fenvedex.core;

public final class Quota implements Cloneable {

    // ----------------------------------------------------------------------------------------------------
    //          Fields
    // ----------------------------------------------------------------------------------------------------

    final String name;

    /**
     * False until recalculate runs; the first addUsage call triggers that walk.
     */
    boolean initialized;

    /**
     * A value of 0 turns off the check for that counter.
     */
    final long maxDirs;
    final long maxFiles;
    final long maxSpace;

    /**
     * The committed baseline plus any usage added since the last commit.
     */
    long usedDirs;
    long usedFiles;
    long usedSpace;

    /**
     * Running totals during a walk; otherwise the baseline that a failed addUsage restores.
     */
    long scanDirs;
    long scanFiles;
    long scanSpace;

    // ----------------------------------------------------------------------------------------------------
    //          Constructor
    // ----------------------------------------------------------------------------------------------------

    public Quota(String name, long maxDirs, long maxFiles, long maxSpace) {
        this.name = name;

        this.maxDirs = maxDirs;
        this.maxFiles = maxFiles;
        this.maxSpace = maxSpace;
    }

    // ----------------------------------------------------------------------------------------------------
    //          Methods
    // ----------------------------------------------------------------------------------------------------

    public Quota copy() {

        // Copies only the name and the limits. The copy starts uninitialized with zero counters,
        // so its first addUsage walks the tree again.
        return new Quota(name, maxDirs, maxFiles, maxSpace);
    }

    public void recalculate() {

        synchronized (this) {

            // clear counters
            usedDirs = usedFiles = usedSpace = 0;
            // The scan counters must start at zero because countEntry only ever adds to them.
            scanDirs = scanFiles = scanSpace = 0;

            // recursively scan files and folders
            FileEntry dir = new FilePath(this.name);
            countEntry(dir);

            // copy scan values to used counters
            usedDirs = scanDirs;
            // After a walk, used and scan are equal, so there is no pending usage left.
            usedFiles = scanFiles;
            usedSpace = scanSpace;

            // mark as initialized
            initialized = true;
        }
    }

    /**
     * Walks depth first. Every directory, including the starting one, adds 1, and every file adds
     * 1 plus its length. For example, a root holding one subdirectory with files of 10 and 20
     * bytes gives 2 dirs, 2 files and 30 bytes.
     */
    void countEntry(FileEntry entry) {

        if (entry.isDirectory()) {

            scanDirs++;

            for (FileEntry child : entry.listFiles()) {
                countEntry(child);
            }

        } else {

            scanFiles++;
            scanSpace += entry.length();
        }
    }

    /**
     * Negative amounts lower the counts in the same way.
     */
    public void addUsage(long dirs, long files, long space) {

        // recalculate takes this same monitor again, which works because Java monitors are
        // reentrant.
        synchronized (this) {

            // verify initialized
            if (!initialized) recalculate();

            // add new usage
            usedDirs += dirs;
            usedFiles += files;
            usedSpace += space;

            // check quota
            String message = null;
            // Usage equal to the limit passes. When several limits are exceeded, the later checks
            // overwrite the message, so space wins over files and files wins over dirs.
            if (maxDirs != 0 && usedDirs > maxDirs) message = "Directories quota exceeded";
            if (maxFiles != 0 && usedFiles > maxFiles) message = "Files quota exceeded";
            if (maxSpace != 0 && usedSpace > maxSpace) message = "Disk space quota exceeded";

            // if quota exceeded, restore previous usage counts and throw an exception
            if (message != null) {
                // restore previous usage counts
                usedDirs = scanDirs;
                // Rolls back to the last commit or walk, not just this call. For example, with a
                // baseline of 10 files, addUsage(0,5,0) gives 15. A following addUsage(0,100,0)
                // against a limit of 50 then resets to 10, and the earlier 5 is lost as well.
                usedFiles = scanFiles;
                usedSpace = scanSpace;
                // throw exception
                throw Messages.QUOTA_EXCEEDED.create(message);
            }
        }
    }

    public void commit() {

        synchronized (this) {

            // From here on, a failed addUsage rolls back to these values.
            scanDirs = usedDirs;
            scanFiles = usedFiles;
            scanSpace = usedSpace;
        }
    }

    // ----------------------------------------------------------------------------------------------------
    //          Object Methods
    // ----------------------------------------------------------------------------------------------------

    public LogNode toLogNode() {

        LogNode node = new LogNode("quota");
        // Only the limits are logged, not the usage.
        node.addAttribute("dirs", maxDirs);
        node.addAttribute("files", maxFiles);
        node.addAttribute("space", maxSpace);
        return node;
    }

    @Override
    public String toString() {

        // For example, limits 10, 0 and 500 give "Quota<10,0,500>".
        StringBuilder builder = new StringBuilder(64);

        builder.append("Quota<");
        builder.append(maxDirs).append(',');
        builder.append(maxFiles).append(',');
        builder.append(maxSpace).append('>');

        return builder.toString();
    }
}
