/*
 * Wraps a ClassLoader to read every copy of a named resource into memory as a ResourceEntry, and
 * to resolve class names. The URL protocol decides how a resource is read: file, jar, or a plain
 * stream for anything else; all three read the whole content through readAll. loadClass tries in
 * order: the array suffix, TypeHelper.lookupClass, the plain name, the package of ctx for names
 * without a dot, and then java.lang.
 */
package com.fenvedex.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class ReflectionClassLoader {

    // ----------------------------------------------------------------------------------------------------
    //          Fields
    // ----------------------------------------------------------------------------------------------------

    ClassLoader classLoader;

    // ----------------------------------------------------------------------------------------------------
    //          Constructor
    // ----------------------------------------------------------------------------------------------------

    public ReflectionClassLoader(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    // ----------------------------------------------------------------------------------------------------
    //          Methods
    // ----------------------------------------------------------------------------------------------------

    public ClassLoader getClassLoader() { return classLoader; }

    /**
     * The first Exception ends the enumeration; it is printed and the entries gathered so far are
     * returned. If nothing was found, the shared EMPTY array is returned.
     */
    public ResourceEntry[] findResources(String relativePath) {

        ObjectList result = new ObjectList(4);

        try {
            Enumeration<URL> ur = classLoader.getResources(relativePath);
            while (ur.hasMoreElements()) {

                URL url = ur.nextElement();
                String protocol = url.getProtocol();

                ResourceEntry e;
                if ("file".equals(protocol)) {
                    e = readFileEntry(new File(url.toURI()), relativePath);
                } else if ("jar".equals(protocol)) {
                    e = readJarEntry(url);
                } else {
                    e = readUrlEntry(url);
                }

                // Every entry gets the URL it came from, whichever reader built it.
                e.setUrl(url);
                result.add(e);
            }

        } catch (Exception ex) { // try block to catch all but Error
            ex.printStackTrace();
        }

        if (result.isEmpty()) {

            return ResourceEntry.EMPTY;

        } else {

            ResourceEntry[] resources = new ResourceEntry[result.size()];
            result.toArray(resources);

            return resources;
        }
    }

    public static ResourceEntry readFileEntry(File file, String relativePath) throws IOException {

        String basePath = file.getPath();
        // Separators are made the same only for the comparison; replace keeps the length, so the
        // subtraction still matches. For example, /app/classes/conf/a.xml with conf/a.xml gives
        // /app/classes/.
        if (basePath.replace('\\', '/').endsWith(relativePath.replace('\\', '/'))) { // strip the resource path to get the base path
            basePath = (basePath.substring(0, basePath.length() - relativePath.length()));
        }

        // The file length is only a size hint; the whole stream is read either way.
        byte[] bytes = readAll(new FileInputStream(file), (int)file.length());
        return new ResourceEntry(file.getPath(), new FilePath(basePath), lastModified(new FilePath(file.getPath())), bytes);
    }

    static ResourceEntry readJarEntry(URL ruri) throws IOException {

        JarURLConnection conn = (JarURLConnection)ruri.openConnection();
        ZipFile zip = conn.getJarFile();
        // The base path is the jar file itself, and the entry id is the jar name, then "#", then
        // the entry name.
        String basePath = zip.getName();

        ZipEntry ze = conn.getJarEntry();

        // ZipEntry.getSize returns -1 when the size is unknown, and readAll then starts at 4096
        // bytes.
        byte[] bytes = readAll(zip.getInputStream(ze), (int)ze.getSize());
        return new ResourceEntry(basePath + "#" + ze.getName(), new FilePath(basePath), ze.getTime(), bytes);
    }

    public static ResourceEntry readUrlEntry(URL url) throws IOException {

        byte[] bytes = readAll(url.openStream(), -1);
        // There is no base path here, and the current time stands in as the modification time.
        return new ResourceEntry(url.toString(), null, SystemInfo.currentMillis(), bytes);
    }

    /**
     * size only sets the starting capacity; the stream is read until it ends. The stream is closed
     * in the finally block even when reading fails.
     */
    public static byte[] readAll(InputStream in, int size) throws IOException {

        try {

            ExtByteWriter bw = new ExtByteWriter(size >= 0 ? size : 4096);

            byte[] tmp = new byte[4096];
            int len;
            while ((len = in.read(tmp)) != -1) {
                bw.write(tmp, 0, len);
            }

            return bw.toByteArray();

        } finally {
            in.close();
        }
    }

    static long lastModified(FilePath path) { return path.lastModified(); }

    public Class loadClass(String name, Class ctx) {

        // Removes one "[]" per level of recursion, so "Foo[][]" resolves Foo, then Foo[], then
        // Foo[][].
        if (name.endsWith("[]")) { // array of type

            // The zero-length array is built only to get hold of its Class.
            return Array.newInstance(loadClass(StringUtil.truncate(name, name.length() - 2), ctx), 0).getClass();
        }

        Class cls = TypeHelper.lookupClass(name);
        if (cls != null) return cls;

        try {

            return classLoader.loadClass(name);

        } catch (Throwable t1) {

            if (name.indexOf('.') < 0 && ctx != null) {
                // Only ClassNotFoundException is caught here; any other throwable from this
                // attempt leaves the method.
                try {
                    String pckg = StringUtil.parentName(ctx.getName());
                    return classLoader.loadClass(pckg + "." + name);
                } catch (ClassNotFoundException t3) {
                    // ignore
                }
            }

            try {

                return classLoader.loadClass("java.lang." + name);

            } catch (Throwable t2) {

                // The exception carries t1, the failure of the plain name, not the later attempts.
                throw new ClassLoadException(name, t1);
            }
        }
    }
}
