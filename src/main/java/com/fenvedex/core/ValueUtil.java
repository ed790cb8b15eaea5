/*
 * Converts between Java objects and Value instances, and decodes or skips the tagged byte format.
 * Java classes get negative codes through register; codeOf folds them into the range that
 * toValueByCode and fromLongByCode switch on. An encoded value starts with an unsigned tag byte:
 * readValue reads it, readValueWithTag handles payload tags from 128, and readByCode handles the
 * rest, recursing for nested values. The skip methods move the reader past a value without
 * building it, using tagFamily for fixed-size tags and skipComplex for the others.
 */
package com.fenvedex.core;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.Date;

public abstract class ValueUtil {
	/**
	 * Keyed by Class and holding the Integer code given to register; lookupCode unboxes it.
	 */
	static ObjectHashMap classCodes = new ObjectHashMap(47, 0.5f);
	/**
	 * Reverse of classCodes, keyed by the unfolded code, so classOf(-75) gives Integer.class while
	 * classOf(-11) gives int.class.
	 */
	static IntObjectMap codeClasses = new IntObjectMap(47, 0.5f);

	/**
	 * Indexed by tag byte 0 to 255. A value of zero or more is the byte count that skipTagged
	 * skips; -1 sends the tag to skipComplex.
	 */
	static int[] tagFamily;
	static {
		register(boolean.class, -2);
		register(char.class, -6);
		register(short.class, -9);
		register(int.class, -11);
		register(long.class, -13);
		register(float.class, -18);
		register(double.class, -19);
		register(String.class, -89);
		register(Date.class, -94);
		// wrappers
		register(Boolean.class, -66);
		register(byte.class, -5);
		// Each wrapper code is its primitive's code minus 64, so codeOf folds both to one case:
		// Byte -69 becomes -5, and Integer -75 becomes -11.
		register(Byte.class, -69);
		register(Short.class, -73);
		register(Character.class, -70);
		register(Integer.class, -75);
		register(Long.class, -77);
		// BigInteger and BigDecimal fold to -16 and -21, the codes toValueByCode uses for them.
		register(BigInteger.class, -80);
		register(Float.class, -82);
		register(Double.class, -83);
		register(BigDecimal.class, -85);
		// java.sql
		register(java.sql.Date.class, -96);
		// The java.sql codes fold to -32, -33 and -34, and each of these has its own case in
		// toValueByCode.
		register(Time.class, -97);
		register(Timestamp.class, -98);
		// java.time
		register(LocalDate.class, -100);
		register(LocalTime.class, -101);
		register(LocalDateTime.class, -102);
		register(OffsetTime.class, -103);
		register(OffsetDateTime.class, -104);
		register(Instant.class, -95);

		// fixed-size tags map to the number of bytes to skip, others stay -1
		tagFamily = new int[256];
		int[] fam = tagFamily;
		Arrays.fill(fam, -1);
		// Every tag listed in group g of Value.typeGroups gets g, so the group index is the byte
		// count skipped for that tag.
		int[][] groups = Value.typeGroups;
		for (int g=0; g < groups.length; g++)
			for (int t : groups[g])
				fam[t] = g;
		// Runs after the group loop, so it wins for tags 128 to 190 and 192 to 254, whose low six
		// bits are the payload length to skip; for example, 0x85 skips 5 bytes. Tags 191 and 255
		// keep -1 and go to skipComplex.
		for (int t=0; t < 63; t++) { 
			fam[t | 0x80] = t; 
			fam[t | 0xC0] = t; 
		}
	}
	
	/**
	 * A class must be registered here before codeOf can map it; an unregistered class gets code 1.
	 */
	static void register(Class c, int tag) {
		classCodes.put(c, tag);
		codeClasses.put(tag, c);
	}
	
	/**
	 * Null becomes the NullValue singleton. Other objects go through codeOf, so an unregistered
	 * class ends in InternalException from toValueByCode.
	 */
	public static Value toValue(Object obj) {
		// A Value is returned as is, without wrapping.
		if (obj == null)
			return NullValue.INSTANCE;
		if (obj instanceof Value)
			return (Value)obj;
		int code = codeOf(obj.getClass());
		return toValueByCode(obj, code);
	}
	
