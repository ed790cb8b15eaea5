package com.fenvedex.core;

/**
 * A step of a query plan explanation: numbered text lines, with the sub-steps of the plans that
 * run inside it. A root (no parent) holds the top-level steps and prints them all.
 */
public final class EXP {

	final EXP parent;
	final String[] lines;
	final ObjectList<EXP> steps = new ObjectList<>(4);
	/** The 1-based position among the steps of the parent (0 for a root). */
	final int position;

	public EXP() {
		this(null);
	}

	public EXP(EXP parent, String... lines) {
		this.parent = parent;
		this.lines = lines;
		if (parent != null) {
			parent.steps.add(this);
			// Taken after the add, so the first sub-step is 1.
			position = parent.steps.size();
		}
		else
			position = 0;
	}

	/**
	 * The number of the step as printed, e.g. "3" or "2.1" for a sub-step.
	 */
	public String getStepNumber() {
		if (parent == null)
			return "";
		String prefix = parent.getStepNumber();
		// Top-level steps get the root's empty prefix, so they print as "3", not ".3".
		return prefix.isEmpty() ? String.valueOf(position) : prefix + "." + position;
	}

	/**
	 * The number of steps added after (inside) this one so far.
	 */
	public int getStepCount() {
		return steps.size();
	}

	void write(StringBuilder sb) {
		// A root prints no text of its own, only its steps.
		if (parent != null) {
			String number = "Step " + getStepNumber() + ": ";
			for (int i = 0; i < lines.length; i++) {
				if (i == 0)
					sb.append(number);
				else
					StringUtil.indent(sb, number.length());
				sb.append(lines[i]).append(StringUtil.NEWLINE);
			}
		}
		// Sub-steps follow the step's own lines, depth first.
		for (int i = 0; i < steps.size(); i++)
			steps.get(i).write(sb);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(256);
		write(sb);
		return sb.toString();
	}
}
