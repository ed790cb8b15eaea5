/*
 * Keeps a most-recent-first list of connection URLs, bounded by the configured capacity and shared
 * through an XML file in the application data directory. Each public query first calls
 * addUrl(null, null), which locks the file, reloads it when its modification time has changed and
 * unlocks it, so the in-memory list follows changes made to the file. Adding a URL moves it to the
 * front, evicts the oldest entry when the list is full and rewrites the whole file. A capacity of
 * 0 disables the cache: nothing is loaded or saved, and the queries return empty results or null.
 */
package com.fenvedex.conn;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Defines a cache of recently used URLs.
 */
public final class RecentUrlCache {

    private final int capacity;
    private final boolean normalizeCase, normalizeQuery;
    /**
     * Newest first; index 0 is the most recent entry.
     */
    private final List<CacheUrl> urls;
    /**
     * Maps a URL key to its entry in urls, kept in step with the list on insert and eviction.
     */
    private final HashMap<String, CacheUrl> urlIndex;
    /**
     * Alternative URL for each main key; entries are only ever added or overwritten.
     */
    private final HashMap<String, String> altUrls;
    private final LockedFile urlFile;
    /**
     * Modification time seen at the previous load; loadFile skips reading while this value is
     * unchanged.
     */
    private long fileTimestamp;

    public RecentUrlCache(final CacheConfig config) {
        this.capacity = config.capacity;
        this.normalizeCase = config.normalizeCase;
        this.normalizeQuery = config.normalizeQuery;

        if (this.capacity == 0) {
            this.urls = null;
            this.urlIndex = null;
            this.altUrls = null;
            this.urlFile = null;
        }
        else {
            // Maps are created with twice the capacity plus one slots at load factor 0.5, so a
            // capacity of 10 asks for 21 slots.
            int hashCapacity = 2 * this.capacity + 1;
            this.urls = new ArrayList<CacheUrl>(this.capacity);
            this.urlIndex = new HashMap<String, CacheUrl>(hashCapacity, 0.5f);
            this.altUrls = new HashMap<String, String>(hashCapacity, 0.5f);
            this.urlFile = new LockedFile(AppDirs.dataDir, "urls2.xml");
            this.urlFile.parent().mkdirs();
            // Loads any existing file so the list is filled before the first query.
            addUrl(null, null);
        }
    }

    public synchronized CacheUrl addUrl(final CacheUrl url, final String altUrl) {
        if (this.urlFile != null)
            try {
                // The whole load-and-insert runs while the file lock is held. Any exception,
                // including a failed lock, is dropped, and url is still returned unchanged.
                this.urlFile.lock(4, true);
                try {
                    loadFile();
                    if (url != null)
                        insertUrl(url, altUrl);
                }
                finally {
                    this.urlFile.unlock();
                }
            }
            catch (final Exception x) {
            }
        return url;
    }

    // --- loadFile() ---------------------------------------------------- 

    private synchronized void loadFile() {
        try {
            final long modified = this.urlFile.lastModified();
            // An unchanged modification time means the in-memory list matches the file, so parsing
            // is skipped.
            if (this.fileTimestamp == modified)
                return;
            this.fileTimestamp = modified;

            // The whole file is read into memory and decoded with the platform default charset,
            // the same charset saveFile uses with getBytes.
            final byte[] bytes = new byte[(int) this.urlFile.length()];
            this.urlFile.read(bytes, 0L, bytes.length);
            final String urlsXml = new String(bytes);

            // ignore anything that follows the closing urls tag
            int pos = urlsXml.indexOf("</urls>");
            // Without a closing urls tag nothing is parsed and the current list stays. Otherwise
            // the text is cut just after the tag, whose 7 characters are added to pos.
            if (pos >= 0) {
                final String xml = urlsXml.substring(0, pos + 7);
                final XmlSource src = new XmlSource(xml, this.urlFile);
                final XmlReader xr = new XmlReader(src);
                final XmlElement[] urlElems = xr.root().child("urls")
                        .children("url");

                // The list is rebuilt in file order, which saveFile writes newest first, and each
                // entry is indexed by its stored main text.
                this.urls.clear();
                this.urlIndex.clear();
                for (final XmlElement el : urlElems) {
                    final String url = el.text("main");
                    final String altUrl = el.text("alt");
                    final CacheUrl cacheUrl = new CacheUrl(url);
                    this.urls.add(cacheUrl);
                    this.urlIndex.put(url, cacheUrl);
                    if (altUrl != null)
                        this.altUrls.put(url, altUrl);
                }
            }
        }
        catch (final Exception e) {
            // Read and parse errors are only printed. Because fileTimestamp was already updated,
            // the same file is not read again until its modification time changes.
            e.printStackTrace();
        }
    }