	/**
	 * Expects a folded code as codeOf returns it, with o an instance of the matching class. Each
	 * case casts o, so a mismatched pair throws ClassCastException, and a code with no case throws
	 * InternalException.
	 */
	public static Value toValueByCode(Object o, int code) {
		switch (code) {
		case -2:
			return BoolValue.of(((Boolean)o).booleanValue());
		case -5:
			return ByteValue.of(((Byte)o).byteValue());
		case -6:
			return CharValue.of(((Character)o).charValue());
		case -9:
			return ShortValue.of(((Short)o).shortValue());
		case -11:
			return IntegerValue.of(((Integer)o).intValue());
		case -13:
			return LongValue.of(((Long)o).longValue());
		case -16:
			return BigIntegerValue.of((BigInteger)o);
		case -18:
			return FloatValue.of(((Float)o).floatValue());
		case -19:
			return DoubleValue.of(((Double)o).doubleValue());
		case -21:
			return NumberConverter.of((BigDecimal)o);
		case -25:
			return StringValue.of((String)o);
		case -35:
		// A Timestamp takes this branch and keeps its nanoseconds. Whole seconds come from
		// getTime() / 1000 and the fraction from getNanos; for example, getTime 1500 with getNanos
		// 500000000 gives 1 second plus 500000000 ns.
		case -34:
			if (o instanceof Timestamp) {
				Timestamp ts = (Timestamp)o;
				return new DateValue(ts.getTime() / 1000, ts.getNanos());
			} // else go on
		case -30:
			if (o instanceof Timestamp) {
				Timestamp ts = (Timestamp)o;
				return new DateValue(ts.getTime() / 1000, ts.getNanos());
			}
			// Any other object reaching this line must be a Date, or the cast fails.
			return new DateValue((Date)o);
		case -33:
			// Time and java.sql.Date values pass their milliseconds through
			// SystemInfo.toLocalTime, then use the local or the UTC factory.
			return DateValue.ofLocal(SystemInfo.toLocalTime(((Date)o).getTime()));
		case -32:
			return DateValue.ofUtc(SystemInfo.toLocalTime(((Date)o).getTime()));
		case -31: {
			Instant i = (Instant)o;
			return new DateValue(i.getEpochSecond(), i.getNano());
		}
		case -36: {
			LocalDate d = (LocalDate)o;
			// LocalDate keeps only its epoch day, narrowed to int.
			return new DateValue((int)d.toEpochDay());
		}
		case -37: {
			LocalTime t = (LocalTime)o;
			// Time-of-day values keep the second of the day and the nanoseconds; OffsetTime, at
			// -39, drops its offset.
			return new DateValue(t.toSecondOfDay(), t.getNano());
		}
		case -38: {
			// LocalDateTime is taken as if in UTC to get an epoch second and nanos.
			Instant i = ((LocalDateTime)o).toInstant(ZoneOffset.UTC);
			return new DateValue(i.getEpochSecond(), i.getNano());
		}
		case -39: {
			LocalTime t = ((OffsetTime)o).toLocalTime();
			return new DateValue(t.toSecondOfDay(), t.getNano());
		}
		case -40: {
			Instant i = ((OffsetDateTime)o).toInstant();
			return new DateValue(i.getEpochSecond(), i.getNano());
		}
		}
		throw new InternalException();
	}
	
	/**
	 * Builds a numeric Value for the given tag from a long. The narrowing casts wrap, so 300 with
	 * tag -5 becomes byte 44. Tags -4, -8, -10 and -12 are not among the registered codes.
	 */
	public static Value fromLongByCode(long val, int tag) {
		switch (tag) {
		case -5:
			return ByteValue.of((byte)val);
		case -6:
			return CharValue.of((char)val);
		case -9:
			return ShortValue.of((short)val);
		case -11:
			return IntegerValue.of((int)val);
		case -13:
			return LongValue.of(val);
		case -4:
			return UnsignedByteValue.of((int)val);
		case -10:
			return UnsignedIntValue.of(val);
		case -12:
			return UnsignedLongValue.of(val);
		case -8:
			return SmallInt.valueOf((int)val);
		case -16:
			return BigIntegerValue.of(val);
		case -18:
			return FloatValue.of(val);
		case -19:
			return DoubleValue.of(val);
		case -21:
			return NumberConverter.of(val);
		}
		throw new InternalException();
	}
	
