/*
 * Converts Date values, subclasses such as Timestamp, and Calendar values to and from the wire
 * format. writeStrictly reduces any Calendar to its Date before passing it to the writer.
 * readAndAdjust reads a type code that picks the time unit, scales the stored number to epoch
 * milliseconds or to seconds plus nanoseconds, and builds the result through newDate or
 * newDateTime. Both builders return a Calendar when the serializer's type code is -35; otherwise
 * they fill an instance created from the registry type, which is looked up on first use.
 */
package com.fenvedex.conn;

import com.fenvedex.spi.OReader;
import com.fenvedex.spi.OWriter;
import com.fenvedex.spi.TrackableSysType;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;

/**
 * Serializer for Date type and its sub-classes.
 */
public final class DateSerializer extends SerializerBase {

    /**
     * Resolved on first use by getTypeInstance and then reused; stays null when the type code is
     * -35.
     */
    private TrackableSysType sysType;

    public DateSerializer(final int typeCode,
            final Class< ?> normalInstanceClass,
            final TypeRegistry registry) {
        super(typeCode, normalInstanceClass);
        this.registry = registry;
        this.cache = new SerializerCache<Object>(normalInstanceClass, this);
    }

    // --- write(Object, OWriter) ---------------------------------------- 

    @Override
    final public void writeStrictly(final Object value, final OWriter owriter) {
        // Calendar values are written as their Date
        Date date;
        // A Calendar passes through getTime(), so only its instant is written, not its time zone
        // or other fields.
        if (value instanceof Calendar)
            date = ((Calendar) value).getTime();
        else
            date = (Date) value;
        owriter.writeDate(date);
    }

    // --- read() -------------------------------------------------------- 

    @Override
    final public Object readAndAdjust(final OReader oreader) {
        int j;

        // The type code read first chooses the unit of the number that follows, and each case
        // turns it into time since the epoch; for example, code 81 with a compact int of 15 gives
        // 150 ms.
        switch (j = oreader.readTypeCode()) {
            // epoch days
            case 73:
                // Days are multiplied by 86400000 ms per day in long arithmetic before
                // DateAdjuster.adjust, so 2 days gives 172800000 before adjustment; the int-sized
                // case below works the same way.
                return newDate(DateAdjuster.adjust(86400000L * oreader.readShort()));

            case 74:
                return newDate(DateAdjuster.adjust(86400000L * oreader.readInt()));

            // epoch seconds
            case 75:
                return newDate(1000L * oreader.readInt());

            case 76:
                return newDate(1000L * oreader.readLong());

            // epoch milliseconds
            case 77:
                return newDate(oreader.readCompactLong());

            case 78:
            case 80:
                return newDate(oreader.readLong());

            // units of 100 nanoseconds
            case 79:
            {
                final long fileTime = oreader.readLong();
                // Splits the count of 100 ns units into whole seconds and a remainder: 12345678901
                // gives 1234 seconds and 5678901 units, that is 567890100 nanoseconds.
                final long millis100 = fileTime % 10000000L;
                final int nanos = (int) millis100 * 100;
                final long seconds = fileTime / 10000000L;
                return newDateTime(seconds, nanos);
            }

            // units of 10 milliseconds
            case 81:
                return newDate(10L * oreader.readCompactInt());

            // seconds and nanoseconds
            case 82:
            {
                final long epochSecond = oreader.readLong();
                final int nanoAdj = oreader.readInt();
                return newDateTime(epochSecond, nanoAdj);
            }

            // An unknown code goes to ValueTypes.checkUnsupported, then a failure point is
            // recorded on the reader and an empty default instance is returned in place of a
            // decoded value.
            default:
                ValueTypes.checkUnsupported(j, oreader);
                oreader.addFailurePoint();
                return newInstance();
        }
    }

    private Object newDate(final long epochMillis) {
        // With type code -35 the result is a Calendar rather than an instance of the registered
        // Date type.
        if (this.typeCode == -35)
            return newCalendar(epochMillis);

        final Date date = (Date) getTypeInstance().__odbNewInstance();
        date.setTime(epochMillis);
        return date;
    }

    private Object newDateTime(final long seconds, final int nanos) {
        // Any sub-millisecond part is dropped here: 1234 seconds and 567890100 ns give 1234567 ms.
        final long epochMillis = seconds * 1000L + nanos / 1000000;
        if (this.typeCode == -35)
            return newCalendar(epochMillis);

        final TrackableSysType instance = getTypeInstance().__odbNewInstance();
        // A Timestamp keeps full precision by taking whole seconds through setTime and the
        // nanoseconds through setNanos; other Date types get only the truncated milliseconds.
        if (instance instanceof Timestamp) {
            final Timestamp ts = (Timestamp) instance;
            ts.setTime(seconds * 1000L);
            ts.setNanos(nanos);
            return ts;
        }
        final Date date = (Date) instance;
        date.setTime(epochMillis);
        return date;
    }

    private Object newCalendar(final long epochMillis) {
        final Calendar calendar = Calendar.getInstance();
        calendar.clear();
        final Date date = new Date(epochMillis);
        calendar.setTime(date);
        return calendar;
    }

    // --- newInstance() ------------------------------------------------- 

    @Override
    public Object newInstance() {
        if (this.typeCode != -35)
            return getTypeInstance().__odbNewInstance();

        // For Calendar return a new cleared instance
        final Calendar cal = Calendar.getInstance();
        cal.clear();
        return cal;
    }

    // --- getTypeInstance() --------------------------------------------- 

    private TrackableSysType getTypeInstance() {
        // Looks up the registered type by sysTypeName once and records its concrete class in
        // instanceClass. For -35 nothing is looked up and null is returned, so callers deal with
        // the Calendar case first, as newDate, newDateTime and newInstance do.
        if (this.sysType == null && this.typeCode != -35) {
            this.sysType = this.registry.findTypeInstance(this.sysTypeName);
            this.instanceClass = this.sysType.getClass();
        }
        return this.sysType;
    }

    // --- Miscellaneous ------------------------------------------------- 

    @Override
    public boolean checkFirstByte(int tc) {
        // Accepts 0 and the ten date codes 73 to 82 that readAndAdjust handles.
        return tc == 0 || tc >= 73 && tc <= 82;
    }

}
