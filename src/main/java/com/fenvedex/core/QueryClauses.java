/*
 * Holds optional descriptive attributes of a query element and converts them to and from a byte
 * stream. The shared DEFAULT instance is written as a single false flag, and read returns that
 * same instance for it, so identity checks against DEFAULT still work after a round trip. equals
 * compares every field, while hashCode uses only name and qualifiedName.
 */
package com.fenvedex.core;

public final class QueryClauses implements Cloneable {
    public static final QueryClauses DEFAULT = new QueryClauses();
    public String name;
    public boolean indexed;
    public Boolean unique;
    public String table;
    public String schema;
    public boolean primary;
    public String qualifiedName;
    public String alias;
    public String comment;
    public String sourceName;
    public String description;
    public String encoding;
    public String version;

    int hashCache = -1;

    /**
     * Object.clone copies every field, including hashCache; the String and Boolean fields are
     * immutable, so the copy shares no mutable state.
     */
    @Override
    public Object clone() {
        try {
            return super.clone();
        }
        catch(CloneNotSupportedException nse) {
            throw new InternalException(); // can't happen for clones
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        final QueryClauses c = (QueryClauses) obj;
        return ObjectHelper.equal(this.name, c.name) &&
                this.unique == c.unique &&
                this.indexed == c.indexed &&
                this.primary == c.primary &&
                ObjectHelper.equal(this.qualifiedName, c.qualifiedName) &&
                ObjectHelper.equal(this.sourceName, c.sourceName) &&
                ObjectHelper.equal(this.alias, c.alias) &&
                ObjectHelper.equal(this.comment, c.comment) &&
                ObjectHelper.equal(this.description, c.description) &&
                ObjectHelper.equal(this.encoding, c.encoding) &&
                ObjectHelper.equal(this.table, c.table) &&
                ObjectHelper.equal(this.schema, c.schema) &&
                ObjectHelper.equal(this.version, c.version)
        ;
    }

    @Override
    public int hashCode() {
        // A value of -1 means no hash has been computed yet. The mask keeps the stored hash
        // non-negative, so it is computed only once. For example, with both names null, -1 masked
        // gives 2147483647.
        if (hashCache < 0) {
            if (name != null)
                hashCache = name.hashCode();
            if (qualifiedName != null)
                hashCache = 31 * hashCache + qualifiedName.hashCode();
            hashCache &= 0x7fffffff;
        }
        return hashCache;
    }

    public void write(ByteWriter out) {
        // The leading flag lets read return DEFAULT without reading any further fields.
        out.writeBoolean(this != DEFAULT);
        if (this != DEFAULT) {
            out.writeString(name);
            out.writeBoolean(indexed);
            out.writeString(table);
            out.writeString(schema);
            // Presence flag first, then the value, so a null unique reads back as null rather than
            // false.
            out.writeBoolean(unique != null);
            if (unique != null)
                out.writeBoolean(unique);
            out.writeBoolean(primary);
            out.writeString(qualifiedName);
            out.writeString(alias);
            out.writeString(comment);
            out.writeString(sourceName);
            out.writeString(description);
            out.writeString(encoding);
            out.writeString(version);
            out.writeInt(0); // reserved
        }
    }

    /**
     * Fields are read in exactly the order write emits them, so a change to one method must be
     * matched in the other.
     */
    static QueryClauses read(ByteReader in) {
        if (!in.readBoolean())
            return DEFAULT;
        QueryClauses c = new QueryClauses();
        c.name = in.readString();
        c.indexed = in.readBoolean();
        c.table = in.readString();
        c.schema = in.readString();
        if (in.readBoolean())
            c.unique = in.readBoolean();
        c.primary = in.readBoolean();
        c.qualifiedName = in.readString();
        c.alias = in.readString();
        c.comment = in.readString();
        c.sourceName = in.readString();
        c.description = in.readString();
        c.encoding = in.readString();
        c.version = in.readString();
        // Skips the 4-byte reserved int that write emits as zero.
        in.skip(4); // reserved
        return c;
    }
}
