/*
 * Finds references to objects that have no record, and drops such references from encoded data.
 * collectReferences runs once per object: it adds a row marking that object as present, then one
 * row for each reference tag it meets in the object's bytes, including tags nested inside frames.
 * hasBrokenReferences reads the table back, and reportBroken prints each referenced value that has
 * no presence row, together with its referrers. rewriteBytes takes a set of missing references and
 * rebuilds an element list, replacing each of them with one zero byte.
 */
package com.fenvedex.core;

final class RefReporter {

    final Doctor refs;
    final MetamodelStore meta;
    /**
     * Rows are [referenced, referrer]; NullValue as the referrer marks the referenced object as
     * present.
     */
    RefTable table = new RefTable(Doctor.context, true, "DoctorRefHandler_");

    RefReporter(final Doctor refs) {
        this.refs = refs;
        this.meta = refs.storage;
    }

    public void collectReferences(final int typeId, final Value id, final ByteReader ref) {
        final RefValue rv = new RefValue(typeId, id);
        table.add(new ValueArray(new Value[] { rv, NullValue.INSTANCE }));
        while (ref.remaining() > 0) {
            final int type = ref.readUByte();
            if (RefValue.isRefType(type)) {
                final RefValue rv2 = (RefValue) ValueUtil.readValueWithTag(type, ref);
                table.add(new ValueArray(new Value[] { rv2, rv }));
            } else if (type >= 128) {
                final int size = ref.readLength(type);
                int end = ref.getPosition() + size;
                // Tags up to 192 hold no nested values, so their whole length is skipped, as is a
                // frame with id 0; a frame with a nonzero id is scanned inside after its count,
                // unless the count is negative.
                if (type <= 192) {
                    ref.setPosition(end);
                    continue;
                }
                if (ref.readVarInt() == 0) {
                    ref.setPosition(end);
                    continue;
                }
                final int count = ref.readVarInt();
                if (count < 0) ref.setPosition(end);
            } else {
                ValueUtil.skipTagged(type, ref);
            }
        }
    }

    boolean hasBrokenReferences() {
        final ValueList broken = table.toValueList();
        try {
            return reportBroken(broken);
        } finally {
            broken.close();
        }
    }

    /**
     * Expects the rows of one referenced value to be adjacent, with its presence row ahead of its
     * referrer rows. Example: the rows [A,null], [A,X], [B,Y], [B,Z] skip A, print B as [1]
     * referenced by Y and Z, and return true.
     */
    boolean reportBroken(final ValueList list) {
        final long total = list.size();
        Value missing = NullValue.INSTANCE;
        Value current = NullValue.INSTANCE;
        long listed = 0;
        long index = 0;
        while (index < total) {
            final Value[] values = list.get(index);
            final Value target = values[1];
            if (target.isNull()) {
                missing = values[0];
            } else if (!values[0].equals(missing)) {
                if (listed == 0) {
                    refs.newLine();
                    refs.println("Broken References:");
                }
                if (!values[0].equals(current)) {
                    refs.println("[" + (++listed) + "] " + meta.describe((RefValue) values[0]));
                    refs.println("Referenced by:");
                    current = values[0];
                }
                refs.println("  - " + meta.describe((RefValue) values[1]));
                RefTable t = refs.resultStore;
                // Each broken pair also goes to the result store, if one is set, referrer first.
                if (t != null) t.add(new ValueArray(new Value[] { values[1], values[0] }));
            }
            index++;
        }
        return listed > 0;
    }

    public byte[] rewriteBytes(final byte[] data, final ObjectHashSet missing) {
        final ByteReader in = new ByteReader(data);
        in.setLimit(data.length);
        final ExtByteWriter out = new ExtByteWriter(data.length);
        in.setPosition(0);
        // The count is copied unchanged, since a missing reference is replaced rather than
        // removed.
        in.readVarInt(); // Count
        copyRange(in, 0, out);
        while (in.remaining() > 0) {
            rewriteElement(in, out, missing);
        }
        return out.toByteArray();
    }

    void rewriteElement(ByteReader in, ExtByteWriter out, ObjectHashSet missing) {
        final int position = in.getPosition();
        final int type = in.readUByte();
        if (RefValue.isRefType(type)) {
            if (missing.contains((RefValue) ValueUtil.readValueWithTag(type, in))) {
                out.writeByte(0); // Zero tag in place of a missing reference
            } else {
                copyRange(in, position, out);
            }
        } else if (type >= 128) {
            final int end = in.readLength(type) + in.getPosition();
            if (type <= 192) {
                in.setPosition(end);
                copyRange(in, position, out);
            } else {
                int id = in.readVarInt();
                if (id == 0) {
                    in.setPosition(end);
                    copyRange(in, position, out);
                } else {
                    final int count = in.readVarInt();
                    // A zero placeholder is written at prolog; after the children are rewritten,
                    // writeLengthHeader(prolog) sets the frame length from the output, which can
                    // be shorter than the input.
                    final int prolog = out.getLength();
                    out.writeByte(0);
                    out.writeVarInt(id);
                    out.writeVarInt(count);
                    while (in.getPosition() < end) {
                        rewriteElement(in, out, missing);
                    }
                    out.writeLengthHeader(prolog);
                }
            }
        } else {
            ValueUtil.skipTagged(type, in);
            copyRange(in, position, out);
        }
    }

    /**
     * Copies from start to the reader's current position, so callers read or skip an element first
     * and then copy it whole.
     */
    void copyRange(ByteReader in, int start, ExtByteWriter out) {
        out.write(in.getBuffer(), start, in.getPosition() - start);
    }

}
