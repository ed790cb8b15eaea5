package com.fenvedex.core;

import java.nio.charset.StandardCharsets;

/**
 * The constant pool of a class file: the entries read from the file, by index, and the entries
 * that the enhancer adds after them (each added once).
 */
public final class ConstantPool {

	static final int UTF8 = 1, INTEGER = 3, FLOAT = 4, LONG = 5, DOUBLE = 6, CLASS = 7, STRING = 8,
			FIELD_REF = 9, METHOD_REF = 10, INTERFACE_METHOD_REF = 11, NAME_AND_TYPE = 12,
			METHOD_HANDLE = 15, METHOD_TYPE = 16, DYNAMIC = 17, INVOKE_DYNAMIC = 18, MODULE = 19, PACKAGE = 20;

	final byte[] bytes;       // the class file
	final int start;          // where the entries start (after the count)
	final int end;            // where the entries read from the file end
	/**
	 * Index 0 is never used, so the entries are 1..count-1. Adding entries increases count.
	 */
	int count;                // the count field: the number of slots + 1
	int[] offsets;            // by index, the offset of the entry (its tag) in bytes
	String[] strings;         // by index, decoded UTF8 entries

	/** The added entries, and their indexes by key. */
	final ClassFileReader.Buffer added = new ClassFileReader.Buffer(256);
	final ObjectHashMap addedKeys = new ObjectHashMap(31, 0.5f);
	final ObjectList addedStrings = new ObjectList(16);

	ConstantPool(byte[] bytes, int pos) {
		this.bytes = bytes;
		count = ClassFileReader.readUnsignedShort(bytes, pos);
		pos += 2;
		start = pos;
		// Leaves room for 16 added entries before the arrays must grow.
		offsets = new int[count + 16];
		strings = new String[count + 16];
		for (int i = 1; i < count; i++) {
			offsets[i] = pos;
			int tag = bytes[pos] & 0xFF;
			switch (tag) {
				case UTF8:
					int len = ClassFileReader.readUnsignedShort(bytes, pos + 1);
					// Only UTF8 entries are decoded. All other indexes keep a null string.
					strings[i] = decode(bytes, pos + 3, len);
					pos += 3 + len;
					break;
				case INTEGER: case FLOAT: case FIELD_REF: case METHOD_REF: case INTERFACE_METHOD_REF:
				case NAME_AND_TYPE: case DYNAMIC: case INVOKE_DYNAMIC:
					pos += 5;
					break;
				case LONG: case DOUBLE:
					pos += 9;
					// The second slot has no entry, so its offset stays 0.
					i++; // takes two slots
					break;
				case CLASS: case STRING: case METHOD_TYPE: case MODULE: case PACKAGE:
					pos += 3;
					break;
				case METHOD_HANDLE:
					pos += 4;
					break;
				default:
					throw new InternalException("Invalid constant pool tag " + tag + " at " + pos);
			}
		}
		// Offsets are set only here, for entries read from the file. end separates those entries
		// from the added ones.
		end = pos;
	}

	/** Decodes a modified UTF-8 string. */
	static String decode(byte[] b, int pos, int len) {
		// Each char takes at least one byte, so len chars is always enough.
		char[] chars = new char[len];
		int n = 0;
		int last = pos + len;
		while (pos < last) {
			int c = b[pos++] & 0xFF;
			if (c < 0x80) {
				chars[n++] = (char) c;
			} else if ((c & 0xE0) == 0xC0) {
				chars[n++] = (char) (((c & 0x1F) << 6) | (b[pos++] & 0x3F));
			} else {
				chars[n++] = (char) (((c & 0x0F) << 12) | ((b[pos++] & 0x3F) << 6) | (b[pos++] & 0x3F));
			}
		}
		return new String(chars, 0, n);
	}

