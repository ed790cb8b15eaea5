/*
 * Describes a named query: its name, its language, its query text and optional string hints. It
 * can be written to and read back from bytes, sorted by name, and shown as explain or log output.
 * The hint map is created only when the first hint is added, so getHints returns null until then.
 * typeDefinition is set separately. write leaves it out, readFrom leaves it null, and equals
 * ignores it. write and readFrom must change together, because readFrom skips the leading byte and
 * the int after the text without checking them.
 */
package com.fenvedex.core;

public final class NamedQuery extends SchemaDef implements Comparable {

    // ----------------------------------------------------------------------------------------------------
    //          Field
    // ----------------------------------------------------------------------------------------------------

    public static final NamedQuery[] EMPTY = new NamedQuery[0];

    final String name;
    final String language;
    final String text;

    /**
     * Null until addHint first runs. getHint casts each value to String, so only string values
     * should be stored.
     */
    ObjectHashMap hints;
    /**
     * Not written by write, not set by readFrom, and also marked transient. A query that was read
     * back has none until setTypeDefinition is called.
     */
    transient TypeDefinition typeDefinition;

    // ----------------------------------------------------------------------------------------------------
    //          Object Methods
    // ----------------------------------------------------------------------------------------------------

    public NamedQuery(String name, String language, String text) {

        this.name = name;
        this.language = language;
        this.text = text;

    }

    /**
     * Returns this so that several hints can be added in one chained expression.
     */
    public NamedQuery addHint(String key, String value) {

        if (hints == null) {
            hints = new ObjectHashMap(5, 1.0f);
        }
        hints.put(key, value);

        return this;
    }


    // ----------------------------------------------------------------------------------------------------
    //          Methods
    // ----------------------------------------------------------------------------------------------------

    @Override
    public String getName() { return name; }

    public String getLanguage() { return language; }

    public String getText() { return text; }

    public ObjectHashMap getHints() { return hints; }

    public String getHint(String key) {

        if (hints == null) return null;

        return (String)hints.get(key);
    }

    public void setTypeDefinition(TypeDefinition typeDefinition) {

        this.typeDefinition = typeDefinition;
    }

    public TypeDefinition getTypeDefinition() { return typeDefinition; }

    // ----------------------------------------------------------------------------------------------------
    //          Serialization
    // ----------------------------------------------------------------------------------------------------

    @Override
    public void write(ByteWriter bw, boolean forClient) {

        // The output does not depend on forClient. The leading byte and the int after the text are
        // always 0.
        bw.writeByte(0);
        bw.writeString(name);
        bw.writeString(language);
        bw.writeString(text);
        bw.writeInt(0);

        if (hints != null) {
            hints.write(bw);
        } else {
            // With no hints, an int 0 takes the place of the map, so the reader still finds a map
            // to read through ObjectHashMap.read.
            bw.writeInt(0);
        }
    }

    /**
     * Reads the fields in the same order write produced them: it skips the marker byte, reads the
     * three strings, skips the 4-byte int, then reads the hint map.
     */
    static NamedQuery readFrom(ByteReader br) {

        br.skip(1);

        String name = br.readString();
        String language = br.readString();
        String text = br.readString();
        br.skip(4);
        ObjectHashMap hints = ObjectHashMap.read(br);

        NamedQuery query = new NamedQuery(name, language, text);

        query.hints = hints;

        return query;
    }

    /**
     * Expects an int count followed by that many queries in the write format. write itself never
     * emits this count, so whoever writes the array must put it first.
     */
    public static NamedQuery[] readArray(ByteReader br) {

        int len = br.readInt();
        // A count of 0 returns the shared EMPTY array rather than a new one.
        if (len == 0) return NamedQuery.EMPTY;

        NamedQuery[] queries = new NamedQuery[len];
        for (int i = 0; i < len; i++) {
            queries[i] = readFrom(br);
        }

        return queries;
    }

    // ----------------------------------------------------------------------------------------------------
    //          Comparison and equality
    // ----------------------------------------------------------------------------------------------------

    @Override
    public int compareTo(Object o) {

        // Orders by name alone: language, text and hints play no part. An argument that is not a
        // NamedQuery fails the cast with ClassCastException.
        return name.compareTo(((NamedQuery) o).name);
    }

    @Override
    public boolean equals(Object o) {

        NamedQuery x = (NamedQuery) o;

        // All four fields must match, hints included; typeDefinition is not compared.
        return ObjectHelper.equal(name, x.name) &&
               ObjectHelper.equal(language, x.language) &&
               ObjectHelper.equal(text, x.text) &&
               ObjectHelper.equal(hints, x.hints);
    }

    // ----------------------------------------------------------------------------------------------------
    //          Explain Interface
    // ----------------------------------------------------------------------------------------------------

    @Override
    public DescNode describe() {

        // The name appears both as the title of the node and as its own "Name" entry. Hints are
        // added as a child map node only when there are any.
        DescNode node = new DescNode("Query", name);

        node.add("Name", name);
        node.add("Language", language);
        node.add("Query", text);

        if (hints != null) {
            node.add(ExplainNodeFactory.mapNode("Hints", hints));
        }

        return node;
    }

    // ----------------------------------------------------------------------------------------------------
    //          Default logging support
    // ----------------------------------------------------------------------------------------------------

    @Override
    public LogNode toLogNode() {

        LogNode node = new LogNode("namedQuery");

        node.addAttribute("name", name);
        node.addAttribute("language", language);
        node.addAttribute("query", text);

        // Hints are logged under the attribute name "properties".
        if (hints != null) node.addAttribute("properties", hints);

        return node;
    }
}
