package com.fenvedex.core;

/**
 * A method of a class file: its access flags, name, descriptor and attributes (the Code
 * attribute among them), kept as bytes that the enhancer may patch in place.
 */
public final class MethodInfo {

	final ClassFileReader classFile;
	final int access;
	final int nameIndex;
	final int descriptorIndex;
	final ObjectList attributeNames = new ObjectList(4);    // <Integer> constant pool indexes
	final ObjectList attributeContents = new ObjectList(4); // <byte[]> the attribute content
	CodeAttribute codeAttribute;
	byte[] code;                                            // the content of the Code attribute

	MethodInfo(ClassFileReader classFile, int access, int nameIndex, int descriptorIndex) {
		this.classFile = classFile;
		this.access = access;
		this.nameIndex = nameIndex;
		this.descriptorIndex = descriptorIndex;
	}

	/**
	 * Adds an attribute; offset is where it starts in the class file read (-1 for a new one).
	 */
	void addAttribute(int attributeNameIndex, byte[] content, int offset) {
		// attributeNames and attributeContents are parallel: write pairs entry i of one with entry
		// i of the other, so both must always grow together.
		attributeNames.add(Integer.valueOf(attributeNameIndex));
		attributeContents.add(content);
		// code is the same array stored in attributeContents, so patches made through getCodeBytes
		// are what write emits. A second Code attribute would replace the first here.
		if ("Code".equals(classFile.constantPool.getUtf8(attributeNameIndex))) {
			code = content;
			codeAttribute = new CodeAttribute(classFile, offset);
		}
	}

	public String getName() {
		return classFile.constantPool.getUtf8(nameIndex);
	}

	public String getDescriptor() {
		return classFile.constantPool.getUtf8(descriptorIndex);
	}

	public int getAccess() {
		return access;
	}

	/** The Code attribute, or null for an abstract or native method. */
	public CodeAttribute getCodeAttribute() {
		return codeAttribute;
	}

	public ConstantPool getConstantPool() {
		return classFile.constantPool;
	}

	/**
	 * The content of the Code attribute (from max_stack on), which is written back with the
	 * class file: changes to it change the method.
	 */
	public byte[] getCodeBytes() {
		return code;
	}

	void write(ClassFileReader.Buffer out) {
		out.writeShort(access);
		out.writeShort(nameIndex);
		out.writeShort(descriptorIndex);
		int n = attributeNames.size();
		out.writeShort(n);
		for (int i = 0; i < n; i++) {
			byte[] content = (byte[]) attributeContents.get(i);
			out.writeShort(((Integer) attributeNames.get(i)).intValue());
			// The length is taken from the array when writing, so an in-place patch keeps the
			// size, and a resized body needs a new array in attributeContents.
			out.writeInt(content.length);
			out.write(content, 0, content.length);
		}
	}
}
