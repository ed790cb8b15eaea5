package com.fenvedex.core;

/**
 * The code that the enhancer generates for one persistent member of a class: its static get and
 * set accessors (which replace the GETFIELD and PUTFIELD instructions of the class and call the
 * tracker of the object first), and the pieces of the member methods of TrackableUserType that
 * read, write, box and convert its value.
 */
final class FieldAccessor {

	static final String TRACKER = "com/fenvedex/spi/Tracker";
	static final String TRACKER_DESC = "L" + TRACKER + ";";
	static final String TRACKER_FIELD = "__odbTracker";

	final ClassEnhancer enhancer;
	final FieldDef field;
	int memberIx;

	String name;          // the field name
	String descriptor;    // the field (or property) type descriptor
	boolean hasField;     // false for a property with no field of its name
	int fieldRef;         // the FIELDREF of the field, or 0

	/**
	 * @param memberIx the index of the member in its type (-1: found by the enhancer)
	 */
	FieldAccessor(ClassEnhancer enhancer, FieldDef field, int memberIx) {
		this.enhancer = enhancer;
		this.field = field;
		// A negative index means the enhancer looks the member up by its field.
		this.memberIx = (memberIx >= 0) ? memberIx : enhancer.getMemberIndex(field);
		this.name = field.getName();
	}

	/**
	 * Finds the member in the class file: the field of its name, else (a property) the type of
	 * its get method.
	 */
	void prepare() {
		// Once the member is found, this returns at once; a member that was not found is searched
		// for again on every call.
		if (descriptor != null) {
			return;
		}
		ClassFileReader cf = enhancer.classFile;
		descriptor = cf.findFieldDescriptor(name);
		hasField = descriptor != null;
		if (!hasField && field.isProperty()) {
			String getter = cf.findMethodDescriptor(field.getGetterName(), "()");
			if (getter != null) {
				// This drops "()" from the getter descriptor, leaving its return type; for
				// example, "()Ljava/lang/String;" becomes "Ljava/lang/String;".
				descriptor = getter.substring(2);
			}
		}
	}

	/**
	 * The FIELDREF constant of the field, added to the constant pool if needed.
	 */
	int getFieldRef() {
		prepare();
		// A FIELDREF of 0 means none has been added yet; a property without a field always keeps
		// 0.
		if (fieldRef == 0 && hasField) {
			fieldRef = enhancer.constantPool.addFieldRef(enhancer.getClassName(), name, descriptor);
		}
		return fieldRef;
	}

	/**
	 * Ends the preparation: the accessor is recorded as the one of its member index, which the
	 * member methods use. A required member must be found in the class file.
	 */
	void complete(boolean required) {
		prepare();
		// When neither a field nor a getter was found, the descriptor stays null.
		if (descriptor == null) {
			if (required) {
				throw Messages.enhancementFailed.create(enhancer.getClassName() + "." + name);
			}
			return;
		}
		// Only a member found in the class file is registered as an accessor.
		enhancer.setAccessor(this);
	}

	/**
	 * Generates the static accessors of the field: a get accessor that calls the tracker of the
	 * object before the field is read (so its content is loaded first), and a set accessor that
	 * calls it before the field is set (so the change is tracked). An untracked accessor reads and
	 * writes the field only.
	 */
	void generate(boolean getter, boolean setter, boolean untracked) {
		prepare();
		if (!hasField) {
			return; // a property: the class accesses it through its methods
		}
		int ref = getFieldRef();
		String owner = enhancer.getClassName();
		char kind = descriptor.charAt(0);
		// Long and double take two stack and local slots, every other kind takes one.
		int size = slots(kind);
		if (getter) {
			enhancer.startCode();
			if (!untracked) {
				// The tracker is called before the field is read, so the content is loaded first.
				emitTrackerCall("accessMember");
			}
			enhancer.emit(0x2a); // aload_0
			enhancer.emitWithIndex(0xb4, ref); // getfield
			enhancer.emit(returnOp(kind));
			// The access flags 0x1009 are public, static and synthetic. The stack needs room for
			// the tracker call's two operands or the returned value, whichever is larger, and the
			// only local is the object.
			enhancer.addMethod(ClassEnhancer.getAccessorName(name, false), "(L" + owner + ";)" + descriptor,
					0x1009, Math.max(2, size), 1, null, null);
		}
		if (setter) {
			enhancer.startCode();
			if (!untracked) {
				emitTrackerCall("modifyMember");
			}
			enhancer.emit(0x2a); // aload_0
			// The new value is parameter 1, loaded with the instruction for its kind.
			enhancer.emitWithIndex(loadOp(kind), 1);
			enhancer.emitWithIndex(0xb5, ref); // putfield
			enhancer.emit(0xb1); // return
			// The stack holds the object plus the value; the locals hold the object plus the
			// value's slots, which is 3 for a long.
			enhancer.addMethod(ClassEnhancer.getAccessorName(name, true), "(L" + owner + ";" + descriptor + ")V",
					0x1009, Math.max(2, 1 + size), 1 + size, null, null);
		}
	}

