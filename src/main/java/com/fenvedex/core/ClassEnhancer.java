package com.fenvedex.core;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Enhances a class file of a persistable type: the class gets the TrackableUserType interface
 * (a tracker field, access to the persistent members by index, writing and reading of its
 * content without reflection), static accessors of its fields that call the tracker before a
 * field is read or set, and the checksum of the type definition it was enhanced with.
 * Subclasses decide which accessors are generated (emitAccessor) and patch the methods.
 */
public abstract class ClassEnhancer {

	static final String USER_TYPE = "com/fenvedex/spi/TrackableUserType";
	static final String OMEMBER = "com/fenvedex/spi/OMember";

	final ClassFileReader classFile;
	final ConstantPool constantPool;
	TypeDefinition typeDef;

	/** The accessors of the members of the type definition, by index from memberBase. */
	FieldAccessor[] accessors;
	int memberBase;

	// The method being generated
	ClassFileReader.Buffer code;
	IntArrayList frameTargets;

	ClassEnhancer(ClassFileReader classFile, TypeDefinition typeDef) {
		this.classFile = classFile;
		this.constantPool = classFile.getConstantPool();
		this.typeDef = typeDef;
	}

	/**
	 * The checksum that the enhanced class carries (its __odbVersionCrc): the checksum of its
	 * type definition.
	 */
	long getTimestamp() {
		return typeDef.getChecksum();
	}

	/** The class name in internal (slash) form. */
	public String getClassName() {
		return classFile.getClassName();
	}

	/** The class name, e.g. "a.b.C". */
	public String getName() {
		return StringUtil.toClassName(classFile.getClassName());
	}

	/** The name the enhancer registers the class by: the internal (slash) form. */
	public String getTypeName() {
		return classFile.getClassName();
	}

	/** The type definition of the class (null before the class is checked for enhancement). */
	public TypeDefinition getMetadata() {
		return typeDef;
	}

	/**
	 * The name of the static accessor that gets (put false) or sets a field.
	 */
	static String getAccessorName(String fieldName, boolean put) {
		// For example getAccessorName("x", true) gives "__odbSet_x".
		return (put ? "__odbSet_" : "__odbGet_") + fieldName;
	}

	/**
	 * Generates the accessors of one member.
	 */
	abstract void emitAccessor(FieldAccessor accessor, FieldDef field);

	/** The index of a member of the type definition in its type (members of supers first). */
	int getMemberIndex(FieldDef field) {
		FieldDef[] members = typeDef.getMembers();
		for (int i = 0; i < members.length; i++) {
			// Compared by identity; a field that is not a member of this definition gives -1.
			if (members[i] == field) {
				return memberBase() + i;
			}
		}
		return -1;
	}

	/** The number of members of the persistable super types. */
	int memberBase() {
		int n = 0;
		for (TypeDefinition def = typeDef.getSuperDef(); def != null; def = def.getSuperDef()) {
			n += def.getMembers().length;
		}
		return n;
	}

	void setAccessor(FieldAccessor accessor) {
		// Allocated on the first recorded accessor, with memberBase computed at the same time.
		if (accessors == null) {
			memberBase = memberBase();
			accessors = new FieldAccessor[typeDef.getMembers().length];
		}
		// An accessor outside this class's own members is ignored.
		int i = accessor.memberIx - memberBase;
		if (accessors != null && i >= 0 && i < accessors.length) {
			accessors[i] = accessor;
		}
	}