	/**
	 * Returns the folded code that the conversion switches use, or 1 for an unregistered class.
	 * Integer.class is stored as -75 and comes back as -11, the same as int.class.
	 */
	public static int codeOf(Class type) {
		int tag = lookupCode(type);
		// fold codes below -64 into the base range
		if (tag < -64)
			tag += 64;
		return tag;
	}
	
	/**
	 * Returns the raw registered code. An unregistered Date subclass takes the code of its nearest
	 * registered superclass, so a class extending Timestamp gets -98; the walk ends at Date
	 * itself, which is registered.
	 */
	public static int lookupCode(Class type) {
		Object oTag = classCodes.get(type);
		if (oTag != null)
			return ((Integer)oTag).intValue();
		if (Date.class.isAssignableFrom(type)) {
			// not registered -> check the superclass
			return lookupCode(type.getSuperclass());
		}
		return 1;
	}
	
	/**
	 * Takes the raw code as registered, not the folded one.
	 */
	public static Class classOf(int tag) {
		return (Class)codeClasses.get(tag);
	}
	
	public static Value readValue(ByteReader byr) {
		// Reads one tag byte and then the bytes that tag needs, leaving the reader just after the
		// value.
		int tag = byr.readUByte();
		return readValueWithTag(tag, byr);
	}
	
	/**
	 * Tags 128 to 191 give a StringValue over the raw payload, and 192 to 255 give a KeyDataValue
	 * with a null key; readLength(tag) supplies the payload length.
	 */
	public static Value readValueWithTag(int tag, ByteReader byr) {
		if (tag < 128)
			return readByCode(tag, byr);
		// tags from 128 carry a length-prefixed byte payload
		byte[] data = byr.readBytes(byr.readLength(tag));
		if (tag >= 192)
			return new KeyDataValue(null, data);
		return new StringValue(data);
	}
	