	/** Calls Tracker.name(tracker of local 0, member index). */
	void emitTrackerCall(String method) {
		enhancer.emit(0x2a); // aload_0
		// The tracker field is read from local 0, then the member index is pushed for the static
		// Tracker call with signature (Tracker, int).
		enhancer.emitWithIndex(0xb4, enhancer.constantPool.addFieldRef(enhancer.getClassName(), TRACKER_FIELD, TRACKER_DESC));
		enhancer.pushInt(memberIx);
		enhancer.emitWithIndex(0xb8, enhancer.constantPool.addMethodRef(TRACKER, method, "(" + TRACKER_DESC + "I)V"));
	}

	// Pieces of the member methods (the object is local 0)

	/** Pushes the value of the member. */
	void emitLoad() {
		enhancer.emit(0x2a); // aload_0
		if (hasField) {
			enhancer.emitWithIndex(0xb4, getFieldRef());
		} else {
			// A property without a field is read through invokevirtual on its getter.
			enhancer.emitWithIndex(0xb6, enhancer.constantPool.addMethodRef(enhancer.getClassName(), field.getGetterName(), "()" + descriptor));
		}
	}

	/** Stores the value on the stack (above the object, which the caller pushed) into the member. */
	void emitStore() {
		if (hasField) {
			enhancer.emitWithIndex(0xb5, getFieldRef());
		} else {
			// The setter is called with invokevirtual, with the object below the value on the
			// stack.
			enhancer.emitWithIndex(0xb6, enhancer.constantPool.addMethodRef(enhancer.getClassName(), field.getSetterName(), "(" + descriptor + ")V"));
		}
	}

	/** Pushes the default value of the member type. */
	void emitDefault() {
		switch (descriptor.charAt(0)) {
			case 'J': enhancer.emit(0x09); break; // lconst_0
			case 'F': enhancer.emit(0x0b); break; // fconst_0
			case 'D': enhancer.emit(0x0e); break; // dconst_0
			case 'L': case '[': enhancer.emit(0x01); break; // aconst_null
			// boolean, byte, char, short and int all default to integer 0.
			default: enhancer.emit(0x03); // iconst_0
		}
	}

	/** Converts the value on the stack to an object (primitives are boxed). */
	void emitBox() {
		char kind = descriptor.charAt(0);
		String wrapper = wrapperOf(kind);
		// Reference and array kinds have no wrapper and stay as they are.
		if (wrapper != null) {
			enhancer.emitWithIndex(0xb8, enhancer.constantPool.addMethodRef(wrapper, "valueOf", "(" + kind + ")L" + wrapper + ";"));
		}
	}

	/** Converts the object on the stack to the member type. */
	void emitUnbox() {
		char kind = descriptor.charAt(0);
		switch (kind) {
			case 'Z':
				enhancer.checkCast("java/lang/Boolean");
				enhancer.emitWithIndex(0xb6, enhancer.constantPool.addMethodRef("java/lang/Boolean", "booleanValue", "()Z"));
				break;
			case 'C':
				enhancer.checkCast("java/lang/Character");
				enhancer.emitWithIndex(0xb6, enhancer.constantPool.addMethodRef("java/lang/Character", "charValue", "()C"));
				break;
			case 'L':
				// The class name is taken from the descriptor; for example, "Lpkg/Name;" becomes
				// "pkg/Name".
				enhancer.checkCast(descriptor.substring(1, descriptor.length() - 1));
				break;
			case '[':
				// For an array, checkcast takes the descriptor itself.
				enhancer.checkCast(descriptor);
				break;
			default:
				// Every other primitive is read through Number; for example, 'I' uses intValue.
				enhancer.checkCast("java/lang/Number");
				enhancer.emitWithIndex(0xb6, enhancer.constantPool.addMethodRef("java/lang/Number", numberMethodOf(kind), "()" + kind));
		}
	}

