package com.fenvedex.core;

/**
 * The lengths of the instructions of the Java virtual machine, to walk the code of a method.
 */
public final class Opcodes {

	private Opcodes() {
	}

	/** The length of each fixed-size instruction by opcode (0: a switch or wide). */
	static final byte[] LENGTHS = new byte[256];

	static {
		// Every opcode not set below, unused ones included, counts as one byte.
		java.util.Arrays.fill(LENGTHS, (byte) 1);
		LENGTHS[0x10] = 2; // bipush
		LENGTHS[0x11] = 3; // sipush
		LENGTHS[0x12] = 2; // ldc
		LENGTHS[0x13] = 3; // ldc_w
		LENGTHS[0x14] = 3; // ldc2_w
		// The loads and stores with an index take one extra byte for the local index.
		for (int op = 0x15; op <= 0x19; op++) LENGTHS[op] = 2; // loads with an index
		for (int op = 0x36; op <= 0x3a; op++) LENGTHS[op] = 2; // stores with an index
		LENGTHS[0x84] = 3; // iinc
		for (int op = 0x99; op <= 0xa8; op++) LENGTHS[op] = 3; // branches, goto, jsr
		LENGTHS[0xa9] = 2; // ret
		LENGTHS[0xaa] = 0; // tableswitch
		LENGTHS[0xab] = 0; // lookupswitch
		for (int op = 0xb2; op <= 0xb8; op++) LENGTHS[op] = 3; // field access, invocations
		LENGTHS[0xb9] = 5; // invokeinterface
		LENGTHS[0xba] = 5; // invokedynamic
		LENGTHS[0xbb] = 3; // new
		LENGTHS[0xbc] = 2; // newarray
		LENGTHS[0xbd] = 3; // anewarray
		LENGTHS[0xc0] = 3; // checkcast
		LENGTHS[0xc1] = 3; // instanceof
		LENGTHS[0xc4] = 0; // wide
		LENGTHS[0xc5] = 4; // multianewarray
		LENGTHS[0xc6] = 3; // ifnull
		LENGTHS[0xc7] = 3; // ifnonnull
		LENGTHS[0xc8] = 5; // goto_w
		LENGTHS[0xc9] = 5; // jsr_w
	}

	/**
	 * The length of the instruction at ip in code, where the code of the method starts at start
	 * (the padding of a switch aligns its operands to a multiple of 4 from there).
	 */
	public static int instructionLength(byte[] code, int ip, int start) {
		int op = code[ip] & 0xFF;
		int length = LENGTHS[op];
		if (length != 0) {
			return length;
		}
		if (op == 0xc4) { // wide: iinc has two more bytes
			// A wide iinc is opcode, 0x84, a two-byte index and a two-byte constant: 6 bytes. The
			// other wide forms take 4.
			return ((code[ip + 1] & 0xFF) == 0x84) ? 6 : 4;
		}
		// The padding is 0 to 3 bytes. E.g. a switch at ip 5 with start 0 has its operands at 8.
		int operands = ip + 1 + ((4 - ((ip + 1 - start) & 3)) & 3);
		if (op == 0xaa) { // tableswitch: default, low, high, offsets
			int low = ClassFileReader.readInt(code, operands + 4);
			int high = ClassFileReader.readInt(code, operands + 8);
			// E.g. ip 3, start 0 (no padding, operands at 4), low 0 and high 3 give 1 + 12 + 16 =
			// 29 bytes.
			return operands - ip + 12 + (high - low + 1) * 4;
		}
		// lookupswitch: default, npairs, pairs
		int pairs = ClassFileReader.readInt(code, operands + 4);
		// Each pair is a four-byte match followed by a four-byte offset.
		return operands - ip + 8 + pairs * 8;
	}
}