	/**
	 * Handles tags 0 to 127. Most numeric families have a zero tag that reads no bytes, plus tags
	 * for narrower payloads; for example, 24 is IntegerValue.ZERO, while 25 to 28 read a byte, a
	 * short, an unsigned int or an int. Unlisted tags such as 10 or 47 throw InternalException.
	 */
	public static Value readByCode(int tag, ByteReader byr) {
		switch (tag) {
		case 0:
			return NullValue.INSTANCE;
		case 1:
			return BoolValue.TRUE;
		case 2:
			return BoolValue.FALSE;
		case 3:
			return UnsignedByteValue.ZERO;
		case 4:
			return new UnsignedByteValue(byr.readUByte());
		case 5:
			return ByteValue.ZERO;
		case 6:
			return new ByteValue(byr.readByte());
		case 7:
			return CharValue.ZERO;
		case 8:
			return new CharValue(byr.readByte());
		case 9:
			return new CharValue(byr.readUShort());
		case 13:
			return SmallInt.ZERO;
		case 14:
			return new SmallInt(byr.readUByte());
		case 15:
			return new SmallInt(byr.readUShort());
		case 16:
			return ShortValue.ZERO;
		case 17:
			return new ShortValue(byr.readByte());
		case 18:
			return new ShortValue(byr.readShort());
		case 19:
			return UnsignedIntValue.ZERO;
		case 20:
			return new UnsignedIntValue(byr.readUByte());
		case 21:
			return new UnsignedIntValue(byr.readUShort());
		case 22:
			return new UnsignedIntValue(byr.readUInt());
		case 23:
			return new UnsignedIntValue(byr.readUInt3());
		case 24:
			return IntegerValue.ZERO;
		case 25:
			return new IntegerValue(byr.readByte());
		case 26:
			return new IntegerValue(byr.readShort());
		case 27:
			return new IntegerValue(byr.readUInt());
		case 28:
			return new IntegerValue(byr.readInt());
		case 29:
			return UnsignedLongValue.ZERO;
		case 30:
			return new UnsignedLongValue(byr.readUByte());
		case 31:
			return new UnsignedLongValue(byr.readUShort());
		case 32:
			return new UnsignedLongValue(byr.readUInt());
		case 33:
			return new UnsignedLongValue(byr.readUInt3());
		case 34:
			return new UnsignedLongValue(byr.readLong());
		case 35:
			return LongValue.ZERO;
		case 36:
			return new LongValue(byr.readByte());
		case 37:
			return new LongValue(byr.readShort());
		case 38:
			return new LongValue(byr.readUInt());
		case 39:
			return new LongValue(byr.readInt());
		case 40:
			return new LongValue(byr.readLong());
		case 41:
			return BigIntegerValue.ZERO;
		case 42:
			return new BigIntegerValue(byr.readBytes(1));
		case 43:
			return new BigIntegerValue(byr.readBytes(2));
		case 44:
			return new BigIntegerValue(byr.readBytes(3));
		case 45:
			return new BigIntegerValue(byr.readBytes(4));
		case 46:
			return new BigIntegerValue(byr.readBytes());
		case 48:
			return FloatValue.ZERO;
		case 49:
			return new FloatValue(byr.readByte());
		case 50:
			return new FloatValue(byr.readShort());
		case 51:
			return new FloatValue(byr.readFloat());
		case 52:
			return FloatValue.NAN;
		case 53:
			return DoubleValue.ZERO;
		case 54:
			return new DoubleValue(byr.readByte());
		case 55:
			return new DoubleValue(byr.readShort());
		case 56:
			return new DoubleValue(byr.readDouble());
		case 57:
			return DoubleValue.NAN;
		case 58:
			return NumberConverter.ZERO;
		case 59:
			// Tags 59 to 70 encode payload width and scale together. The width is 1 + (tag - 59) /
			// 3 bytes and the scale is (tag - 59) % 3, so tag 64 reads 2 bytes with scale 2.
			return new NumberConverter(byr.readBytes(1), 0);
		case 60:
			return new NumberConverter(byr.readBytes(1), 1);
		case 61:
			return new NumberConverter(byr.readBytes(1), 2);
		case 62:
			return new NumberConverter(byr.readBytes(2), 0);
		case 63:
			return new NumberConverter(byr.readBytes(2), 1);
		case 64:
			return new NumberConverter(byr.readBytes(2), 2);
		case 65:
			return new NumberConverter(byr.readBytes(3), 0);
		case 66:
			return new NumberConverter(byr.readBytes(3), 1);
		case 67:
			return new NumberConverter(byr.readBytes(3), 2);
		case 68:
			return new NumberConverter(byr.readBytes(4), 0);
		case 69:
			return new NumberConverter(byr.readBytes(4), 1);
		case 70:
			return new NumberConverter(byr.readBytes(4), 2);
		case 71: {
			// The scale is read first, then the digit bytes; skipComplex skips this tag in the
			// same order.
			int scl = byr.readVarInt();
			return new NumberConverter(byr.readBytes(), scl);
		}
		case 73:
			return new DateValue(byr.readShort());
		case 74:
			return new DateValue(byr.readInt());
		case 75:
			// The 1000L makes the multiplication long, so a large int doesn't overflow.
			return new DateValue(1000L * byr.readInt());
		case 76:
			return new DateValue(1000L * byr.readLong());
		case 77:
			return new DateValue(byr.readLongShort());
		case 78:
		case 80:
			return new DateValue(byr.readLong());
		case 79: {
			long v = byr.readLong();
			// Splits v into whole seconds and a remainder scaled to nanoseconds: v 25000000 gives
			// 2 seconds and 5000000 * 100 = 500000000 ns.
			return new DateValue(v / 10000000, (int)(v % 10000000) * 100);
		}
		case 81: {
			long v = 10 * byr.readUInt();
			// The cast to Time only picks the two-argument constructor overload.
			return new DateValue(v, (Time)null);
		}
		case 82:
			return new DateValue(byr.readLong(), byr.readInt());
		case 84:
			// Tags 84 to 86 differ only in how wide their two numbers are read.
			return new EnumIndexValue(byr.readUByte(), byr.readUByte());
		case 85:
			return new EnumIndexValue(byr.readUShort(), byr.readUByte());
		case 86:
			return new EnumIndexValue(byr.readVarInt(), byr.readVarInt());
		case 87:
			return new EnumLargeValue(byr.readVarInt(), byr.readVarInt());
		case 88:
			return new EnumNameValue(byr.readVarInt(), byr.readStringBytes());
		case 90: {
			// Tags 90 to 99 come in pairs. Even tags read the owner type as an unsigned byte and
			// odd tags as an unsigned short; the width of the id, and whether it becomes an
			// IntegerValue or a LongValue, depend on the pair.
			int ownerType = byr.readUByte();
			Value id = new IntegerValue(byr.readUInt());
			return new RefValue(ownerType, id);
		}
		case 91: {
			int ownerType = byr.readUShort();
			Value id = new IntegerValue(byr.readUInt());
			return new RefValue(ownerType, id);
		}
		case 92: {
			int ownerType = byr.readUByte();
			Value id = new IntegerValue(byr.readInt());
			return new RefValue(ownerType, id);
		}
		case 93: {
			int ownerType = byr.readUShort();
			Value id = new IntegerValue(byr.readInt());
			return new RefValue(ownerType, id);
		}
		case 94: {
			int ownerType = byr.readUByte();
			Value id = new LongValue(byr.readUInt());
			return new RefValue(ownerType, id);
		}
		case 95: {
			int ownerType = byr.readUShort();
			Value id = new LongValue(byr.readUInt());
			return new RefValue(ownerType, id);
		}
		case 96: {
			int ownerType = byr.readUByte();
			Value id = new LongValue(byr.readInt());
			return new RefValue(ownerType, id);
		}
		case 97: {
			int ownerType = byr.readUShort();
			Value id = new LongValue(byr.readInt());
			return new RefValue(ownerType, id);
		}
		case 98: {
			int ownerType = byr.readUByte();
			Value id = new LongValue(byr.readLong());
			return new RefValue(ownerType, id);
		}
		case 99: {
			int ownerType = byr.readUShort();
			Value id = new LongValue(byr.readLong());
			return new RefValue(ownerType, id);
		}
		case 100: {
			int ownerType = byr.readVarInt();
			// The id is a full tagged value, read recursively.
			Value id = readValue(byr);
			return new RefValue(ownerType, id);
		}
		case 102:
			return IntValue.of(byr.readVarInt());
		case 103:
			// Tags 103 and 104 rebuild a KeyDataValue through encodeInt rather than reading its
			// bytes.
			return encodeInt(byr.readUByte());
		case 104:
			return encodeInt(byr.readUShort());
		case 105:
			return SpecialValue.of(byr.readUByte());
		case 106:
			return MaxValue.INSTANCE;
		case 107:
			// Consumes one byte and yields null, so callers of readValue must allow a null result.
			byr.skip(1);
			return null;
		case 108: {
			long id = byr.readLong();
			// With a resolver on the reader, the id is resolved to the stored object; without one,
			// it stays a LongRefValue.
			var vr = byr.getValueResolver();
			if (vr != null)
				return (Value)vr.resolve(id);
			return new LongRefValue(id);
		}
		case 112:
			// Tags 112 to 116 are arrays of tag - 110 elements, that is 2 to 6; tag 117 reads the
			// count first.
			return new ValueArray(2, byr);
		case 113:
			return new ValueArray(3, byr);
		case 114:
			return new ValueArray(4, byr);
		case 115:
			return new ValueArray(5, byr);
		case 116:
			return new ValueArray(6, byr);
		case 117:
			return new ValueArray(byr.readVarInt(), byr);
		case 120:
			return PairValue.readFrom(byr);
		case 121: {
			SortValueUtil sev = SortValueUtil.read(byr);
			// A trailing boolean decides whether the unwrapped value or the wrapper is returned.
			return byr.readBoolean() ? sev.unwrap() : sev;
		}
		case 122:
			return PairValue2.read(byr);
		case 123:
			return KeyDataValue.read(byr);
		case 124:
			return UpdateRecord.read(byr);
		case 125:
			return ChangeRecord.read(byr);
		case 126:
			return SortedCursorUnit.read(byr);
		}
		throw new InternalException();
	}
	