	/** Converts the primitive number on the stack to a long. */
	void emitToLong() {
		switch (descriptor.charAt(0)) {
			case 'J': break;
			case 'F': enhancer.emit(0x8c); break; // f2l
			case 'D': enhancer.emit(0x8f); break; // d2l
			// int, short, byte, char and boolean all widen with i2l.
			default: enhancer.emit(0x85); // i2l
		}
	}

	/** Converts the long on the stack to the primitive number type of the member. */
	void emitFromLong() {
		switch (descriptor.charAt(0)) {
			case 'J': break;
			case 'F': enhancer.emit(0x89); break; // l2f
			case 'D': enhancer.emit(0x8a); break; // l2d
			// The value is narrowed to int first, then to the member type, so it wraps into the
			// member's range; for example, 300L as a byte becomes 44.
			case 'B': enhancer.emit(0x88); enhancer.emit(0x91); break; // l2i, i2b
			case 'S': enhancer.emit(0x88); enhancer.emit(0x93); break; // l2i, i2s
			case 'C': enhancer.emit(0x88); enhancer.emit(0x92); break; // l2i, i2c
			default: enhancer.emit(0x88); // l2i
		}
	}

	boolean isNumber() {
		// boolean is not a number here.
		return "BSCIJFD".indexOf(descriptor.charAt(0)) >= 0;
	}

	boolean isPrimitive() {
		char kind = descriptor.charAt(0);
		return kind != 'L' && kind != '[';
	}

	/**
	 * Writes the member to the writer in local writerLocal, as the reflective members do: a
	 * primitive by its own write method, an object as an element of the type that typeLoader
	 * pushes, under the member flags of the field (the prior flags are kept in local flagLocal).
	 */
	void emitWrite(int writerLocal, Runnable typeLoader, int flagLocal) {
		String writer = "com/fenvedex/spi/OWriter";
		char kind = descriptor.charAt(0);
		// Primitives are written without changing the member flags.
		if (isPrimitive()) {
			enhancer.emitWithIndex(0x19, writerLocal); // aload
			emitLoad();
			enhancer.emitWithIndex(0xb6, enhancer.constantPool.addMethodRef(writer, writeMethodOf(kind), "(" + kind + ")V"));
			return;
		}
		int flags = field.getWriteFlags();
		// setMemberFlags returns the prior flags, which are kept in flagLocal and restored after
		// the element is written.
		if (flags != 0) {
			enhancer.emitWithIndex(0x19, writerLocal);
			enhancer.pushInt(flags);
			enhancer.emitWithIndex(0xb6, enhancer.constantPool.addMethodRef(writer, "setMemberFlags", "(I)I"));
			enhancer.emitWithIndex(0x36, flagLocal); // istore
		}
		enhancer.emitWithIndex(0x19, writerLocal);
		typeLoader.run();
		emitLoad();
		enhancer.emitWithIndex(0xb6, enhancer.constantPool.addMethodRef(writer, "writeElement", "(Lcom/fenvedex/spi/OType;Ljava/lang/Object;)V"));
		if (flags != 0) {
			enhancer.emitWithIndex(0x19, writerLocal);
			enhancer.emitWithIndex(0x15, flagLocal); // iload
			enhancer.emitWithIndex(0xb6, enhancer.constantPool.addMethodRef(writer, "setMemberFlags", "(I)I"));
			// This discards the flags returned when the prior flags are restored.
			enhancer.emit(0x57); // pop
		}
	}