	/**
	 * Adds the TrackableUserType implementation, the version checksum and the accessors of the
	 * members. A class whose persistable super class is enhanced inherits the tracker and the
	 * interface, and passes the members of its supers to their methods.
	 */
	void enhance() {
		FieldDef[] members = typeDef.getMembers();
		memberBase = memberBase();
		// Keeps any accessors already recorded through setAccessor.
		if (accessors == null) {
			accessors = new FieldAccessor[members.length];
		}
		// (accessors recorded earlier, by complete, are used as they are)
		String className = getClassName();
		boolean inherits = typeDef.getSuperDef() != null;

		// Only the topmost persistable class adds the interface and the tracker field; subclasses
		// inherit both.
		if (!inherits) {
			classFile.addInterface(USER_TYPE);
			// Access flags 0x0004 | 0x0080 make the field protected and transient, so subclasses
			// reach it and Java serialization skips it.
			classFile.addField(0x0004 | 0x0080, FieldAccessor.TRACKER_FIELD, FieldAccessor.TRACKER_DESC, null);
			int trackerRef = constantPool.addFieldRef(className, FieldAccessor.TRACKER_FIELD, FieldAccessor.TRACKER_DESC);
			startCode();
			emit(0x2a); // aload_0
			emitWithIndex(0xb4, trackerRef);
			emit(0xb0); // areturn
			addMethod("__odbGetTracker", "()" + FieldAccessor.TRACKER_DESC, 1, 1, 1, null, null);
			startCode();
			emit(0x2a);
			emit(0x2b); // aload_1
			emitWithIndex(0xb5, trackerRef);
			emit(0xb1); // return
			addMethod("__odbSetTracker", "(" + FieldAccessor.TRACKER_DESC + ")V", 1, 2, 2, null, null);
		}

		long crc = getTimestamp();
		// Flags 0x0019 make it public static final, and the checksum is stored as its constant
		// value.
		classFile.addField(0x0019, "__odbVersionCrc", "J", Long.valueOf(crc));
		startCode();
		emitWithIndex(0x14, constantPool.addLong(crc)); // ldc2_w
		emit(0xad); // lreturn
		// A long takes two stack slots, hence a max stack of 2.
		addMethod("__odbGetVersionCrc", "()J", 1, 2, 1, null, null);

		// An abstract class cannot be instantiated, so it gets no __odbNewInstance.
		if (!classFile.isAbstract()) {
			// The factory calls the constructor without parameters, so enhancement fails if there
			// is none.
			if (classFile.findMethodDescriptor("<init>", "()V") == null) {
				throw Messages.enhancementFailed.create(StringUtil.toClassName(className) + " (no constructor without parameters)");
			}
			startCode();
			emitWithIndex(0xbb, constantPool.addClass(className)); // new
			emit(0x59); // dup
			invokeSpecial(className, "<init>", "()V");
			emit(0xb0);
			addMethod("__odbNewInstance", "()Ljava/lang/Object;", 1, 2, 1, null, null);
		}

		for (int i = 0; i < members.length; i++) {
			FieldAccessor accessor = (accessors[i] != null) ? accessors[i] : new FieldAccessor(this, members[i], memberBase + i);
			accessor.prepare();
			emitAccessor(accessor, members[i]);
			// emitAccessor must set the descriptor; a member left without one fails enhancement.
			if (accessor.descriptor == null) {
				throw Messages.enhancementFailed.create(StringUtil.toClassName(className) + "." + members[i].getName());
			}
			accessors[i] = accessor;
		}

		addClearMethod(inherits);
		addMemberMethods(inherits);
		addContentMethods(inherits);
	}

	/** __odbClear: every member gets its default value. */
	void addClearMethod(boolean inherits) {
		startCode();
		// The super class clears its own members first.
		if (inherits) {
			emit(0x2a);
			invokeSpecial(classFile.getSuperclassName(), "__odbClear", "()V");
		}
		for (FieldAccessor a : accessors) {
			emit(0x2a);
			a.emitDefault();
			a.emitStore();
		}
		emit(0xb1);
		// A max stack of 3 covers this plus a two-slot long or double default.
		addMethod("__odbClear", "()V", 1, 3, 1, null, null);
	}