	/** Encodes a string in modified UTF-8. */
	static byte[] encode(String s) {
		ClassFileReader.Buffer w = new ClassFileReader.Buffer(s.length() + 8);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// NUL is written as the two bytes C0 80, so no zero byte appears. For example, 'é'
			// (0xE9) gives C3 A9.
			if (c != 0 && c < 0x80) {
				w.writeByte(c);
			} else if (c < 0x800) {
				w.writeByte(0xC0 | (c >> 6));
				w.writeByte(0x80 | (c & 0x3F));
			} else {
				// Chars of 0x800 and above take three bytes. Surrogates are encoded one by one, so
				// no four-byte form appears, which matches decode.
				w.writeByte(0xE0 | (c >> 12));
				w.writeByte(0x80 | ((c >> 6) & 0x3F));
				w.writeByte(0x80 | (c & 0x3F));
			}
		}
		return w.toByteArray();
	}

	// Reading

	int tagOf(int index) {
		return bytes[offsets[index]] & 0xFF;
	}

	int u2(int index, int at) {
		return ClassFileReader.readUnsignedShort(bytes, offsets[index] + at);
	}

	public String getUtf8(int index) {
		return strings[index];
	}

	/** The name of a CLASS entry, in internal (slash) form. */
	public String getClassName(int index) {
		return getUtf8(u2(index, 1));
	}

	/** The class name (internal form) of a field or method reference. */
	public String getMemberClassName(int refIndex) {
		return getClassName(u2(refIndex, 1));
	}

	/** The name of a field or method reference. */
	public String getMemberName(int refIndex) {
		return getUtf8(u2(u2(refIndex, 3), 1));
	}

	/** The descriptor of a field or method reference. */
	public String getMemberDescriptor(int refIndex) {
		return getUtf8(u2(u2(refIndex, 3), 3));
	}

	/** Returns true if a UTF8 entry of the pool (read from the file) equals s. */
	public boolean containsUtf8(String s) {
		for (int i = 1; i < count && i < strings.length; i++) {
			if (s.equals(strings[i])) {
				return true;
			}
		}
		return false;
	}

	// Adding

	int add(String key, int slots) {
		// The new entry takes the old count as its index. For example, with count 20 the first
		// added entry is 20 and count becomes 21, or 22 for a long.
		int index = count;
		addedKeys.put(key, Integer.valueOf(index));
		count += slots;
		if (count >= offsets.length) {
			// Both arrays grow to twice the new count and keep the same length.
			int[] o = new int[count * 2];
			System.arraycopy(offsets, 0, o, 0, offsets.length);
			offsets = o;
			String[] s = new String[count * 2];
			System.arraycopy(strings, 0, s, 0, strings.length);
			strings = s;
		}
		return index;
	}

	Integer find(String key) {
		return (Integer) addedKeys.get(key);
	}

	public int addUtf8(String s) {
		String key = "U" + s;
		Integer found = find(key);
		if (found != null) {
			return found.intValue();
		}
		// Reuses a UTF8 entry of the file with the same text. offsets[i] != 0 excludes the second
		// slots of longs and doubles.
		for (int i = 1; i < count; i++) {
			if (i < strings.length && s.equals(strings[i]) && offsets[i] != 0 && offsets[i] < end) {
				// Records the match under the key, so the scan runs at most once per string.
				addedKeys.put(key, Integer.valueOf(i));
				return i;
			}
		}
		byte[] b = encode(s);
		added.writeByte(UTF8);
		added.writeShort(b.length);
		added.write(b, 0, b.length);
		int index = add(key, 1);
		// Storing the string lets getUtf8 answer for added entries too.
		strings[index] = s;
		return index;
	}

	int addRef(int tag, String prefix, int a, int b) {
		// The key holds the prefix and the operand indexes, e.g. "M12:34". One-operand entries
		// pass b = -1 ("C12:-1"), and -1 is not written.
		String key = prefix + a + ":" + b;
		Integer found = find(key);
		if (found != null) {
			return found.intValue();
		}
		// Bytes are appended in the same order as indexes are handed out, so write produces
		// entries that match their indexes.
		added.writeByte(tag);
		added.writeShort(a);
		if (b >= 0) {
			added.writeShort(b);
		}
		return add(key, 1);
	}

	/** A CLASS entry of an internal name (or array descriptor). */
	public int addClass(String internalName) {
		return addRef(CLASS, "C", addUtf8(internalName), -1);
	}

	public int addString(String s) {
		return addRef(STRING, "S", addUtf8(s), -1);
	}

	public int addNameAndType(String name, String descriptor) {
		return addRef(NAME_AND_TYPE, "N", addUtf8(name), addUtf8(descriptor));
	}

	public int addFieldRef(String className, String name, String descriptor) {
		return addRef(FIELD_REF, "F", addClass(className), addNameAndType(name, descriptor));
	}

	public int addMethodRef(String className, String name, String descriptor) {
		return addRef(METHOD_REF, "M", addClass(className), addNameAndType(name, descriptor));
	}

	public int addInterfaceMethodRef(String className, String name, String descriptor) {
		return addRef(INTERFACE_METHOD_REF, "I", addClass(className), addNameAndType(name, descriptor));
	}

	public int addInteger(int value) {
		String key = "i" + value;
		Integer found = find(key);
		if (found != null) {
			return found.intValue();
		}
		added.writeByte(INTEGER);
		added.writeInt(value);
		return add(key, 1);
	}

	public int addLong(long value) {
		String key = "l" + value;
		Integer found = find(key);
		if (found != null) {
			return found.intValue();
		}
		added.writeByte(LONG);
		added.writeLong(value);
		return add(key, 2);
	}

	/** Writes the count and all the entries, those of the file and the added ones. */
	void write(ClassFileReader.Buffer out) {
		// Write only after all adds, because count must include the added slots.
		out.writeShort(count);
		out.write(bytes, start, end - start);
		out.write(added.getBuffer(), 0, added.getLength());
	}
}
