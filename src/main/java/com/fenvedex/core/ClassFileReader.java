package com.fenvedex.core;

import java.util.Arrays;

/**
 * A class file read into its parts (constant pool, fields, methods and their attributes), which
 * the enhancer changes (added interfaces, fields, methods and constants; patched code) and writes
 * back as a new class file.
 */
public final class ClassFileReader {

	/** The class annotations that make a class persistable, in descriptor form. */
	static final String[] PERSISTENCE_ANNOTATIONS = {
		"Ljakarta/persistence/Entity;", "Ljakarta/persistence/Embeddable;", "Ljakarta/persistence/MappedSuperclass;",
		"Ljavax/jdo/annotations/PersistenceCapable;", "Ljavax/jdo/annotations/EmbeddedOnly;"
	};

	final byte[] bytes;
	final int minorVersion;
	final int majorVersion;
	final ConstantPool constantPool;
	final int accessFlags;
	final int thisClass;
	final int superClass;
	int[] interfaces;
	final ObjectList fields = new ObjectList(16);   // <FieldEntry>
	final ObjectList methods = new ObjectList(16);  // <MethodInfo>
	final int attributesStart;                      // the class attributes, to the end of the file

	/**
	 * Reads the header, constant pool and interfaces. Each field is kept as a copy of its complete
	 * bytes, and each method attribute is copied on its own. The class attributes stay in the
	 * original array from attributesStart. Throws InternalException when the first four bytes are
	 * not the class file magic.
	 */
	public ClassFileReader(byte[] bytes) {
		this.bytes = bytes;
		if (readInt(bytes, 0) != 0xCAFEBABE) {
			throw new InternalException("Not a class file");
		}
		minorVersion = readUnsignedShort(bytes, 4);
		majorVersion = readUnsignedShort(bytes, 6);
		// The constant pool starts at offset 8, after the magic (4 bytes), the minor version (2)
		// and the major version (2).
		constantPool = new ConstantPool(bytes, 8);
		int pos = constantPool.end;
		accessFlags = readUnsignedShort(bytes, pos);
		thisClass = readUnsignedShort(bytes, pos + 2);
		superClass = readUnsignedShort(bytes, pos + 4);
		int n = readUnsignedShort(bytes, pos + 6);
		pos += 8;
		interfaces = new int[n];
		for (int i = 0; i < n; i++, pos += 2) {
			interfaces[i] = readUnsignedShort(bytes, pos);
		}
		n = readUnsignedShort(bytes, pos);
		pos += 2;
		while (n-- > 0) {
			int start = pos;
			// A field_info holds access, name and descriptor (6 bytes), then its attributes;
			// skipping them gives the end of the field.
			pos = skipAttributes(pos + 6);
			fields.add(new FieldEntry(readUnsignedShort(bytes, start + 2), readUnsignedShort(bytes, start + 4),
					Arrays.copyOfRange(bytes, start, pos)));
		}
		n = readUnsignedShort(bytes, pos);
		pos += 2;
		while (n-- > 0) {
			MethodInfo method = new MethodInfo(this, readUnsignedShort(bytes, pos), readUnsignedShort(bytes, pos + 2),
					readUnsignedShort(bytes, pos + 4));
			int count = readUnsignedShort(bytes, pos + 6);
			pos += 8;
			while (count-- > 0) {
				// An attribute is a 2-byte name index, a 4-byte length, then its bytes; a length
				// of 10 makes the entry span 16 bytes.
				int length = readInt(bytes, pos + 2);
				method.addAttribute(readUnsignedShort(bytes, pos), Arrays.copyOfRange(bytes, pos + 6, pos + 6 + length), pos);
				pos += 6 + length;
			}
			methods.add(method);
		}
		// Everything from here to the end is written back unchanged and refers to constant pool
		// indexes. Existing constants must therefore keep their indexes.
		attributesStart = pos;
	}

	/**
	 * pos is the offset of an attributes_count; returns the offset just past the last attribute.
	 */
	int skipAttributes(int pos) {
		int count = readUnsignedShort(bytes, pos);
		pos += 2;
		while (count-- > 0) {
			pos += 6 + readInt(bytes, pos + 2);
		}
		return pos;
	}

	// Big-endian access to class file bytes