	/**
	 * The methods that access a member by its index: a switch over the members of this class;
	 * the other indexes go to the super class (or fail).
	 */
	void addMemberMethods(boolean inherits) {
		String superName = classFile.getSuperclassName();

		// __odbClearMember(int)
		beginSwitch(0x1b, false); // iload_1
		// Case i is member index memberBase + i.
		for (int i = 0; i < accessors.length; i++) {
			caseTarget(i);
			emit(0x2a);
			accessors[i].emitDefault();
			accessors[i].emitStore();
			emit(0xb1);
		}
		// The loads pass the same arguments on to the super class's method.
		endSwitch(inherits, superName, "__odbClearMember", "(I)V", new int[] {0x2a, 0x1b}, 0xb1);
		addMethod("__odbClearMember", "(I)V", 1, 4, 2, null, frameTargetArray());

		// __odbGetMember(int)
		beginSwitch(0x1b, false);
		for (int i = 0; i < accessors.length; i++) {
			caseTarget(i);
			accessors[i].emitLoad();
			accessors[i].emitBox();
			emit(0xb0);
		}
		endSwitch(inherits, superName, "__odbGetMember", "(I)Ljava/lang/Object;", new int[] {0x2a, 0x1b}, 0xb0);
		addMethod("__odbGetMember", "(I)Ljava/lang/Object;", 1, 4, 2, null, frameTargetArray());

		// __odbSetMember(int, Object)
		beginSwitch(0x1b, false);
		for (int i = 0; i < accessors.length; i++) {
			caseTarget(i);
			emit(0x2a);
			emit(0x2c); // aload_2
			accessors[i].emitUnbox();
			accessors[i].emitStore();
			emit(0xb1);
		}
		endSwitch(inherits, superName, "__odbSetMember", "(ILjava/lang/Object;)V", new int[] {0x2a, 0x1b, 0x2c}, 0xb1);
		addMethod("__odbSetMember", "(ILjava/lang/Object;)V", 1, 4, 3, null, frameTargetArray());

		// __odbGetNumMember(int): primitive numbers only
		beginSwitch(0x1b, false);
		for (int i = 0; i < accessors.length; i++) {
			// Non-number members get no case, so their indexes go to the default: the super class,
			// or the exception.
			if (accessors[i].isNumber()) {
				caseTarget(i);
				accessors[i].emitLoad();
				accessors[i].emitToLong();
				emit(0xad); // lreturn
			}
		}
		endSwitch(inherits, superName, "__odbGetNumMember", "(I)J", new int[] {0x2a, 0x1b}, 0xad);
		addMethod("__odbGetNumMember", "(I)J", 1, 4, 2, null, frameTargetArray());

		// __odbSetNumMember(int, long)
		beginSwitch(0x1b, false);
		for (int i = 0; i < accessors.length; i++) {
			if (accessors[i].isNumber()) {
				caseTarget(i);
				emit(0x2a);
				emit(0x20); // lload_2
				accessors[i].emitFromLong();
				accessors[i].emitStore();
				emit(0xb1);
			}
		}
		endSwitch(inherits, superName, "__odbSetNumMember", "(IJ)V", new int[] {0x2a, 0x1b, 0x20}, 0xb1);
		// The locals are this, the int, and the long in slots 2 and 3.
		addMethod("__odbSetNumMember", "(IJ)V", 1, 5, 4, null, frameTargetArray());

		// __odbWriteMember(OMember, OWriter)
		final int getIx = constantPool.addMethodRef(OMEMBER, "getMemberIx", "()I");
		final int getType = constantPool.addMethodRef(OMEMBER, "getType", "()Lcom/fenvedex/spi/OType;");
		String writeDesc = "(Lcom/fenvedex/spi/OMember;Lcom/fenvedex/spi/OWriter;)V";
		beginSwitch(0x2b, true); // aload_1, getMemberIx
		for (int i = 0; i < accessors.length; i++) {
			caseTarget(i);
			// The member's type comes from calling getType on the member in local 1.
			accessors[i].emitWrite(2, () -> { emit(0x2b); emitWithIndex(0xb6, getType); }, 3);
			emit(0xb1);
		}
		endSwitch(inherits, superName, "__odbWriteMember", writeDesc, new int[] {0x2a, 0x2b, 0x2c}, 0xb1);
		addMethod("__odbWriteMember", writeDesc, 1, 6, 4, null, frameTargetArray());

		// __odbReadMember(OMember, OReader)
		String readDesc = "(Lcom/fenvedex/spi/OMember;Lcom/fenvedex/spi/OReader;)V";
		beginSwitch(0x2b, true);
		for (int i = 0; i < accessors.length; i++) {
			caseTarget(i);
			accessors[i].emitRead(2, () -> emit(0x2b), 3);
			emit(0xb1);
		}
		endSwitch(inherits, superName, "__odbReadMember", readDesc, new int[] {0x2a, 0x2b, 0x2c}, 0xb1);
		addMethod("__odbReadMember", readDesc, 1, 6, 4, null, frameTargetArray());
	}

