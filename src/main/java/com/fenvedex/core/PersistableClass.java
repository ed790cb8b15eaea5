package com.fenvedex.core;

import com.fenvedex.spi.SignedType;
import com.fenvedex.spi.Tracker;
import java.lang.reflect.Method;

/**
 * A class file that is checked for enhancement, holding its (possibly
 * enhanced) byte-code and the file to which it is written.
 */
public final class PersistableClass extends ClassEnhancer {

    ClassScanner context;  // loads the classes and type definitions

    Class type;            // the enhanced type

    FilePath outputFile;   // the class file to overwrite (null for archives)

    boolean enhanced;      // whether this class was actually enhanced

    byte[] bytecode;       // the current byte-code

    /** Scanning the byte-code of a class file. */
    public PersistableClass(ClassFileReader cfr) {
        super(cfr, null);
        // Starts with the original bytes, so a class that is never enhanced is written back
        // unchanged.
        this.bytecode = cfr.getBytes();
    }

    /**
     * Mixes the value of the super implementation when signed types are used.
     */
    @Override
    long getTimestamp() {
        long hash = super.getTimestamp();
        // Timestamps differ depending on whether signed types are configured.
        if (this.context.getConfig().useSignedTypes()) {
            hash = TypeDefinition.mixHash(hash);
        }
        return hash;
    }

    public void setOutputFile(FilePath file) {
        this.outputFile = file;
    }

    public FilePath getOutputFile() {
        return this.outputFile;
    }

    public boolean isEnhanced() {
        return this.enhanced;
    }

    public byte[] getBytecode() {
        return this.bytecode;
    }

    /**
     * Enhancing this class if it qualifies (by its annotations and by the
     * enhancer settings).
     * @return whether this class was actually enhanced.
     */
    public boolean enhanceClass(ClassScanner context, boolean enhanceAll, boolean agentMode) {

        // Checked before loadClass, so classes that cannot be enhanced are never loaded.
        if (!classFile.isEnhanceable()) {
            return false;
        }

        this.context = context;
        this.type = this.context.loadClass(StringUtil.toClassName(classFile.getClassName()));
        if (!TypeHelper.isPersistable(type.getName())) {
            return false;
        }

        String dumpPath = null;
        Enhancement enhancement = (Enhancement)type.getAnnotation(Enhancement.class);
        if (enhancement != null) {
            // An @Enhancement opt-out wins even over enhanceAll. agent=false excludes the class
            // only in agent mode.
            if (!enhancement.enabled() || ((!enhancement.agent()) && agentMode)) {
                return false;
            }
            // An empty dumpPath means no dump copy.
            dumpPath = (enhancement.dumpPath().length() > 0) ? enhancement.dumpPath() : null;
        }
        // enhanceAll skips only the persistable-annotation check.
        if (!enhanceAll && this.context.categoryFlags(type) == 0) {
            return false; // not a persistable class
        }

        // Loading the type definition of this type
        this.typeDef = this.context.defineType(type);
        // Field accesses in this class's methods are rewritten even when this type has no access.
        // Clone calls are redirected only under hasAccess on an unsealed definition, the same
        // conditions under which enhance() generates __odbsuperClone.
        enhanceFields(this.typeDef.hasAccess() && !this.typeDef.isSealed());
        if (this.typeDef.hasAccess()) {
            enhance();
        }
        // Serialized after all patches. Any class reaching this point counts as enhanced.
        this.bytecode = classFile.toByteArray();
        this.enhanced = true;
        if (dumpPath != null) {
            FilePath file = new FilePath(dumpPath, getClassName() + ".class");
            file.getParent().mkdirs();
            file.replaceContent(this.bytecode);
        }
        return true;
    }

    /**
     * Scanning all the methods in the enhanced class.
     */
    void enhanceFields(boolean processClone) {
        ObjectList methods = classFile.getMethods();
        int count = methods.size();
        // Runs before enhance(), so methods generated later are not in this list.
        while (count-- > 0) {
            scanMethod((MethodInfo)methods.get(count), processClone);
        }
    }

