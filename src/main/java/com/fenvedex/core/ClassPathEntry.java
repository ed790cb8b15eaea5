package com.fenvedex.core;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * A scanner of a class path entry (folder, zip/jar archive or class loader)
 * that collects the persistable classes found in it.
 */
abstract class ClassPathEntry {

    final EnhancerClassLoader settings;        // enhancer settings

    boolean enhanceAll;    // an entry that is always scanned entirely

    final ObjectHashMap classes;    // the persistable classes found in this entry

    ClassPathEntry(EnhancerClassLoader settings, boolean enhanceAll) {
        // Keyed by the class name that register() stores, so a later class with the same name
        // replaces the earlier one.
        this.classes = new ObjectHashMap(21, 0.5F);
        this.settings = settings;
        this.enhanceAll = enhanceAll;
    }

    public final void enableAll() {
        this.enhanceAll = true;
    }

    /**
     * Searching for persistable classes.
     */
    abstract void process() throws IOException;

    /**
     * Writing the persistable classes.
     * @param output an output folder, or null to overwrite the original files
     * @return the number of persistable classes which have been written.
     */
    int writeClasses(String output) throws Exception {
        // Takes a snapshot of the registered classes so the write loop walks a fixed array.
        PersistableClass[] pcs = new PersistableClass[classes.getSize()];
        classes.copyValues(pcs);
        int count = 0;
        // In place, only enhanced classes are rewritten. A class that reaches here without a
        // source file, such as one read from an archive or a jar URL, throws.
        if (output == null) { // overwrite existing classes
            for (PersistableClass pc : pcs) {
                if (pc.isEnhanced()) {
                    FilePath outputFile = pc.getOutputFile();
                    if (outputFile == null) {
                        throw Messages.MISSING_OUTPUT_FILE.create(pc.getTypeName());
                    } else {
                        outputFile.replaceContent(pc.getBytecode());
                        count++;
                    }
                }
            }
        } else { // write to an external folder
            // For an external folder, every registered class is written, enhanced or not. Classes
            // that were never enhanced still hold their original bytes.
            new FilePath(output).mkdirs();
            for (PersistableClass pc : pcs) {
                FilePath outputFile = new FilePath(output, pc.getClassName() + ".class");
                // Class names contain package folders, so each class may need its own sub-folder.
                outputFile.getParent().mkdirs();
                outputFile.replaceContent(pc.getBytecode());
                count++;
            }
        }
        return count;
    }

    /**
     * The number of classes of this entry that are written into the output (0 without one).
     */
    int countMatching(String output) {
        return (output == null) ? 0 : classes.getSize();
    }

    /**
     * Scanning all the classes in a folder (searches sub-folders if needed).
     */
    final boolean processFolder(FileEntry folder) {
        boolean recursive = this.settings.isRecursive();
        // The .class check runs before the directory check. Without recursion, only the folder's
        // direct class files are scanned.
        for (FileEntry child : folder.listFiles()) {
            if (child.getPath().endsWith(".class")) {
                processFile((FilePath)child);
            } else if (recursive && child.isDirectory()) {
                processFolder(child);
            }
        }
        return true;
    }

    /**
     * Scanning a .class file.
     */
    final void processFile(FilePath path) {
        register(this.settings.createClassFile(path.readAll()), path);
    }

    /**
     * Scanning a .class file in a zip/jar archive (reading the class entry
     * byte-code into a byte array).
     */
    final void processZipEntry(ZipFile archive, ZipEntry entry) throws IOException {
        if (entry.getName().endsWith(".class")) {
            byte[] bytecode = ReflectionClassLoader.readAll(archive.getInputStream(entry), (int)entry.getSize());
            // No source file is given, so classes found in an archive never get an output file of
            // their own.
            register(this.settings.createClassFile(bytecode), null);
        }
    }

    /**
     * Registers a persistable class.
     */
    final void register(PersistableClass pc, FilePath src) {
        // Only classes that the settings accept are kept, and only those get an output file.
        if (this.settings.registerClass(pc)) {
            classes.put(pc.getClassName(), pc);
            if (src != null) { // set the output file
                pc.setOutputFile(src);
            }
        }
    }

    /**
     * A class path entry for a .jar / .zip archive.
     */
    static class JarClassPathEntry extends ClassPathEntry {