	/**
	 * __odbWriteContent and __odbReadContent: the content members (those stored in the object
	 * record), those of the super classes first, in member order, as the content member list of
	 * the type writes and reads them.
	 */
	void addContentMethods(boolean inherits) {
		String superName = classFile.getSuperclassName();
		String writeDesc = "([Lcom/fenvedex/spi/OType;Lcom/fenvedex/spi/OWriter;)V";
		startCode();
		if (inherits) {
			emit(0x2a);
			emit(0x2b);
			emit(0x2c);
			invokeSpecial(superName, "__odbWriteContent", writeDesc);
		}
		for (int i = 0; i < accessors.length; i++) {
			// Only stored members are written, in the same order as the read below.
			if (accessors[i].field.isStored()) {
				final int ix = memberBase + i;
				// The type is taken at the absolute member index ix, so the OType array also
				// covers the super classes' members.
				accessors[i].emitWrite(2, () -> { emit(0x2b); pushInt(ix); emit(0x32); }, 3); // aaload
			}
		}
		emit(0xb1);
		addMethod("__odbWriteContent", writeDesc, 1, 6, 4, null, null);

		String readDesc = "([Lcom/fenvedex/spi/OMember;Lcom/fenvedex/spi/OReader;)V";
		startCode();
		if (inherits) {
			emit(0x2a);
			emit(0x2b);
			emit(0x2c);
			invokeSpecial(superName, "__odbReadContent", readDesc);
		}
		for (int i = 0; i < accessors.length; i++) {
			if (accessors[i].field.isStored()) {
				final int ix = memberBase + i;
				accessors[i].emitRead(2, () -> { emit(0x2b); pushInt(ix); emit(0x32); }, 3);
			}
		}
		emit(0xb1);
		addMethod("__odbReadContent", readDesc, 1, 6, 4, null, null);
	}

	// =========================================================================
	// Switches over the member index

	int switchStart;
	int[] caseOffsets;

	/**
	 * Starts a method with a tableswitch over the member indexes of this class: the index is
	 * local 1 (load), or the member index of the member in local 1 (byMember).
	 */
	void beginSwitch(int load, boolean byMember) {
		startCode();
		emit(load);
		if (byMember) {
			emitWithIndex(0xb6, constantPool.addMethodRef(OMEMBER, "getMemberIx", "()I"));
		}
		int n = accessors.length;
		// Switch offsets are relative to the tableswitch opcode, which is recorded here.
		switchStart = code.getLength();
		emit(0xaa); // tableswitch
		// The tableswitch operands must start at a multiple of four from the start of the code.
		while ((code.getLength() & 3) != 0) {
			emit(0);
		}
		code.writeInt(0); // default, set by endSwitch
		code.writeInt(memberBase);
		// A class with no members still gets one case, since tableswitch needs high >= low; that
		// case falls to the default.
		code.writeInt(memberBase + Math.max(n, 1) - 1);
		caseOffsets = new int[Math.max(n, 1)];
		for (int i = 0; i < caseOffsets.length; i++) {
			caseOffsets[i] = code.getLength();
			code.writeInt(0); // set by caseTarget, else the default
		}
	}