	/**
	 * Writes v as a varint followed by one zero byte, and wraps those bytes with a NullValue key.
	 */
	static KeyDataValue encodeInt(int v) {
		ExtByteWriter ebw = new ExtByteWriter(8);
		ebw.writeVarInt(v);
		ebw.writeByte(0);
		return new KeyDataValue(NullValue.INSTANCE, ebw.toByteArray());
	}
	
	public static Value readAtOffset(ByteReader byr, int offset) {
		// Moves the reader's position, so any earlier position the caller held is lost.
		byr.setPosition(offset);
		return readValue(byr);
	}
	
	public static void skipRepeated(ByteReader byr, int p) {
		// The do-while skips at least one value even when p is 0 or less, which is why tag 117 in
		// skipComplex checks n > 0 before calling it.
		do
			skipTagged(byr.readUByte(), byr);
		while (--p > 0);
	}
	
	public static void skipTagged(int tag, ByteReader byr) {
		// The tag comes from readUByte as 0 to 255, which keeps it inside the 256-entry table.
		int p;
		if ((p = tagFamily[tag]) >= 0)
			byr.skip(p);
		else
			skipComplex(tag, byr);
	}
	
	public static void skipRepeatedTagged(ByteReader byr, int p) {
		// Same loop as skipRepeated, but it goes through skipTaggedValue.
		do
			skipTaggedValue(byr.readUByte(), byr);
		while (--p > 0);
	}
	
