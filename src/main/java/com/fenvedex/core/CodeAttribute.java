package com.fenvedex.core;

/**
 * Where the Code attribute of a method starts in the class file that was read (at its name
 * index, followed by its length, max_stack, max_locals, code_length and the code).
 */
public final class CodeAttribute {

	final ClassFileReader classFile;
	/**
	 * Byte offset of the attribute's name index within the class file, not of the code itself.
	 */
	final int offset;

	CodeAttribute(ClassFileReader classFile, int offset) {
		this.classFile = classFile;
		this.offset = offset;
	}

	public ClassFileReader getClassFile() {
		return classFile;
	}

	public int getOffset() {
		return offset;
	}
}