	void caseTarget(int i) {
		int target = code.getLength();
		// Every case target gets a stack map frame.
		putInt(caseOffsets[i], target - switchStart);
		frameTargets.add(target);
	}

	/**
	 * The default of the switch: the method of the super class (the locals loaded by loads, the
	 * result returned by returnOp), else an IllegalArgumentException.
	 */
	void endSwitch(boolean inherits, String superName, String name, String descriptor, int[] loads, int returnOp) {
		int target = code.getLength();
		frameTargets.add(target);
		// The default slot is the first four-aligned offset after the opcode, the same padding
		// that beginSwitch wrote.
		int defaultAt = switchStart + 1;
		while ((defaultAt & 3) != 0) {
			defaultAt++;
		}
		putInt(defaultAt, target - switchStart);
		for (int at : caseOffsets) {
			// Zero marks a case left unset. A real target always lies after the switch, so its
			// offset is never zero.
			if (ClassFileReader.readInt(code.getBuffer(), at) == 0) {
				putInt(at, target - switchStart);
			}
		}
		if (inherits) {
			for (int op : loads) {
				emit(op);
			}
			invokeSpecial(superName, name, descriptor);
			emit(returnOp);
		} else {
			emitWithIndex(0xbb, constantPool.addClass("java/lang/IllegalArgumentException"));
			emit(0x59);
			invokeSpecial("java/lang/IllegalArgumentException", "<init>", "()V");
			emit(0xbf); // athrow
		}
	}

	void putInt(int at, int value) {
		byte[] b = code.getBuffer();
		// High byte first, as the class file format requires, unlike ByteWriter.putInt.
		b[at] = (byte) (value >> 24);
		b[at + 1] = (byte) (value >> 16);
		b[at + 2] = (byte) (value >> 8);
		b[at + 3] = (byte) value;
	}

	int[] frameTargetArray() {
		int[] targets = new int[frameTargets.size()];
		for (int i = 0; i < targets.length; i++) {
			targets[i] = frameTargets.get(i);
		}
		// Sorted because the frames are delta-encoded in offset order.
		java.util.Arrays.sort(targets);
		return targets;
	}

	// =========================================================================
	// Code generation

	/** Starts the code of a new method. */
	void startCode() {
		code = new ClassFileReader.Buffer(64);
		frameTargets = new IntArrayList(8);
	}

	void emit(int op) {
		code.writeByte(op);
	}

	/** An instruction with a two byte operand (a constant pool index or a local index). */
	void emitWithIndex(int op, int index) {
		op &= 0xFF;
		if (op >= 0x15 && op <= 0x3a) { // loads and stores: one byte local index
			// A local index above 255 needs the wide prefix and a two-byte index.
			if (index > 255) {
				emit(0xc4); // wide
				emit(op);
				code.writeShort(index);
			} else {
				emit(op);
				emit(index);
			}
			return;
		}
		emit(op);
		code.writeShort(index);
	}

	/** Pushes an int constant. */
	void pushInt(int value) {
		if (value >= -1 && value <= 5) {
			// iconst_m1 is 0x02, so 0x03 + value covers -1 to 5; e.g. pushInt(5) emits 0x08.
			emit(0x03 + value); // iconst_m1 .. iconst_5
		} else if (value >= -128 && value <= 127) {
			emit(0x10); // bipush
			emit(value);
		} else if (value >= -32768 && value <= 32767) {
			emit(0x11); // sipush
			code.writeShort(value);
		} else {
			int index = constantPool.addInteger(value);
			emitWithIndex(0x13, index); // ldc_w
		}
	}