	public static int readUnsignedShort(byte[] b, int pos) {
		// The & 0xFF masks stop sign extension; bytes 0x01, 0xFF give 511, not -1.
		return ((b[pos] & 0xFF) << 8) | (b[pos + 1] & 0xFF);
	}

	public static int readInt(byte[] b, int pos) {
		return ((b[pos] & 0xFF) << 24) | ((b[pos + 1] & 0xFF) << 16) | ((b[pos + 2] & 0xFF) << 8) | (b[pos + 3] & 0xFF);
	}

	/**
	 * Only the low 16 bits of value are written.
	 */
	public static void writeShort(byte[] b, int pos, int value) {
		b[pos] = (byte) (value >> 8);
		b[pos + 1] = (byte) value;
	}

	// Reading

	/** The original class file. */
	public byte[] getBytes() {
		return bytes;
	}

	/** The class name in internal (slash) form, e.g. "a/b/C". */
	public String getClassName() {
		return constantPool.getClassName(thisClass);
	}

	/** The internal name of the class, the form used in the constant pool. */
	public String getInternalName() {
		return constantPool.getClassName(thisClass);
	}

	/** The internal name of the super class (null for java.lang.Object). */
	public String getSuperclassName() {
		// Per the class file format, index 0 appears only for java.lang.Object.
		return (superClass != 0) ? constantPool.getClassName(superClass) : null;
	}

	public ConstantPool getConstantPool() {
		return constantPool;
	}

	public int getMajorVersion() {
		return majorVersion;
	}

	public int getAccessFlags() {
		return accessFlags;
	}

	public boolean isAbstract() {
		// 0x0400 is ACC_ABSTRACT.
		return (accessFlags & 0x0400) != 0;
	}

	/** The methods of the class file, as read. */
	public ObjectList getMethods() {
		return methods;
	}

	/**
	 * A class can be enhanced unless it is an interface, an annotation, an enum or a module, or is
	 * enhanced already (it has the version checksum field that the enhancer adds).
	 */
	public boolean isEnhanceable() {
		// ACC_INTERFACE, ACC_ANNOTATION, ACC_ENUM and ACC_MODULE.
		if ((accessFlags & (0x0200 | 0x2000 | 0x4000 | 0x8000)) != 0) {
			return false;
		}
		return findFieldDescriptor("__odbVersionCrc") == null;
	}

	/**
	 * Returns true if the class file refers to a class annotation that makes a class persistable
	 * (a quick test before a class is loaded for enhancement).
	 */
	public boolean hasPersistenceAnnotation() {
		for (String s : PERSISTENCE_ANNOTATIONS) {
			// A plain match on constant pool text, so any use of the descriptor in the pool
			// counts, not just a class annotation.
			if (constantPool.containsUtf8(s)) {
				return true;
			}
		}
		return false;
	}

	/** The descriptor of a field declared in this class, or null. */
	public String findFieldDescriptor(String name) {
		for (int i = 0; i < fields.size(); i++) {
			FieldEntry f = (FieldEntry) fields.get(i);
			if (name.equals(constantPool.getUtf8(f.nameIndex))) {
				return constantPool.getUtf8(f.descriptorIndex);
			}
		}
		return null;
	}

	/** The descriptor of a method declared in this class, by name and descriptor prefix, or null. */
	public String findMethodDescriptor(String name, String prefix) {
		for (int i = 0; i < methods.size(); i++) {
			MethodInfo m = (MethodInfo) methods.get(i);
			// The first match in declaration order wins; the prefix "(" matches every overload.
			if (name.equals(m.getName()) && m.getDescriptor().startsWith(prefix)) {
				return m.getDescriptor();
			}
		}
		return null;
	}

	// Changing

	/** Adds an interface, by internal name, unless the class implements it already. */
	public void addInterface(String internalName) {
		// Interfaces are compared by name, so an interface the class already has is not added
		// twice.
		for (int i : interfaces) {
			if (internalName.equals(constantPool.getClassName(i))) {
				return;
			}
		}
		interfaces = Arrays.copyOf(interfaces, interfaces.length + 1);
		interfaces[interfaces.length - 1] = constantPool.addClass(internalName);
	}