        final FilePath archive; // the .jar / .zip archive

        JarClassPathEntry(EnhancerClassLoader settings, FilePath archive, boolean enhanceAll) {
            super(settings, enhanceAll);
            this.archive = archive;
        }

        /** Reads the archive entries that match the enhancer settings. */
        @Override
        void process() {
            ZipFile zip = null;
            try {
                zip = new ZipFile(this.archive.getPath());
                // With no prefixes and no enhance-all, each exact name is fetched directly instead
                // of walking every entry. The names must match archive entry paths without
                // ".class".
                if (!this.enhanceAll && this.settings.getPackagePrefixes().length <= 0) {
                    // scans for exact class names
                    for (String className : this.settings.getExactClassNames()) {
                        ZipEntry entry = zip.getEntry(className + ".class");
                        if (entry != null) {
                            processZipEntry(zip, entry);
                        }
                    }
                } else {
                    // scans all archive entries
                    Enumeration en = zip.entries();
                    while (en.hasMoreElements()) {
                        ZipEntry entry = (ZipEntry)en.nextElement();
                        String name = entry.getName();
                        if (!name.endsWith(".class")) {
                            continue; // non-class file
                        }
                        // Six is the length of ".class", so "a/B.class" becomes "a/B".
                        String className = name.substring(0, name.length() - 6);
                        if (this.enhanceAll || this.settings.isIncluded(className)) {
                            processZipEntry(zip, entry);
                        }
                    }
                }
            } catch (IOException ioe) {
                throw Messages.READ_FAILED.create(ioe, this.archive.getPath());
            } finally {
                // Close failures are ignored so they cannot replace the result or the READ_FAILED
                // exception.
                if (zip != null) {
                    try {
                        zip.close();
                    } catch (IOException ioe) {
                        // ignore
                    }
                }
            }
        }

