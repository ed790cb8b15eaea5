/*
 * Writes type references into one buffer and reads them back in order, so each read must stop
 * exactly where the next one starts. It then resolves a parameterized reference against an XML
 * schema config to check that flag bits and class renames are taken from its arguments. Last, it
 * feeds mixed stored values to the int and long read helpers and counts the failure points they
 * record. The two nested stubs are the smallest writer and reader that let primitive helpers and
 * array types run: TestReader sends each primitive read back to the matching static helper and
 * keeps failure positions in a list.
 */
package com.fenvedex.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.fenvedex.spi.OMember;
import com.fenvedex.spi.OReader;
import com.fenvedex.spi.OType;
import com.fenvedex.spi.OWriter;
import com.fenvedex.spi.TrackableSysType;
import com.fenvedex.spi.Tracker;

import java.sql.Time;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Type references read back by their tag as written; flags and renames reach nested references;
 * system types convert stored values and report the lossy ones.
 */
class TypeRefTest {

	@Test
	void everyKindReadsBackByItsTag() {
		// Three kinds go into the buffer back to back: a parameterized map with key and value
		// classes, a primitive array and a plain named class.
		TypeRef map = TypeRef.resolve(new TypeSpec(HashMap.class, java.sql.Date.class, String.class, null));
		TypeRef array = TypeRef.resolve(long[].class);
		TypeRef named = TypeRef.resolve(TypeRefTest.class);

		ExtByteWriter w = new ExtByteWriter();
		map.writeTo(w);
		array.writeTo(w);
		named.writeTo(w);
		ByteReader r = new ByteReader(w.toByteArray());

		TypeRef map2 = TypeRef.read(r);
		assertEquals(map, map2);
		// Equality alone would not show that the arguments kept their order, so the rendered type
		// name is checked as well.
		assertEquals("java.util.HashMap<java.sql.Date,java.lang.String>", map2.getTypeName());
		assertEquals(array, TypeRef.read(r));
		TypeRef named2 = TypeRef.read(r);
		assertEquals(named, named2);
		assertEquals(TypeRefTest.class.getName(), named2.getClassName());
		// Position equal to limit shows that the three reads used every written byte, with nothing
		// left over and nothing read past the end.
		assertEquals(r.getLimit(), r.getPosition());
	}

	@Test
	void flagsAndRenamesReachTheArguments() {
		// java.sql.Date keys add 0x4000, Time values 0x2000
		TypeRef map = TypeRef.resolve(new TypeSpec(HashMap.class, java.sql.Date.class, Time.class, null));
		// Starting from 0, the result holds only the bits the two arguments add: 0x4000 | 0x2000 =
		// 0x6000.
		assertEquals(0x4000 | 0x2000, map.applyFlags(0));

		// The config is a schema holding package com.old, whose class A has new-name B, so a
		// reference to com.old.A should become com.old.B.
		XmlNode config = new XmlNode("schema");
		XmlNode pkg = new XmlNode("package");
		pkg.setAttribute("name", "com.old");
		XmlNode cls = new XmlNode("class");
		cls.setAttribute("name", "A");
		cls.setAttribute("new-name", "B");
		pkg.appendChild(cls);
		config.appendChild(pkg);

		// Only the second argument names a class and the first is null, so the rename is found
		// inside the arguments, not on the list reference itself.
		TypeRef list = new ParameterizedType2(TypeMapper.kindOf(List.class), null, new StringValue2("com.old.A"));
		TypeRef renamed = list.resolve(config);
		// A rename yields a new reference; the original is left as it was.
		assertNotSame(list, renamed);
		assertEquals("com.old.B", ((ParameterizedType2) renamed).getSecondArg().getClassName());
		// Resolving the renamed reference again returns the same instance, so nothing is renamed
		// or rebuilt a second time.
		assertSame(renamed, renamed.resolve(config));
	}

