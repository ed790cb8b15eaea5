/*
 * Represents a reference as an entity type id paired with a key Value. It orders by key and then
 * by type, hashes from both, simplifies to its type id, and writes itself with one of the
 * reference tags 90 to 100 that isRefType accepts, picking the narrowest form the key allows.
 */
package com.fenvedex.core;

public final class RefValue extends Value {

    public static RefValue[] EMPTY = new RefValue[0];

    final int type;
    final Value value;

    public RefValue(final int type, final Value value) {
        this.type = type;
        this.value = value;
    }

    @Override
    public int getTypeCode() {
        return -41;
    }

    public int getType() {
        return type;
    }

    @Override
    public Value simplify() {
        return IntValue.of(type);
    }

    public Value getKey() {
        return value;
    }

    @Override
    public int byteSize() {
        // Fixed overhead plus the size of the key.
        return 13 + 4 + 1 + 1 + 1 + value.byteSize();
    }

    /**
     * Two references compare by key first, so 3:10 sorts before 2:11, and by type only when the
     * keys are equal. Against any other Value, a type code above -41 puts this reference after it;
     * otherwise the other value decides, with the sign flipped.
     */
    @Override
    public int compareTo(final Object x) {
        if (x instanceof RefValue) {
            int ret = compareValues((RefValue) x);
            if (ret != 0) return ret;
            return type - ((RefValue) x).type;
        } else {
            final Value val = (Value) x;
            if (val.getTypeCode() > -41) return 1;
            return -val.compareTo(this);
        }
    }

    /**
     * In simplified mode a serialized null gives Integer.MIN_VALUE; a non-reference is compared
     * with the key alone; results are clamped to -1, 0 or 1.
     */
    @Override
    public int compareSerialized(final ByteReader value, final boolean simplified) {
        final Value val = ValueUtil.readValue(value);
        if (simplified && val.isNull()) return Integer.MIN_VALUE;
        final int ret = val instanceof RefValue ?
                compareTo(val) : this.value.compareTo(val);
        return ret > 0 ? 1 : (ret < 0 ? -1 : 0);
    }

    int compareValues(final RefValue x) {
        return value.compareTo(x.value);
    }

    @Override
    public boolean isComposite() {
        return true;
    }

    /**
     * Narrows only a composite key, and only against another reference, keeping the type.
     */
    @Override
    public Value remainder(final Value origin) {
        Value val = value;
        if (origin instanceof RefValue && val.isComposite()) {
            return new RefValue(type, val.remainder(((RefValue) origin).value));
        } else {
            return this;
        }
    }

    public static boolean isRefType(final int type) {
        return type >= 90 && type <= 100;
    }

    @Override
    public void writeTo(final ByteWriter out) {
        writeRef(type, value, out);
    }

    /**
     * Tag 100 writes the type as a varint and then the key's own body; it is used when the type
     * needs more than 16 bits or the key is neither a LongValue nor an IntegerValue. Otherwise the
     * key picks the width: the long 70000 passes the 24-bit mask and takes the 94 form with three
     * bytes, while -1 fails the mask and takes the 96 form with four bytes.
     */
    public static void writeRef(final int type, final Value val, final ByteWriter out) {
        Class cls = val.getClass();
        if (cls == LongValue.class) {
            final long value = val.longValue();
            if ((type & 0xFFFF0000) != 0) {
                out.writeByte(100);
                out.writeVarInt(type);
                LongValue.writeBody(value, out);
            } else if ((value & ~0xFFFFFFL) == 0) {
                writeTagged(type, 94, out);
                out.writeUInt24((int) value);
            } else if ((int) value == value) {
                writeTagged(type, 96, out);
                out.writeInt((int) value);
            } else {
                writeTagged(type, 98, out);
                out.writeLong(value);
            }
        } else if (cls == IntegerValue.class) {
            final int value = val.intValue();
            if ((type & 0xFFFF0000) != 0) {
                out.writeByte(100);
                out.writeVarInt(type);
                IntegerValue.writeBody(value, out);
            } else if ((value & 0xFF000000) == 0) {
                writeTagged(type, 90, out);
                out.writeUInt24(value);
            } else {
                writeTagged(type, 92, out);
                out.writeInt(value);
            }
        } else {
            out.writeByte(100);
            out.writeVarInt(type);
            val.writeTo(out);
        }
    }

    @Override
    public int hashCode() {
        return type + 31 * value.hashCode();
    }

    @Override
    public DescNode toDebugNode() {
        DescNode node = super.toDebugNode();
        node.add(ExplainNodeFactory.typeNode("Type", type));
        node.add(getKey().toDebugNode().withName("Key"));
        node.add(ExplainNodeFactory.entityNode(type, getKey()));
        return node;
    }

    /**
     * Gives the type and the key joined by a colon, e.g. 12:345.
     */
    @Override
    public String toString() {
        return type + ":" + getKey();
    }

}