	/**
	 * Reads the member from the reader in local readerLocal: a primitive by its own read method,
	 * an object by the member (which memberLoader pushes) under the member flags of the field.
	 */
	void emitRead(int readerLocal, Runnable memberLoader, int flagLocal) {
		String reader = "com/fenvedex/spi/OReader";
		char kind = descriptor.charAt(0);
		if (isPrimitive()) {
			// The object is pushed first, so it sits below the value that emitStore consumes.
			enhancer.emit(0x2a); // aload_0
			enhancer.emitWithIndex(0x19, readerLocal);
			enhancer.emitWithIndex(0xb6, enhancer.constantPool.addMethodRef(reader, readMethodOf(kind), "()" + kind));
			emitStore();
			return;
		}
		int flags = field.getWriteFlags();
		if (flags != 0) {
			enhancer.emitWithIndex(0x19, readerLocal);
			enhancer.pushInt(flags);
			enhancer.emitWithIndex(0xb6, enhancer.constantPool.addMethodRef(reader, "setMemberFlags", "(I)I"));
			enhancer.emitWithIndex(0x36, flagLocal);
		}
		// The object is pushed before the read, so it sits below the value when emitStore runs.
		enhancer.emit(0x2a); // aload_0
		memberLoader.run();
		enhancer.emitWithIndex(0x19, readerLocal);
		enhancer.emitWithIndex(0xb6, enhancer.constantPool.addMethodRef("com/fenvedex/spi/OMember", "readAndAdjust", "(Lcom/fenvedex/spi/OReader;)Ljava/lang/Object;"));
		// readAndAdjust returns an Object, which is converted to the member type before the store.
		emitUnbox();
		emitStore();
		if (flags != 0) {
			enhancer.emitWithIndex(0x19, readerLocal);
			enhancer.emitWithIndex(0x15, flagLocal);
			enhancer.emitWithIndex(0xb6, enhancer.constantPool.addMethodRef(reader, "setMemberFlags", "(I)I"));
			enhancer.emit(0x57); // pop
		}
	}

	// Type tables

	static int slots(char kind) {
		return (kind == 'J' || kind == 'D') ? 2 : 1;
	}

	static int returnOp(char kind) {
		switch (kind) {
			// lreturn, freturn, dreturn, areturn, and ireturn for all int-like kinds.
			case 'J': return 0xad;
			case 'F': return 0xae;
			case 'D': return 0xaf;
			case 'L': case '[': return 0xb0;
			default: return 0xac;
		}
	}

	static int loadOp(char kind) {
		switch (kind) {
			// lload, fload, dload, aload, and iload for all int-like kinds.
			case 'J': return 0x16;
			case 'F': return 0x17;
			case 'D': return 0x18;
			case 'L': case '[': return 0x19;
			default: return 0x15;
		}
	}

	static String wrapperOf(char kind) {
		switch (kind) {
			case 'Z': return "java/lang/Boolean";
			case 'B': return "java/lang/Byte";
			case 'C': return "java/lang/Character";
			case 'S': return "java/lang/Short";
			case 'I': return "java/lang/Integer";
			case 'J': return "java/lang/Long";
			case 'F': return "java/lang/Float";
			case 'D': return "java/lang/Double";
			default: return null;
		}
	}

	static String numberMethodOf(char kind) {
		switch (kind) {
			case 'B': return "byteValue";
			case 'S': return "shortValue";
			case 'J': return "longValue";
			case 'F': return "floatValue";
			case 'D': return "doubleValue";
			// Only 'I' reaches this default, because emitUnbox handles char and boolean itself.
			default: return "intValue";
		}
	}

	static String writeMethodOf(char kind) {
		switch (kind) {
			case 'Z': return "writeBooleanValue";
			case 'B': return "writeSByteValue";
			case 'C': return "writeCharValue";
			case 'S': return "writeSInt16Value";
			case 'J': return "writeSInt64Value";
			case 'F': return "writeFloatValue";
			case 'D': return "writeDoubleValue";
			// The int-like kinds not listed above, meaning int, use the 32-bit method.
			default: return "writeSInt32Value";
		}
	}

	static String readMethodOf(char kind) {
		switch (kind) {
			case 'Z': return "readBooleanValue";
			case 'B': return "readSByteValue";
			case 'C': return "readCharValue";
			case 'S': return "readSInt16Value";
			case 'J': return "readSInt64Value";
			case 'F': return "readFloatValue";
			case 'D': return "readDoubleValue";
			default: return "readSInt32Value";
		}
	}
}
