package com.fenvedex.core;

import com.fenvedex.spi.OReader;
import com.fenvedex.spi.OWriter;

import java.sql.Time;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.time.ZoneOffset;
import java.util.Calendar;
import java.util.Date;

/**
 * The type of the date and time classes: Date (-30), Instant (-31), java.sql.Date (-32), Time
 * (-33), Timestamp (-34), Calendar (-35), LocalDate (-36), LocalTime (-37), LocalDateTime (-38),
 * OffsetTime (-39) and OffsetDateTime (-40). Values are stored as date values (DateValue, tags
 * 73 to 82) in the form ValueUtil.toValueByCode gives the class: days for java.sql.Date and
 * LocalDate, times of day for Time, LocalTime and OffsetTime (whose offset is not kept), instants
 * for the others. Any stored date value reads as any date class; a number reads as epoch
 * milliseconds.
 */
public final class DateType extends SysType {

	public DateType(int typeCode, Class sysType, TypeManager manager) {
		super(typeCode, sysType);
	}

	@Override
	public Object newInstance() {
		// Epoch 0 in this type's class, e.g. LocalDate 1970-01-01.
		return toObject(new DateValue(0L));
	}

	@Override
	public void writeStrictly(Object value, OWriter writer) {
		ValueUtil.toValueByCode(value, typeCode).writeTo(writer);
	}

	@Override
	public Object readAndAdjust(OReader reader) {
		Value value = readValue(reader);
		// A stored null reads as null. A null Value object is not a stored null and goes to the
		// failure point.
		if (value != null && value.isNull()) {
			return null;
		}
		if (value instanceof DateValue) {
			return toObject((DateValue) value);
		}
		// Booleans count as numeric but are not taken as dates.
		if (value != null && value.isNumeric() && !(value instanceof BoolValue)) {
			return toObject(new DateValue(toLong(value, reader)));
		}
		reader.addFailurePoint();
		return null;
	}

	/**
	 * A stored date value as an instance of this type's class.
	 */
	Object toObject(DateValue value) {
		long seconds = value.seconds;
		int nanos = value.nanos;
		switch (typeCode) {
			case -31:
				return Instant.ofEpochSecond(seconds, nanos);
			case -32:
				// The day form keeps DateValue.toObject's local-zone conversion. Other forms use
				// the plain milliseconds.
				return (value.kind == DateValue.DAY) ? value.toObject() : new java.sql.Date(value.millis());
			case -33:
				return (value.kind == DateValue.TIME) ? value.toObject() : new Time(value.millis());
			case -34: {
				// Built from whole seconds, and setNanos keeps the sub-millisecond part.
				Timestamp ts = new Timestamp(seconds * 1000L);
				ts.setNanos(nanos);
				return ts;
			}
			case -35: {
				// Calendar.getInstance uses the default time zone and locale.
				Calendar calendar = Calendar.getInstance();
				calendar.clear();
				calendar.setTimeInMillis(value.millis());
				return calendar;
			}
			case -36:
				// floorDiv moves instants before 1970 to the earlier day: -1 s gives day -1
				// (1969-12-31).
				return LocalDate.ofEpochDay(Math.floorDiv(seconds, 86400L));
			case -37:
				// floorMod keeps the time of day in 0..86399 s: -1 s gives 23:59:59.
				return LocalTime.ofNanoOfDay(Math.floorMod(seconds, 86400L) * 1000000000L + nanos);
			case -38:
				return LocalDateTime.ofEpochSecond(seconds, nanos, ZoneOffset.UTC);
			case -39:
				return OffsetTime.of(LocalTime.ofNanoOfDay(Math.floorMod(seconds, 86400L) * 1000000000L + nanos), ZoneOffset.UTC);
			case -40:
				return OffsetDateTime.ofInstant(Instant.ofEpochSecond(seconds, nanos), ZoneOffset.UTC);
			default:
				return new Date(value.millis());
		}
	}

	@Override
	public boolean checkFirstByte(int firstByte) {
		return firstByte == 0 || (firstByte >= 73 && firstByte <= 82);
	}
}