    /**
     * Rewrites the GETFIELD and PUTFIELD instructions of the specified method
     * that access qualifying fields into calls of static accessor methods, and
     * optionally redirects clone() calls of the super class to __odbsuperClone.
     */
    void scanMethod(MethodInfo method, boolean processClone) {

        // Skipping methods that must keep direct field access
        String methodName = method.getName();
        if ("jdoPostLoad".equals(methodName) || "jdoPreClear".equals(methodName)
                || methodName.startsWith("__odb")) {
            return;
        }

        // Reading the byte-code that has to be patched
        CodeAttribute ca = method.getCodeAttribute();
        // Abstract and native methods have no code attribute.
        if (ca == null) {
            return;
        }
        ConstantPool cp = method.getConstantPool();
        byte[] src = ca.getClassFile().getBytes();
        // The code attribute is laid out as name index (2), length (4), max_stack (2), max_locals
        // (2), code_length (4), then code. For an offset of 100, code_length is at 110 and the
        // first opcode at 114.
        int beginIP = ca.getOffset() + 6; // skips the attribute name index and the attribute length
        int localInstructions = ClassFileReader.readInt(src, beginIP + 4); // code length after max_stack and max_locals
        int firstIP = beginIP + 8;

        // All the instructions in this method (the constant pool index of each
        // GETFIELD / PUTFIELD instruction has to be checked and potentially replaced)
        int endIP = firstIP + localInstructions;
        int i = firstIP;
        while (i < endIP) {
            byte opcode = src[i];
            // Java bytes are signed: -76, -75, -73 and -72 are 0xB4 getfield, 0xB5 putfield, 0xB7
            // invokespecial and 0xB8 invokestatic.
            if (opcode == -76) { // getfield
                rewriteFieldAccess(method, src, beginIP, i, false);
            } else if (opcode == -75) { // putfield
                rewriteFieldAccess(method, src, beginIP, i, true);
            } else if (processClone && (opcode == -73)) { // invokespecial
                int memberIndex = ClassFileReader.readUnsignedShort(src, i + 1);
                String memberName = cp.getMemberName(memberIndex);
                String signature = cp.getMemberDescriptor(memberIndex);
                // Only clone() with no parameters is redirected.
                if ("clone".equals(memberName) && signature.startsWith("()")) {
                    rewriteClone(method, beginIP, i);
                }
            }
            // Scanning reads the unpatched bytes in src. The start of the code is passed so switch
            // padding is aligned relative to it.
            i += Opcodes.instructionLength(src, i, firstIP);
        }

    } // scanMethod

    /**
     * Checks whether the field that is specified by the field reference
     * belongs to a type definition with access and qualifies. If it does, the
     * instruction is replaced by an INVOKESTATIC of the matching accessor
     * method of the class that declares the field.
     * @param method one of the methods in this enhanced class
     * @param src    the byte code of this method
     * @param beginIP where the content of the code attribute starts (relative to src[0])
     * @param ip     where the GETFIELD or PUTFIELD instruction is located
     * @param put    true for PUTFIELD opcode and false for GETFIELD opcode
     */
    void rewriteFieldAccess(MethodInfo method, byte[] src, int beginIP, int ip, boolean put) {

        // Reading the class name and the field name
        int fieldRef = ClassFileReader.readUnsignedShort(src, ip + 1);
        String className = this.constantPool.getMemberClassName(fieldRef);
        String fieldName = this.constantPool.getMemberName(fieldRef);

        // Locating the class declaring this field
        Class cls = this.context.loadClass(StringUtil.toClassName(className));
        // Walks up from the referenced class to the class that declares the field.
        while (cls != Object.class) {
            try {
                cls.getDeclaredField(fieldName);
                break;           // found the declaring class
            } catch (NoSuchFieldException nsfe) {
                cls = cls.getSuperclass();
            }
        }
        TypeDefinition def = this.context.defineType(cls);
        if (def == null) {
            return;
        }
        // Only persistent, non-inverse fields of unsealed types with access are redirected.
        if (!def.hasAccess() || def.isSealed() || !hasField(def, fieldName)) {
            return;
        }

        // Replacing the instruction by a static call of the accessor method,
        // which takes the object as an additional parameter
        className = def.getName().replace('.', '/');
        String methodName = getAccessorName(fieldName, put);
        StringBuilder accessMethodSignature = new StringBuilder(64);
        accessMethodSignature.append("(L").append(className);
        fieldName = this.constantPool.getMemberDescriptor(fieldRef);
        if (put) { // PUTFIELD instruction
            accessMethodSignature.append(';').append(fieldName).append(")V");
        } else { // GETFIELD instruction
            accessMethodSignature.append(";)").append(fieldName);
        }
        String accessMethodName = accessMethodSignature.toString();
        byte[] dest = method.getCodeBytes();
        // invokestatic has the same 3-byte length as getfield and putfield, so patching in place
        // keeps every offset. dest[0] corresponds to beginIP.
        int delta = ip - beginIP;
        dest[delta] = -72; // invokestatic
        ClassFileReader.writeShort(dest, delta + 1, this.constantPool.addMethodRef(className, methodName, accessMethodName));

    } // rewriteFieldAccess

