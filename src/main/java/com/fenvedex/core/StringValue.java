/*
 * Holds a string as its UTF-encoded bytes and does the work directly on those bytes: ordering,
 * prefix tests, hashing and comparison against serialized data in a ByteReader buffer, with
 * decoding only where a String is needed. The serialized form is a length header followed by the
 * bytes. compareSerialized and matchSerialized use the header's lead byte to tell strings apart
 * from other tagged values. When the collator field is set at class load, both comparison methods
 * decode the bytes and use the collator instead of byte order.
 */
package com.fenvedex.core;

import java.text.Collator;

/**
 * Value for a String, stored as UTF encoded bytes.
 */
public class StringValue extends Value {

    /**
     * of() returns this shared instance for every empty string.
     */
    public final static StringValue EMPTY = new StringValue("");

    final byte[] bytes;

    /**
     * -1 means the hash hasn't been computed yet; a computed hash is always made non-negative.
     */
    int cachedHash = -1;

    static Collator collator;

    static { // experimental
        if (System.getProperty("objectdb.temp.collator") != null) {
            collator = Collator.getInstance();
        }
    }

    public StringValue(final String s) {
        bytes = toBytes(s);
    }

    public static StringValue of(final String arg) {
        return (arg.length() == 0) ? EMPTY : new StringValue(arg);
    }

    /**
     * Encodes a string into UTF bytes.
     */
    public static byte[] toBytes(final String s) {
        final char[] cvec = s.toCharArray();
        final int len = ByteWriter.utfLength(cvec);
        final byte[] buf = new byte[len];
        ByteWriter.encodeUtf(buf, 0, cvec);
        return buf;
    }

    public StringValue(final byte[] b) {
        bytes = b;
    }

    @Override
    public final int getTypeCode() {
        return -25;
    }

    @Override
    public Object toObject() {
        return asString();
    }

    @Override
    public final String asString() {
        return ByteReader.decodeUtf(bytes, 0, bytes.length);
    }

    @Override
    public int byteSize() {
        // The size counts 28 fixed bytes on top of the encoded bytes.
        return 28 + bytes.length;
    }

    @Override
    public boolean isStringValue() {
        return true;
    }

    @Override
    public Value truncatedPrefix(Value val) {
        if (!(val instanceof StringValue)) return this;

        final StringValue that = (StringValue)val;
        final byte[] bsThat = that.bytes;
        final byte[] bsThis = bytes;
        final int limit = Math.min(bsThis.length, bsThat.length);
        // Scans from index 1 to the first differing byte: for "abcd" against "abxy" it stops at 2.
        int byteCount; for (byteCount = 1; byteCount < limit && bsThis[byteCount] == bsThat[byteCount]; ++byteCount);
        // The count is raised to keep one byte past the common part. In the example it becomes 3,
        // which is less than 4, so truncation goes on.
        if (++byteCount >= bsThis.length) return this; // nothing to truncate

        // advance to the end of the UTF character that contains byteCount
        int ix = 0;
        for (int cx, n; ix < byteCount;) {
            // The lead byte's high nibble gives the sequence length: 12 or 13 adds one byte, 14
            // adds two, and anything else is not a valid lead byte here.
            cx = bsThis[ix++] & 255;

            if (cx <= 127) {
                // nothing to do
            }
            else if (((n = (cx >> 4)) == 12) || (n == 13)) {
                ++ix;
            }
            else if (n == 14) {
                ix += 2;
            }
            else {
                throw new InternalException("Error reading UTF string");
            }
        }

        // The cut is moved to a character boundary, so a multi-byte character is never split. In
        // the example the result is "abc".
        if (ix >= bsThis.length) return this; // nothing to truncate

        final byte[] bufNew = new byte[ix];
        System.arraycopy(bsThis, 0, bufNew, 0, ix);
        return new StringValue(bufNew);
    }

    @Override
    public void writeTo(final ByteWriter bw) {
        writeBytes(bytes, bw);
    }

    public static void writeBytes(final byte[] bs, final ByteWriter bw) {
        final int len = bs.length;
        writeLength(len, bw);
        bw.write(bs, 0, len);
    }

    public static void writeLength(final int len, final ByteWriter bw) {
        // Lengths 0 to 62 fit in one byte, 0x80 to 0xBE. Byte 0xBF (191) marks a following var int
        // length. Readers recognise strings by a lead byte in 128..191.
        if (len < 63) { // 0-62 using single byte
            bw.writeByte(0x80 | len);
        }
        else {
            bw.writeByte(191); // 63-
            bw.writeVarInt(len);
        }
    }

