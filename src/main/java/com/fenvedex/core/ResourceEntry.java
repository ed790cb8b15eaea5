package com.fenvedex.core;

import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * One copy of a class path resource, read in full: its name (file path, "jar#entry" or URL), the
 * class path root it was found under (folder or jar file; null for other URLs), its time stamp and
 * content.
 */
public final class ResourceEntry {

    // ----------------------------------------------------------------------------------------------------
    //          Fields
    // ----------------------------------------------------------------------------------------------------

    public static final ResourceEntry[] EMPTY = new ResourceEntry[0];

    /**
     * The name also names the XmlDocument that toDescriptor makes.
     */
    final String name;

    final FilePath source;

    final long lastModified;

    final byte[] content;

    /**
     * Not set by the constructor; it stays null until setUrl.
     */
    URL url;

    // ----------------------------------------------------------------------------------------------------
    //          Constructor
    // ----------------------------------------------------------------------------------------------------

    public ResourceEntry(String name, FilePath source, long lastModified, byte[] content) {
        this.name = name;
        this.source = source;
        this.lastModified = lastModified;
        // The array is kept as given, not copied, so a later change to it changes what
        // toDescriptor reads.
        this.content = content;
    }

    // ----------------------------------------------------------------------------------------------------
    //          Methods
    // ----------------------------------------------------------------------------------------------------

    public void setUrl(URL url) { this.url = url; }

    public String getName() { return name; }

    /**
     * The folder or jar file of the class path that holds the resource.
     */
    public FilePath getSource() { return source; }

    /**
     * The content as an XML document (UTF-8), named by the resource name.
     */
    public XmlDocument toDescriptor() {
        // The bytes are always decoded as UTF-8, whatever encoding the XML declares. Malformed
        // bytes become replacement characters.
        return new XmlDocument(new String(content, StandardCharsets.UTF_8), name, lastModified);
    }
}