    /**
     * Checks the field definitions of the type and its super types with the
     * specified name (the last one found decides).
     */
    static boolean hasField(TypeDefinition def, String fieldName) {
        boolean plainField = false;
        // Walks from the type up through its supers, so the topmost declaring type's flags win. No
        // match gives false.
        while (def != null) {
            for (FieldDef fd : def.getMembers()) {
                if (fieldName.equals(fd.getName())) {
                    plainField = fd.isPersistent() && !fd.isInverse();
                    break;
                }
            }
            def = def.getSuperDef();
        }
        return plainField;
    }

    /**
     * Redirects a clone() call to the __odbsuperClone method of this class.
     */
    void rewriteClone(MethodInfo method, int beginIP, int ip) {
        String className = classFile.getInternalName();
        String methodName = "__odbsuperClone";
        String signature = "()Ljava/lang/Object;";
        // Only the constant-pool index changes; the opcode stays invokespecial.
        ClassFileReader.writeShort(method.getCodeBytes(), ip - beginIP + 1,
                this.constantPool.addMethodRef(className, methodName, signature));
    }

    /**
     * Enhances the class unless its type definition is sealed.
     */
    @Override
    void enhance() {
        // A sealed definition gets no accessors, no __odbsuperClone and no SignedType interface.
        if (this.typeDef.isSealed()) {
            return;
        }
        // Accessors are prepared before super.enhance() generates code.
        prepareFields();
        super.enhance();
        addCloneMethod();
        if (this.context.getConfig().useSignedTypes()) {
            classFile.addInterface(SignedType.INTERNAL_NAME);
        }
    }

    /**
     * Generates the accessor code of a field.
     */
    @Override
    void emitAccessor( FieldAccessor accessor, FieldDef field) {
        if (field.isInverse()) {
            accessor.prepare();
            accessor.generate(true, false, false);
            accessor.complete(true);
        } else {
            accessor.getFieldRef();
            accessor.generate(true, true, false);
        }
    }

    /**
     * Adds the __odbsuperClone method, which calls the clone method of the
     * super class, passes the copy to Tracker.fixClone, clears selected fields
     * of the copy and returns it.
     */
    void addCloneMethod() {

        // 1. Calling the super clone method and fixing the copy
        startCode();
        emit(42); // aload_0
        invokeSpecial(this.classFile.getSuperclassName(), "clone", "()Ljava/lang/Object;");
        invokeStatic(Tracker.class, "fixClone");
        checkCast(getClassName());
        // Local 0 holds this and local 1 holds the copy. Locals and the stack each peak at two,
        // when aload_1 and aconst_null are both pushed.
        emit(76); // astore_1

        // 2. Clearing selected fields of the copy
        for (FieldDef fd : this.typeDef.getMembers()) {
            if (fd.isClearedOnClone()) {
                FieldAccessor accessor = new FieldAccessor(this, fd, -1);
                emit(43); // aload_1
                emit(1); // aconst_null
                // Writes with putfield directly. __odb methods are skipped by scanMethod, so this
                // is never rewritten to an accessor.
                emitWithIndex(-75, accessor.getFieldRef()); // putfield
            }
        }

        // 3. Returning the copy
        emit(43); // aload_1
        emit(-80); // areturn

        // 4. Adding the method with the exceptions of the nearest declared clone method
        String[] exceptions = null;
        // Uses the throws clause of the nearest declared no-argument clone. Any lookup failure
        // moves to the superclass, and if none is found the exceptions stay null.
        Class cls = this.type;
        while (cls != null) {
            try {
                Method clone = cls.getDeclaredMethod("clone", TypeHelper.NO_TYPES);
                Class[] types = clone.getExceptionTypes();
                int exceptionCount = types.length;
                exceptions = new String[exceptionCount];
                while (exceptionCount-- > 0) {
                    exceptions[exceptionCount] = StringUtil.normalize(types[exceptionCount].getName());
                }
                break;
            } catch (Exception nsme) {
                cls = cls.getSuperclass();
            }
        }
        addMethod("__odbsuperClone",
                "()Ljava/lang/Object;", 1, 2, 2, exceptions, null);

    } // addCloneMethod

    /**
     * Prepares the accessors of all the attributes of the type definition.
     */
    void prepareFields() {
        for (FieldDef fd : this.typeDef.getAttributes()) {
            FieldAccessor accessor = new FieldAccessor(this, fd, -1);
            accessor.prepare();
            accessor.complete(false);
        }
    }

} // PersistableClass
