package com.fenvedex.core;

/**
 * A tuple of registers read or written as one value: one register gives its own value, several
 * give a ValueArray of their values (such as a result row, a sort key or a batch key).
 */
public final class ResultMapping {

	RegisterField[] registers;
	/**
	 * Null until setAliases is called.
	 */
	ResultMapping aliases;

	public ResultMapping(RegisterField... registers) {
		this.registers = registers;
	}

	public RegisterField[] getRegisters() {
		return registers;
	}

	public int size() {
		return registers.length;
	}

	/**
	 * Appends the registers of another mapping to this one.
	 */
	public void append(ResultMapping other) {
		// Builds a new array, so an array returned by getRegisters before the call keeps the old
		// registers.
		RegisterField[] regs = new RegisterField[registers.length + other.registers.length];
		System.arraycopy(registers, 0, regs, 0, registers.length);
		System.arraycopy(other.registers, 0, regs, registers.length, other.registers.length);
		registers = regs;
	}

	/**
	 * The mapping of one register, when it is one of this mapping, else this mapping.
	 */
	public ResultMapping forSlot(RegisterField register) {
		for (RegisterField reg : registers) {
			if (reg == register) {
				// A one-register mapping is returned as it is; otherwise a new one-register
				// mapping is made, without aliases.
				return (registers.length == 1) ? this : new ResultMapping(register);
			}
		}
		// When the register is not in this mapping, the whole mapping is returned.
		return this;
	}

	/**
	 * The mapping whose registers the registers of this one stand for (the result columns that
	 * sort keys name by alias).
	 */
	public void setAliases(ResultMapping aliases) {
		this.aliases = aliases;
	}

	public ResultMapping getAliases() {
		return aliases;
	}

	/**
	 * The value of the tuple: the value of the one register, or an array of the values.
	 */
	public Value getValue() {
		// One register gives its bare value, not a one-element array; load follows the same rule.
		if (registers.length == 1) {
			return registers[0].getValue();
		}
		Value[] values = new Value[registers.length];
		for (int i = 0; i < values.length; i++) {
			values[i] = registers[i].getValue();
		}
		return new ValueArray(values);
	}

	/**
	 * Sets the registers from a value of the tuple (the reverse of getValue).
	 */
	public void load(Value value) {
		if (registers.length == 1) {
			registers[0].assign(value);
			return;
		}
		// With several registers, the value must be a ValueArray with at least that many elements;
		// extra elements are ignored.
		Value[] values = ((ValueArray) value).getElements();
		for (int i = 0; i < registers.length; i++) {
			registers[i].assign(values[i]);
		}
	}

	/**
	 * Empties the registers.
	 */
	public void release() {
		for (RegisterField reg : registers) {
			reg.reset();
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("(");
		for (int i = 0; i < registers.length; i++) {
			if (i > 0) {
				sb.append(',');
			}
			sb.append(registers[i]);
		}
		return sb.append(')').toString();
	}
}