	/**
	 * Adds a field; a static final field may get a constant value (a Long or an Integer).
	 */
	public void addField(int access, String name, String descriptor, Object constantValue) {
		Buffer out = new Buffer(16);
		int nameIndex = constantPool.addUtf8(name);
		int descriptorIndex = constantPool.addUtf8(descriptor);
		out.writeShort(access);
		out.writeShort(nameIndex);
		out.writeShort(descriptorIndex);
		if (constantValue == null) {
			out.writeShort(0);
		} else {
			out.writeShort(1);
			out.writeShort(constantPool.addUtf8("ConstantValue"));
			// A ConstantValue attribute's length is always 2: one constant pool index.
			out.writeInt(2);
			// A Long gives a long constant; any other value is cast to Integer and fails with
			// ClassCastException if it is not one.
			out.writeShort((constantValue instanceof Long) ? constantPool.addLong(((Long) constantValue).longValue())
					: constantPool.addInteger(((Integer) constantValue).intValue()));
		}
		fields.add(new FieldEntry(nameIndex, descriptorIndex, out.toByteArray()));
	}

	public void addMethod(MethodInfo method) {
		methods.add(method);
	}

	/**
	 * Writes the class file with its changes.
	 */
	public byte[] toByteArray() {
		// The 4096 bytes of headroom cover typical additions; the buffer grows anyway if needed.
		Buffer out = new Buffer(bytes.length + 4096);
		out.writeInt(0xCAFEBABE);
		out.writeShort(minorVersion);
		out.writeShort(majorVersion);
		// The methods are written first (into their own buffer), since they may add constants.
		Buffer body = new Buffer(bytes.length + 4096);
		body.writeShort(methods.size());
		for (int i = 0; i < methods.size(); i++) {
			((MethodInfo) methods.get(i)).write(body);
		}
		// The pool is written only now, so that it includes the constants added while the methods
		// were written.
		constantPool.write(out);
		out.writeShort(accessFlags);
		out.writeShort(thisClass);
		out.writeShort(superClass);
		out.writeShort(interfaces.length);
		for (int i : interfaces) {
			out.writeShort(i);
		}
		out.writeShort(fields.size());
		for (int i = 0; i < fields.size(); i++) {
			byte[] b = ((FieldEntry) fields.get(i)).content;
			out.write(b, 0, b.length);
		}
		// body starts with the method count.
		out.write(body.getBuffer(), 0, body.getLength());
		// The class attributes are copied unchanged from the original file.
		out.write(bytes, attributesStart, bytes.length - attributesStart);
		return out.toByteArray();
	}

	/** A field of the class file: its name and descriptor, and its bytes as written. */
	static final class FieldEntry {
		final int nameIndex;
		final int descriptorIndex;
		final byte[] content;

		FieldEntry(int nameIndex, int descriptorIndex, byte[] content) {
			this.nameIndex = nameIndex;
			this.descriptorIndex = descriptorIndex;
			this.content = content;
		}
	}

	/**
	 * A growing buffer of big-endian values, the byte order of class files.
	 */
	public static final class Buffer {
		byte[] buffer;
		int length;

		public Buffer(int capacity) {
			buffer = new byte[Math.max(capacity, 16)];
		}

		/**
		 * Grows to at least double: a full 16-byte buffer that needs 2 more bytes becomes 32; one
		 * at length 15 that needs 40 becomes 55.
		 */
		void reserve(int n) {
			if (length + n > buffer.length) {
				buffer = Arrays.copyOf(buffer, Math.max(buffer.length * 2, length + n));
			}
		}

		public void writeByte(int value) {
			reserve(1);
			buffer[length++] = (byte) value;
		}

		public void writeShort(int value) {
			reserve(2);
			buffer[length++] = (byte) (value >> 8);
			buffer[length++] = (byte) value;
		}

		public void writeInt(int value) {
			writeShort(value >>> 16);
			writeShort(value & 0xFFFF);
		}

		public void writeLong(long value) {
			writeInt((int) (value >>> 32));
			writeInt((int) value);
		}

		public void write(byte[] b, int offset, int len) {
			reserve(len);
			System.arraycopy(b, offset, buffer, length, len);
			length += len;
		}

		public int getLength() {
			return length;
		}

		/**
		 * The backing array may be longer than the data; read only getLength() bytes.
		 */
		public byte[] getBuffer() {
			return buffer;
		}

		public byte[] toByteArray() {
			return Arrays.copyOf(buffer, length);
		}
	}
}