    @Override
    public final int compareTo(final Object arg) {
        if (arg instanceof StringValue) {
            final byte[] s1Buf = bytes, s2Buf = ((StringValue)arg).bytes;
            if (collator != null) { // experimental
                return collator.compare(new String(s1Buf), new String(s2Buf));
            }
            final int len0 = s1Buf.length, len1 = s2Buf.length;
            final int minLen = Math.min(len0, len1);
            for (int ix = 0, cmp; ix < minLen; ++ix) {
                // Bytes are compared as unsigned values, and at equal prefixes the shorter string
                // sorts first.
                if ((cmp = ((int)s1Buf[ix] & 255) - ((int)s2Buf[ix] & 255)) != 0) return cmp;
            }
            return len0 - len1;
        }
        else {
            final Value val = (Value)arg;
            // Against a value with a larger type code this string sorts after it. Otherwise the
            // other value decides and the sign is flipped.
            if (val.getTypeCode() > -25) return 1;
            return -val.compareTo(this);
        }
    }

    @Override
    public int compareSerialized(final ByteReader br, final boolean keyAsPattern) {
        final int c0 = br.readUByte();
        // A lead byte in 128..191 is a string header, so the serialized bytes are compared in
        // place.
        if (c0 >= 128 && c0 < 192) {
            final byte[] s1Buf = bytes;
            final int len0 = s1Buf.length;
            final byte[] s2Buf = br.getBuffer();
            final int len1 = br.readLength(c0);
            final int off1 = br.getPosition();

            // The reader is moved past the string before comparing, so on return it points after
            // this entry whichever branch is taken.
            br.skip(len1); // move past the serialized string

            if (collator != null) { // experimental
                return collator.compare(new String(s1Buf), new String(s2Buf, off1, len1));
            }

            for (int ix = 0, limit = Math.min(len0, len1), cmp; ix < limit; ++ix) {
                if ((cmp = ((int)s1Buf[ix] & 255) - ((int)s2Buf[ix + off1] & 255)) != 0) {
                    // Results are clamped to -1, 0 or 1, unlike compareTo, which returns the raw
                    // byte or length difference.
                    return (cmp > 0) ? 1 : (cmp < 0) ? -1 : 0;
                }
            }

            final int diff = len0 - len1;
            return (diff > 0) ? 1 : (diff < 0) ? -1 : 0;
        }
        else if (c0 == 0) return keyAsPattern ? -2147483648 : 1;
        else {
            // Any other tag is read as a full value and compared with compareTo.
            return compareTo(ValueUtil.readValueWithTag(c0, br));
        }
    }

    @Override
    public Value matchSerialized(final ByteReader br) {
        final int c0 = br.readUByte();
        if (c0 >= 128 && c0 < 192) {
            final byte[] s1Buf = bytes;
            final int len0 = s1Buf.length;
            final int len1 = br.readLength(c0);
            int off1 = br.getPosition();
            br.skip(len1); // move past the serialized string

            // The serialized string matches when it starts with this value's bytes, so a shorter
            // serialized string can't match.
            if (len1 < len0) return BoolValue.FALSE;

            final byte[] bs = br.getBuffer();
            for (int ix = 0; ix < len0; ++ix) if (bs[off1++] != s1Buf[ix]) return BoolValue.FALSE;

            return BoolValue.TRUE;
        }
        else {
            // For a non-string tag the decoded value runs its own prefix test against this string.
            return ValueUtil.readValueWithTag(c0, br).startsWithValue(this);
        }
    }

    @Override
    public Value startsWithValue(final Value arg) {
        if (!(arg instanceof StringValue)) return super.startsWithValue(arg);

        final byte[] bsThis = bytes;
        final byte[] bsThat = ((StringValue)arg).bytes;
        final int len1 = bsThat.length;
        // Compares UTF bytes: 'abc' starts with 'ab', but a longer argument returns FALSE at once.
        if (bsThis.length < len1) return BoolValue.FALSE;
        for (int ix = 0; ix < len1; ++ix) if (bsThis[ix] != bsThat[ix]) return BoolValue.FALSE;
        return BoolValue.TRUE;
    }

    @Override
    public final int hashCode() {
        int h = cachedHash;
        if (h >= 0) return h;
        // The sum starts from the -1 sentinel: the single byte 'a' (97) gives 31 * -1 + 97 = 66.
        for (byte b : bytes) h = 31 * h + b;
        cachedHash = h & 0x7FFFFFFF;
        return cachedHash;
    }

    @Override
    public final String toString() {
        return "'" + asString() + '\'';
    }
}
