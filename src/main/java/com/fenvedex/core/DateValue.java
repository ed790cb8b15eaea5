package com.fenvedex.core;

import java.sql.Time;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDate;
import java.util.Date;

/**
 * A point in time, held as seconds and nanoseconds since 1970-01-01T00:00Z, in one of four forms
 * that decide its tags and its Java object:
 * <ul>
 * <li>a day (days since the epoch): tag 73 and a short, or 74 and an int;</li>
 * <li>a time of day, in milliseconds: tag 81 and a 24-bit count of 10 ms, when it fits;</li>
 * <li>an instant in milliseconds: tag 75 and an int of whole seconds, 77 and six bytes, or 78 and
 * a long;</li>
 * <li>an instant in nanoseconds: tag 79 and a long of 100 ns units, or 82, a long of seconds and
 * an int of nanoseconds.</li>
 * </ul>
 * Values of all forms compare by the point in time.
 */
public final class DateValue extends Value {

	static final int DAY = 0;
	static final int TIME = 1;
	static final int MILLIS = 2;
	static final int NANOS = 3;

	static final long DAY_MILLIS = 86400000L;

	final long seconds;
	/** 0..999,999,999 */
	final int nanos;
	final int kind;

	DateValue(final long seconds, final int nanos, final int kind) {
		// Carries nanoseconds out of range into seconds: (5, 1,500,000,000) becomes (6,
		// 500,000,000), and (5, -1) becomes (4, 999,999,999).
		this.seconds = seconds + Math.floorDiv(nanos, 1000000000);
		this.nanos = Math.floorMod(nanos, 1000000000);
		this.kind = kind;
	}

	public DateValue(final Date date) {
		this(date.getTime());
	}

	/** A day, by its number of days since 1970-01-01. */
	public DateValue(final int days) {
		// 86400L makes the product a long, so large day counts do not overflow int.
		this(days * 86400L, 0, DAY);
	}

	/** An instant, in milliseconds. */
	public DateValue(final long millis) {
		// Floor division and floor modulo keep nanos non-negative: -1 ms gives seconds -1 and
		// nanos 999,000,000.
		this(Math.floorDiv(millis, 1000L), (int) Math.floorMod(millis, 1000L) * 1000000, MILLIS);
	}

	/** An instant, in seconds and nanoseconds (which may exceed a second, or be negative). */
	public DateValue(final long seconds, final int nanos) {
		this(seconds, nanos, NANOS);
	}

	/** A time of day, in milliseconds; the Time argument (null) only selects this form. */
	public DateValue(final long millis, final Time time) {
		this(Math.floorDiv(millis, 1000L), (int) Math.floorMod(millis, 1000L) * 1000000, TIME);
	}

	/** The time of day of a local time (milliseconds, as SystemInfo.toLocalTime gives them). */
	public static DateValue ofLocal(final long localMillis) {
		return new DateValue(Math.floorMod(localMillis, DAY_MILLIS), (Time) null);
	}

	/** The day of a local time (milliseconds, as SystemInfo.toLocalTime gives them). */
	public static DateValue ofUtc(final long localMillis) {
		return new DateValue((int) Math.floorDiv(localMillis, DAY_MILLIS));
	}

	long millis() {
		// Truncates below one millisecond.
		return seconds * 1000L + nanos / 1000000;
	}

	@Override
	public int getTypeCode() {
		return -30;
	}

	/** A java.sql.Date, java.sql.Time, Date or Timestamp, by the form. */
	@Override
	public Object toObject() {
		switch (kind) {
		case DAY:
			return new java.sql.Date(SystemInfo.fromLocalTime(seconds * 1000L));
		case TIME:
			return new Time(SystemInfo.fromLocalTime(millis()));
		case MILLIS:
			return new Date(millis());
		default:
			final Timestamp ts = new Timestamp(seconds * 1000L);
			ts.setNanos(nanos);
			return ts;
		}
	}

	@Override
	public void writeTo(final ByteWriter out) {
		switch (kind) {
		case DAY: {
			final long days = Math.floorDiv(seconds, 86400L);
			// Days from -32768 to 32767 (about ±89 years) fit the short form.
			if (days == (short) days) {
				out.writeByte(73);
				out.writeShort((int) days);
			} else {
				out.writeByte(74);
				out.writeInt((int) days);
			}
			return;
		}
		case NANOS:
			// 100 ns units fit a long for some 29,000 years around 1970
			if (nanos % 100 == 0 && Math.abs(seconds) < 900000000000L) {
				out.writeByte(79);
				out.writeLong(seconds * 10000000L + nanos / 100);
			} else {
				out.writeByte(82);
				out.writeLong(seconds);
				out.writeInt(nanos);
			}
			return;
		case TIME: {
			final long units = millis() / 10;
			// 24 bits of 10 ms reach about 167,772 s, more than a day. The mask also rejects
			// negative times.
			if (millis() % 10 == 0 && (units & ~0xFFFFFFL) == 0) {
				out.writeByte(81);
				out.writeUInt24((int) units);
				return;
			}
			break; // not a whole 10 ms in range: written as an instant in milliseconds
		}
		}
		final long ms = millis();
		// Whole seconds within int range take the shortest instant form.
		if (ms % 1000 == 0 && ms / 1000 == (int) (ms / 1000)) {
			out.writeByte(75);
			out.writeInt((int) (ms / 1000));
		} else if (ms == (ms << 16) >> 16) {
			out.writeByte(77);
			out.writeInt((int) ms);
			out.writeShort((int) (ms >> 32));
		} else {
			out.writeByte(78);
			out.writeLong(ms);
		}
	}

	@Override
	public int compareTo(final Object other) {
		if (other instanceof DateValue) {
			final DateValue that = (DateValue) other;
			return (seconds != that.seconds) ? Long.compare(seconds, that.seconds) : Integer.compare(nanos, that.nanos);
		}
		final Value val = (Value) other;
		// null, booleans, numbers and strings sort below; the other kinds decide
		if (val.getTypeCode() > -30) return 1;
		// The other value decides, and the sign is negated so both directions agree.
		return -val.compareTo(this);
	}

	@Override
	public int hashCode() {
		// The form (kind) is left out, as compareTo leaves it out.
		return 31 * LongHashing.hashCode(seconds) + nanos;
	}

	/** The ISO date of a day, else the ISO instant. */
	@Override
	public String toString() {
		return (kind == DAY) ? LocalDate.ofEpochDay(Math.floorDiv(seconds, 86400L)).toString()
				: Instant.ofEpochSecond(seconds, nanos).toString();
	}
}
