package com.fenvedex.core;

/**
 * One link of a chain of value generators of an entity type: a member and the sequence that
 * gives its values. A link without a member stands for the type's identity sequence, which gives
 * the ids of the instances themselves; it is in the chain so that the type is known to need
 * commit-time generation, and sets no field.
 */
public final class ValueGenerator {

	final ObjectMember member;
	final Sequence sequence;
	final ValueGenerator next;

	public ValueGenerator(Sequence sequence, ValueGenerator next) {
		this(null, sequence, next);
	}

	public ValueGenerator(ObjectMember member, Sequence sequence, ValueGenerator next) {
		this.member = member;
		this.sequence = sequence;
		this.next = next;
	}

	public ValueGenerator getNext() {
		return next;
	}

	/**
	 * Sets the member of an instance to the next value of the sequence, converted to the
	 * member's type.
	 */
	public void apply(Object obj) {
		// Returns before nextValue is called, so the identity link draws no value from its
		// sequence.
		if (member == null) {
			return;
		}
		// Every call draws a new value. Applying a chain twice to one instance uses two values per
		// member.
		long value = sequence.nextValue();
		if (member.primitiveNumber) {
			// A primitive numeric member takes the long directly. Any other member gets the value
			// converted by convertFromLong.
			member.setNumericValue(obj, value);
		} else {
			member.setReferenceValue(obj, member.convertFromLong(value));
		}
	}

	/**
	 * Adds a node with the member and the sequence of each link of the chain, from this one on,
	 * to a log node.
	 */
	public void fillLog(LogNode node) {
		// Adds one child per link in chain order. The identity link gets no member attribute.
		for (ValueGenerator g = this; g != null; g = g.next) {
			LogNode gen = node.addChild("generator");
			if (g.member != null) {
				gen.addAttribute("member", g.member.getMemberName());
			}
			gen.addAttribute("sequence", g.sequence.getName());
		}
	}

	/**
	 * A description of a whole chain, "member:sequence, ..." ("none" for an empty chain).
	 */
	public static String describeAll(ValueGenerator first) {
		if (first == null) {
			return "none";
		}
		StringBuilder sb = new StringBuilder();
		for (ValueGenerator g = first; g != null; g = g.next) {
			if (sb.length() > 0) {
				sb.append(", ");
			}
			// The identity link has no member, so it is shown as "<identity>".
			sb.append((g.member != null) ? g.member.getMemberName() : "<identity>").append(':').append(g.sequence.getName());
		}
		return sb.toString();
	}
}