        /**
         * All the archive entries are copied to a new archive, using the
         * current byte-code of the registered classes. Without an output the
         * new archive replaces the original one.
         */
        @Override
        int writeClasses(String output) throws IOException {
            FilePath newArchive;
            if (output == null) { // replacing the existing archive
                // An in-place pass with no registered classes leaves the archive untouched and
                // reports 0.
                if (this.classes.isEmpty()) {
                    return 0; // skip an unmodified archive
                } else {
                    // The new archive is built in a temporary file and moved over the original in
                    // the finally block.
                    newArchive = this.settings.getConfiguration().getTempFiles().createTempFile( "enhancer_", ".out");
                }
            } else if (EnhancerClassLoader.isArchiveName(output)) {
                newArchive = new FilePath(output); // write into a new archive
            } else { // write into a new archive inside an external folder
                // The copy keeps the original archive's file name inside the output folder.
                newArchive = new FilePath(output, this.archive.getName());
                newArchive.getParent().mkdirs();
            }
            ZipFile zipIn = null;
            ZipOutputStream zipOut = null;
            int count;
            try {
                zipIn = new ZipFile(this.archive.getPath());
                zipOut = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(newArchive.getPath())));
                // Returns the number of entries copied, including non-class entries, not only
                // persistable classes.
                count = copyEntries(zipIn, zipOut);
            } finally {
                if (zipIn != null) {
                    zipIn.close();
                }
                if (zipOut != null) {
                    zipOut.close();
                }
            }
            // The streams are closed first, so the temporary file is complete and the original
            // is not held open while it is replaced; a failed copy leaves the original as it is.
            if (output == null) { // replacing the existing archive
                // A backup is taken before the original is overwritten by moveTo(..., true).
                this.archive.backup(this.settings.getConfiguration(), new FilePath(this.archive.getPath() + ".bak"));
                newArchive.moveTo(this.archive, true); // replace the original file
            }
            return count;
        }

        /** Copies all the archive entries to a new .zip / .jar archive. */
        int copyEntries(ZipFile zipIn, ZipOutputStream zipOut) throws IOException {
            ObjectHashMap modifiedClasses = this.classes;
            Enumeration en = zipIn.entries();
            int count = 0;
            // All enhanced entries of one pass share a single timestamp.
            long newDate = SystemInfo.currentMillis();
            while (en.hasMoreElements()) {
                ZipEntry src = (ZipEntry)en.nextElement();
                String className = src.getName();
                PersistableClass pc = null;
                if (className.endsWith(".class")) {
                    className = StringUtil.truncate(className, className.length() - 6);
                    // The lookup requires registered class names to equal entry paths without
                    // ".class".
                    pc = (PersistableClass)modifiedClasses.get(className);
                }
                long date = src.getTime();
                byte[] bytecode;
                if (pc != null) {
                    bytecode = pc.getBytecode();
                    // Registered classes that were not enhanced keep their original entry time.
                    if (pc.isEnhanced()) {
                        date = newDate;
                    }
                } else {
                    // Entries that are not registered, including non-class files, are copied byte
                    // for byte.
                    bytecode = ReflectionClassLoader.readAll(zipIn.getInputStream(src), (int)src.getSize());
                }
                ZipEntry dest = new ZipEntry(src.getName());
                dest.setExtra(src.getExtra());
                dest.setComment(src.getComment());
                dest.setTime(date);
                // The declared size must equal the number of bytes written by write(), or closing
                // the entry fails.
                dest.setSize(bytecode.length);
                zipOut.putNextEntry(dest);
                zipOut.write(bytecode);
                zipOut.closeEntry();
                count++;
            } // end of while loop
            return count;
        }

    }

    /**
     * A class path entry that locates classes through a class loader.
     */
    static class LoaderClassPathEntry extends ClassPathEntry {

        final ClassLoader loader;

        LoaderClassPathEntry(EnhancerClassLoader settings, ClassLoader loader) {
            super(settings, false);
            this.loader = loader;
        }

        @Override
        void process() throws IOException {
            for (String prefix : this.settings.getPackagePrefixes()) {
                // Each prefix is used as a resource path, so it is expected in '/' form.
                Enumeration en = this.loader.getResources(prefix);
                while (en.hasMoreElements()) {
                    URL url = (URL)en.nextElement();
                    // Only folders reached through file URLs are scanned for prefixes. Prefix
                    // resources inside jars are skipped.
                    if ((url == null) || !"file".equals(url.getProtocol())) {
                        continue; // not a file URL
                    }
                    // Decodes escapes such as %20 before the URL is treated as a file path.
                    FilePath path = new FilePath(URLDecoder.decode(url.getFile(), "UTF8"));
                    if (path.isDirectory()) {
                        processFolder(path);
                    }
                }
            }
            for (String className : this.settings.getExactClassNames()) {
                // getResource returns the first match in the loader's search order.
                URL url = this.loader.getResource(className + ".class");
                if (url != null) {
                    processUrl(url);
                }
            }
        }

        void processUrl(URL url) throws IOException {
            String protocol = url.getProtocol();
            // Classes from file URLs get an output file through processFile. Classes inside jars
            // go through processZipEntry and get none.
            if ("file".equals(protocol)) {
                FilePath path = new FilePath(URLDecoder.decode(url.getFile(), "UTF8"));
                if (!path.isDirectory()) {
                    processFile(path);
                }
            } else if ("jar".equals(protocol)) {
                JarURLConnection conn = (JarURLConnection)url.openConnection();
                processZipEntry(conn.getJarFile(), conn.getJarEntry());
            }
        }

    } // LoaderClassPathEntry

    /**
     * A class path entry for a folder of .class files.
     */
    static class DirClassPathEntry extends ClassPathEntry {

        final FilePath dir;      // the root folder

        DirClassPathEntry(EnhancerClassLoader settings, FilePath dir, boolean enhanceAll) {
            super(settings, enhanceAll);
            this.dir = dir;
        }

        @Override
        void process() {
            // Enhance-all scans from the root. Descent into sub-folders still depends on
            // isRecursive().
            if (this.enhanceAll) {
                processFolder(this.dir);
            } else {
                for (String prefix : this.settings.getPackagePrefixes()) {
                    // Prefixes are resolved as relative paths under the root. Missing ones are
                    // skipped.
                    FileEntry child = this.dir.child(prefix);
                    if (child.exists() && child.isDirectory()) {
                        processFolder(child);
                    }
                }
                for (String className : this.settings.getExactClassNames()) {
                    FilePath child = (FilePath)this.dir.child(className + ".class");
                    if (child.exists()) {
                        processFile(child);
                    }
                }
            }
        }

    }

}