	@Test
	void systemTypesConvertStoredValues() {
		TestWriter w = new TestWriter();
		// Four stored values in a row: a 64-bit integer too wide for int, a double with a
		// fraction, a numeric string, and an int array written through its array type.
		w.writeSInt64Value(1L << 40);
		w.writeDoubleValue(2.5);
		StringValue.of("42").writeTo(w);
		new IntType().getArrayType().writeStrictly(new int[] { 0, -1, 70000 }, w);

		TestReader r = new TestReader(w.toByteArray());
		// The int reader keeps only the low 32 bits: (int) (1L << 40) is 0 because bit 40 lies
		// above them, and the loss adds one failure point.
		assertEquals((int) (1L << 40), IntType.readInt(r));
		assertEquals(1, r.getFailurePoints().length);
		// Reading 2.5 as a long gives 2 and drops the fraction, which records a second failure.
		assertEquals(2L, LongType.readLong(r));
		assertEquals(2, r.getFailurePoints().length);
		// The string "42" converts exactly to 42, so the count stays at two.
		assertEquals(42, IntType.readInt(r));
		assertEquals(2, r.getFailurePoints().length);
		// Elements of -1 and 70000 check that negative values and values beyond 16 bits come back
		// unchanged.
		assertArrayEquals(new int[] { 0, -1, 70000 }, (int[]) new IntType().getArrayType().readStrictly(r));
		assertEquals(r.getLimit(), r.getPosition());
	}

	/**
	 * Elements are written strictly by their own type, setMemberFlags returns 0 whatever it is
	 * given, and validation is turned off.
	 */
	static final class TestWriter extends OWriter {
		@Override
		public void writeElement(OType type, Object value) {
			type.writeStrictly(value, this);
		}

		@Override
		public int setMemberFlags(int flags) {
			return 0;
		}

		@Override
		public boolean shouldValidate() {
			return false;
		}

		@Override
		public void setUntrackable() {
		}
	}

	/** Reads values only; records failure points. */
	static final class TestReader extends OReader {
		final IntArrayList failures = new IntArrayList(4);

		TestReader(byte[] bytes) {
			setBytes(bytes);
		}

		/**
		 * Stores the reader position at the moment the failure is reported.
		 */
		@Override public void addFailurePoint() { failures.add(position); }
		@Override public int[] getFailurePoints() { return failures.toArray(); }
		@Override public boolean readBooleanValue() { return BoolType.readBoolean(this); }
		@Override public byte readSByteValue() { return ByteType.readByte(this); }
		@Override public char readCharValue() { return CharType.readChar(this); }
		@Override public short readSInt16Value() { return ShortType.readShort(this); }
		@Override public int readSInt32Value() { return IntType.readInt(this); }
		@Override public long readSInt64Value() { return LongType.readLong(this); }
		@Override public float readFloatValue() { return FloatType.readFloat(this); }
		@Override public double readDoubleValue() { return DoubleType.readDouble(this); }
		@Override public String readStringValue() { return StringType.readString(this); }
		@Override public void setOwnerTracker(Tracker owner) { }
		@Override public Tracker getOwnerTracker() { return null; }
		@Override public void setOwnerMember(OMember owner) { }
		@Override public OMember getOwnerMember() { return null; }
		@Override public int setMemberFlags(int flags) { return 0; }
		@Override public boolean isDependentMember() { return false; }
		@Override public void setPendingContentEnabled(boolean enabled) { }
		@Override public boolean isPendingContentEnabled() { return false; }
		@Override public boolean isEmbeddedCirclesEnabled() { return false; }
		@Override public void setUntrackable() { }
		/**
		 * These tests read only primitive values, so element and completion reads are not
		 * supported.
		 */
		@Override public Object readElement() { throw new UnsupportedOperationException(); }
		@Override public Object completeRead(int tag) { throw new UnsupportedOperationException(); }
		@Override public void addEmbeddedToStack(Object obj) { }
		@Override public void registerSortedCollection(TrackableSysType collection) { }
		@Override public void completeLoad() { }
	}
}