    private void insertUrl(final CacheUrl url, final String altUrl) {
        // Entries are identified by their normalized key, so two URLs that differ only in what
        // normalization removes share one slot.
        final String mainUrl = url.getKey(normalizeCase, normalizeQuery);
        final CacheUrl oldUrl = this.urlIndex.get(mainUrl);
        // A URL that is already present is removed first, so it moves to the front instead of
        // appearing twice.
        if (oldUrl != null)
            this.urls.remove(oldUrl);
        // When the list is full, the last and oldest entry is evicted: with capacity 3 and list A,
        // B, C, adding D gives D, A, B. Re-adding B instead gives B, A, C with no eviction.
        if (this.urls.size() >= this.capacity) {
            final int last = this.urls.size() - 1;
            final CacheUrl lastUrl = this.urls.get(last);
            this.urlIndex.remove(lastUrl.getKey(this.normalizeCase,
                    this.normalizeQuery));
            this.urls.remove(last);
        }
        this.urls.add(0, url);
        this.urlIndex.put(mainUrl, url);
        this.altUrls.put(mainUrl, altUrl);
        // Every insert rewrites the file while addUrl still holds the file lock.
        saveFile();
    }

    // --- saveFile() ---------------------------------------------------- 

    private void saveFile() {
        final StringBuilder sb = new StringBuilder(4096);
        final String ls = PacketWriter.LINE_SEPARATOR;
        sb.append("<urls>").append(ls);
        for (final CacheUrl cacheUrl : this.urls) {
            final String key = cacheUrl.getKey(this.normalizeCase,
                    this.normalizeQuery);
            final String altUrl = getAltUrl(cacheUrl);
            sb.append("  <url>");
            // Each entry is written under its normalized key, with its optional alternative URL,
            // both escaped for XML text.
            sb.append("<main>").append(escapeXml(key)).append("</main>");
            if (altUrl != null)
                sb.append("<alt>").append(escapeXml(altUrl)).append("</alt>");
            sb.append("</url>");
            sb.append(ls);
        }
        sb.append("</urls>").append(ls);

        final byte[] bytes = sb.toString().getBytes();
        final int leftover = bytes.length;

        try {
            // The file is emptied before writing so a shorter list leaves no old bytes behind. A
            // failed truncate is ignored and the write still happens.
            this.urlFile.truncate(0L, false);
        }
        catch (final Exception x) {
        }
        this.urlFile.write(bytes, 0L, leftover);
    }

    private static String escapeXml(final String s) {
        // The ampersand is replaced first so the entities added for angle brackets are not escaped
        // a second time.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    public String getAltUrl(final CacheUrl url) {
        if (this.altUrls == null)
            return null;
        return this.altUrls.get(url.getKey(this.normalizeCase, this.normalizeQuery));
    }

    public synchronized String[] getRecentUrls(final int count) {
        if (this.urls == null)
            return Strings.EMPTY;

        addUrl(null, null);

        // Returns at most count keys, newest first, in fully normalized form; a negative count
        // makes the array allocation fail.
        final int len = Math.min(count, this.urls.size());
        final String[] list = new String[len];
        for (int i = 0; i < len; i++)
            list[i] = this.urls.get(i).getKey(true, true);
        return list;
    }

    public synchronized String getPrimaryUrl() {
        if (this.urls == null)
            return null;

        addUrl(null, null);

        // Returns the first primary entry in recency order, normalized; getFirstOtherUrl instead
        // returns the raw URL of the first non-primary entry.
        for (final CacheUrl cacheUrl : this.urls)
            if (cacheUrl.isPrimary())
                return cacheUrl.getKey(true, true);
        return null;
    }

    public synchronized String getFirstOtherUrl() {
        if (this.urls == null)
            return null;

        addUrl(null, null);

        for (final CacheUrl cacheUrl : this.urls)
            if (!cacheUrl.isPrimary())
                return cacheUrl.getUrl();
        return null;
    }

    public synchronized String[] getDistinctNames() {
        if (this.urls == null)
            return Strings.EMPTY;

        addUrl(null, null);

        // Names are kept in first-seen order, so the newest entry's name comes first. Null and
        // empty names are skipped, and duplicates are removed with a linear contains check; the
        // value and label methods below work the same way.
        final List<String> names = new ArrayList<String>(8);
        for (final CacheUrl cacheUrl : this.urls) {
            final String name = cacheUrl.getName();
            if (name != null && name.length() > 0 && !names.contains(name))
                names.add(name);
        }
        return (String[]) names.toArray(new String[names.size()]);
    }

    public synchronized String[] getDistinctValues() {
        if (this.urls == null)
            return Strings.EMPTY;

        addUrl(null, null);

        final List<String> values = new ArrayList<String>(8);
        for (final CacheUrl cacheUrl : this.urls) {
            final String value = cacheUrl.getValue();
            if (value != null && value.length() > 0 && !values.contains(value))
                values.add(value);
        }
        return (String[]) values.toArray(new String[values.size()]);
    }

    public synchronized String[] getDistinctLabels() {
        if (this.urls == null)
            return Strings.EMPTY;

        addUrl(null, null);

        final List<String> labels = new ArrayList<String>(8);
        for (final CacheUrl cacheUrl : this.urls) {
            final String label = cacheUrl.getLabel();
            if (label != null && label.length() > 0 && !labels.contains(label))
                labels.add(label);
        }
        return (String[]) labels.toArray(new String[labels.size()]);
    }

    public synchronized String findByKey(final String findLabel) {
        if (this.urls != null && findLabel != null) {
            addUrl(null, null);
            // Labels are compared exactly, and the data of the newest matching entry is returned.
            for (final CacheUrl cacheUrl : this.urls)
                if (findLabel.equals(cacheUrl.getLabel()))
                    return cacheUrl.getData();
        }
        return null;
    }

}