	void invokeSpecial(String owner, String name, String descriptor) {
		emitWithIndex(0xb7, constantPool.addMethodRef(owner, name, descriptor));
	}

	/** Calls a public static method of a class, by name (the first method of that name). */
	void invokeStatic(Class owner, String name) {
		// Overloads are not told apart, and getMethods returns methods in no fixed order, so the
		// name should be unique among the public static methods.
		for (Method m : owner.getMethods()) {
			if (m.getName().equals(name) && Modifier.isStatic(m.getModifiers())) {
				emitWithIndex(0xb8, constantPool.addMethodRef(StringUtil.normalize(owner.getName()), name, descriptorOf(m)));
				return;
			}
		}
		throw new InternalException("No static method " + owner.getName() + "." + name);
	}

	void checkCast(String internalName) {
		emitWithIndex(0xc0, constantPool.addClass(internalName));
	}

	static String descriptorOf(Method m) {
		StringBuilder sb = new StringBuilder("(");
		for (Class p : m.getParameterTypes()) {
			sb.append(TypeLoaderBase.descriptorOf(p));
		}
		return sb.append(')').append(TypeLoaderBase.descriptorOf(m.getReturnType())).toString();
	}

	/**
	 * Adds a method with the code generated since startCode.
	 * @param access the access flags
	 * @param exceptions the internal names of the declared exceptions, or null
	 * @param frameTargets the sorted code offsets that branches reach, each with the locals the
	 *        method starts with and an empty stack (null: the code has no branch)
	 */
	void addMethod(String name, String descriptor, int access, int maxStack, int maxLocals, String[] exceptions, int[] frameTargets) {
		MethodInfo method = new MethodInfo(classFile, access, constantPool.addUtf8(name), constantPool.addUtf8(descriptor));
		ClassFileReader.Buffer content = new ClassFileReader.Buffer(code.getLength() + 32);
		content.writeShort(maxStack);
		content.writeShort(maxLocals);
		content.writeInt(code.getLength());
		content.write(code.getBuffer(), 0, code.getLength());
		content.writeShort(0); // no exception table
		// StackMapTable is written only for class file major version 50 and later.
		if (frameTargets != null && frameTargets.length > 0 && classFile.getMajorVersion() >= 50) {
			ClassFileReader.Buffer frames = new ClassFileReader.Buffer(frameTargets.length * 3 + 2);
			int count = 0;
			int last = -1;
			for (int target : frameTargets) {
				// A target reached by several branches gets one frame.
				if (target == last) {
					continue;
				}
				// The first offset delta is absolute and later ones are one less than the gap;
				// e.g. targets 10 and 20 give deltas 10 and 9.
				int delta = (last < 0) ? target : target - last - 1;
				// same_frame holds deltas 0 to 63 in its tag; larger ones use 251 followed by a
				// two-byte delta.
				if (delta < 64) {
					frames.writeByte(delta); // same_frame
				} else {
					frames.writeByte(251); // same_frame_extended
					frames.writeShort(delta);
				}
				last = target;
				count++;
			}
			content.writeShort(1);
			content.writeShort(constantPool.addUtf8("StackMapTable"));
			// The attribute length includes the two-byte frame count.
			content.writeInt(frames.getLength() + 2);
			content.writeShort(count);
			content.write(frames.getBuffer(), 0, frames.getLength());
		} else {
			content.writeShort(0);
		}
		method.addAttribute(constantPool.addUtf8("Code"), content.toByteArray(), -1);
		if (exceptions != null && exceptions.length > 0) {
			ClassFileReader.Buffer list = new ClassFileReader.Buffer(2 + exceptions.length * 2);
			list.writeShort(exceptions.length);
			for (String e : exceptions) {
				list.writeShort(constantPool.addClass(e));
			}
			method.addAttribute(constantPool.addUtf8("Exceptions"), list.toByteArray(), -1);
		}
		classFile.addMethod(method);
	}
}
