/*
 * Describes a scalar type by a Java class and a numeric type code, and the code alone decides
 * orderability, indexability, the flags added and equality. writeTo emits three bytes, and read
 * skips one byte before taking the code, so its caller must already have consumed the first byte.
 */
package com.fenvedex.core;

/**
 * Scalar type ref
 */
public final class ScalarTypeRef extends TypeRef {

    final int typeCode2;

    public ScalarTypeRef(final Class cls, final int typeCode) {
        super(cls);
        typeCode2 = typeCode;
    }

    @Override
    public String getTypeName() {
        return getTypeClass().getName();
    }

    public int getTypeCode() {
        return typeCode2;
    }

    @Override
    public boolean isFixedLength() { return true; }

    @Override
    public boolean isOrderable() {
        switch (typeCode2) {
            case -89:
            case -66:
            case -2:
                return false;
        }
        return true;
    }

    @Override
    public boolean isIndexable() {
        switch (typeCode2) {
            case -94:
            case -89:
            case -66:
            case -2:
                return false;
        }
        return true;
    }

    @Override
    public int applyFlags(int flags) {
        if (typeCode2 == -96)
            flags |= 0x1000;
        else if (typeCode2 == -97)
            flags |= 0x2000;
        return flags;
    }

    @Override
    public void writeTo(final ByteWriter bw) {
        bw.writeByte(5);
        bw.writeByte(0);
        bw.writeByte(typeCode2);
    }

    public static ScalarTypeRef read(final ByteReader br) {
        br.skip(1); // skip the zero byte written by writeTo
        final byte tc = br.readByte();
        // The class is rebuilt from the code, so a read type depends only on that one stored byte.
        return new ScalarTypeRef(ValueUtil.classOf(tc), tc);
    }

    @Override
    public boolean equals(final Object o) {
        // Two instances with the same code are equal even when built with different classes.
        return (o instanceof ScalarTypeRef && typeCode2 == ((ScalarTypeRef)o).getTypeCode());
    }
}