	/**
	 * Uses the same table as skipTagged.
	 */
	public static void skipTaggedValue(int tag, ByteReader byr) {
		int p;
		if ((p = tagFamily[tag]) >= 0)
			byr.skip(p);
		else
			skipComplex(tag, byr);
	}

	/**
	 * Each case consumes what readByCode or readValueWithTag reads for that tag. A tag that has
	 * neither a fixed size in tagFamily nor a case here throws InternalException when skipped.
	 */
	static void skipComplex(int tag, ByteReader byr) {
		switch (tag) {
		case 46:
		case 191:
		case 255:
			// Payloads whose length tagFamily doesn't fix: BigInteger tag 46 and payload tags 191
			// and 255.
			byr.skipMarker();
			break;
		case 71:
			byr.skip();
			byr.skipMarker();
			break;
		case 86:
		case 87:
			// Two skip calls, matching the two readVarInt calls that readByCode makes for these
			// tags.
			byr.skip();
			byr.skip();
			break;
		case 88:
			byr.skip();
			skipRepeated(byr, 1);
			break;
		case 100:
			// The owner-type varint, then the nested id value.
			byr.skip();
			skipRepeated(byr, 1);
			break;
		case 102:
			byr.skip();
			break;
		case 107:
			byr.skip(1);
			break;
		case 112:
		case 113:
		case 114:
		case 115:
		case 116:
			// tag - 110 gives the element count: 112 skips 2 values and 116 skips 6.
			skipRepeated(byr, tag - 110);
			break;
		case 117: {
			int n = byr.readVarInt();
			if (n > 0)
				skipRepeated(byr, n);
			break;
		}
		case 120:
		case 122:
			skipRepeated(byr, 2);
			break;
		case 121: {
			// One nested value followed by four single bytes.
			skipRepeated(byr, 1);
			int i = 4;
			while (i-- > 0)
				byr.skip(1);
			break;
		}
		case 123:
			// The key (a null key is its single tag byte), then the length and the bytes.
			skipRepeated(byr, 1);
			byr.skipMarker();
			break;
		case 124:
			byr.skip(1);
			byr.skip();
			skipRepeated(byr, 1);
			break;
		case 125:
			byr.skip(1);
			skipRepeated(byr, 1);
			byr.skip();
			// The trailing marker is present only when the flag read here is true.
			if (byr.readBoolean())
				byr.skipMarker();
			break;
		case 126:
			byr.skip();
			skipRepeated(byr, 1);
			break;
		default:
			throw new InternalException();
		}
	}
	
	public static Value fromHex(String str) {
		// Parses uppercase hex, two digits per byte with the high digit first, then decodes the
		// bytes as one tagged value. An odd-length string leaves the low half of its last byte
		// zero.
		char[] chars = str.toCharArray();
		byte[] data = new byte[(chars.length + 1) / 2];
		for (int i=0; i < chars.length; i++) {
			char ch = chars[i];
			// Maps '0' to '9' to 0 to 9, and 'A' upward from 10; for example, '1' then 'A' make (1
			// << 4) + 10 = 26.
			int v = ch - (ch <= '9' ? '0' : ('A' - 10));
			data[i / 2] += (i % 2 == 0) ? (v << 4) : v;
		}
		return ValueUtil.readValue(new ByteReader(data));
	}
	
}
