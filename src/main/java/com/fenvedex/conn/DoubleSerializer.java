/*
 * Reads and writes double values and double arrays. readDouble handles the compact codes for zero,
 * byte, short, full double and NaN itself, and passes any other type code to readDoubleOfType.
 * That method accepts floats, decimals, numbers stored as text and integers, converts each to
 * double, and records a failure point on the reader when the conversion is inexact or fails.
 * Arrays use the same per-value path, so every element carries its own type code.
 */
package com.fenvedex.conn;

import com.fenvedex.spi.OReader;
import com.fenvedex.spi.OType;
import com.fenvedex.spi.OWriter;

import java.math.BigDecimal;

/**
 * Primitive serializer for values of type double.
 */
public final class DoubleSerializer extends SerializerBase {

    public DoubleSerializer() {
        // Registered with type code -19 for the primitive double class, while the cache is keyed
        // by the boxed Double class.
        super(-19, Double.TYPE);
        this.cache = new SerializerCache<Object>(Double.class, this);
    }

    // --- write() ------------------------------------------------------- 

    @Override
    final public void writeStrictly(final Object value, final OWriter writer) {
        writer.writeDoubleValue((Double) value);
    }

    // --- read() -------------------------------------------------------- 

    @Override
    final public Object readAndAdjust(final OReader reader) {
        final double value = readDouble(reader);
        return DoubleValue.wrap(value);
    }

    public static double readDouble(final OReader reader) {
        int j;
        switch (j = reader.readTypeCode()) {
        case 53:
            return 0.0d;

        case 54:
            // Code 54 reads a single byte and widens it, so a stored byte of -3 becomes -3.0.
            return reader.readByte();

        case 55:
            return reader.readShort();

        case 56:
            return reader.readDouble();

        case 57:
            return Double.NaN;

        default:
            return readDoubleOfType(j, reader);
        }
    }

    /**
     * @param j               Value type code
     * @param reader          Data source
     */
    static double readDoubleOfType(int j, final OReader reader) {
        switch (j) {
        case 51:
            return reader.readFloat();

        case 56:
            return reader.readDouble();

        // decimal values
        case 60:
        case 61:
        case 63:
        case 64:
        case 66:
        case 67:
        case 69:
        case 70:
        case 71: {
            final DecimalValue value;
            // The decimal is read as a DecimalValue and its BigDecimal is narrowed with
            // doubleValue().
            value = (DecimalValue) ValueTypes.readNumber(j, reader);
            final BigDecimal bigDecimal = value.toBigDecimal();
            final double d = bigDecimal.doubleValue();

            // Check that the double converts back to the same BigDecimal
            final BigDecimal testDecimal;
            // new BigDecimal(double) gives the exact binary value of d, so any decimal a double
            // cannot hold exactly records a failure point. For example, 0.1 becomes
            // 0.1000000000000000055511151231257827..., which compareTo does not match, yet the
            // nearest double is still returned. compareTo ignores scale, so 1.50 and 1.5 count as
            // equal.
            testDecimal = new BigDecimal(d);
            if (bigDecimal.compareTo(testDecimal) != 0)
                reader.addFailurePoint();
            return d;
        }

        default:
            // Codes 129 to 191 carry the text length in the code itself: 133 means a string of 5
            // characters.
            if (j >= 129 && j < 192)
            { // number stored as a string of (j - 128) characters
                final int len;
                len = j - 128;
                final String digits = reader.readString(len);
                return parseDouble(digits, reader);
            }
        }

        // Any other code is read as an integer by LongSerializer.readLong. The cast to double can
        // round large values, for example 9007199254740993 becomes 9007199254740992.0, and the
        // comparison below records a failure point when the two wrappers compare unequal.
        final long integer = LongSerializer.readLong(j, reader);
        final double d = integer;

        // Compare integer values to detect loss of precision
        if (new DoubleValue(d).compareTo(new LongValue(integer)) != 0)
            reader.addFailurePoint();
        return d;
    }

    private static double parseDouble(final String digits,
            final OReader reader) {
        try {
            // When parsing throws, the exception is passed to InternalException.wrap; if control
            // continues, a failure point is recorded and 0.0 is returned.
            return Double.parseDouble(digits);
        }
        catch (final Exception x) {
            InternalException.wrap(x);
        }
        reader.addFailurePoint();
        return 0.0d;
    }

    // --- writeArray() -------------------------------------------------- 

    @Override
    final public void writeArray(final Object arrayObject,
            final OType fieldType, final OWriter writer) {
        final double[] array = (double[]) arrayObject;
        // Each element is written with its own type code by DoubleValue.write, matching readArray,
        // which decodes each element through readDouble.
        for (final double value : array)
            DoubleValue.write(value, writer);
    }

    // --- readArray() --------------------------------------------------- 

    @Override
    final public Object readArray(final int size, final OReader reader) {
        // The caller supplies size; elements are read in order, each with its own type code.
        final double[] array = new double[size];
        for (int i = 0; i < array.length; i++)
            array[i] = readDouble(reader);
        return array;
    }

    // --- newInstance() ------------------------------------------------- 

    @Override
    public Object newInstance() {
        return (double) 0.0;
    }

    // --- Miscellaneous ------------------------------------------------- 

    @Override
    public boolean checkFirstByte(final int b) {
        // Only the five codes that readDouble handles directly, 53 to 57, are accepted here.
        return b >= 53 && b <= 57;
    }

}
