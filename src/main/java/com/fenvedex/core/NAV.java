package com.fenvedex.core;

import com.fenvedex.spi.OType;

/**
 * Variable reached by navigating a member from its owner variable. It takes a second session slot,
 * slot2, besides the one from ROW.
 */
public abstract class NAV extends ROW {
	final VAR owner;
	final UMR member;
	VAR target;
	final int slot2;
	final BIT bits;
	int count;

	NAV(Session s, VAR owner, UMR member) {
		super(s, member.getMemberDef().getName(), owner.getName() + '.' + member.getMemberDef().getName(), member.getType().getSysType());
		this.owner = owner;
		this.member = member;
		// A multi-valued member marks the inherited slot as multi-valued.
		if (member.getMemberDef().isMultiValued()) {
			slot.setMultiValued();
		}
		slot.setType(member.getType());
		slot2 = s.allocateSlot(this);
		// bits contains only slot2.
		bits = new BIT();
		bits.set(slot2);
	}

	public final VAR getOwner() {
		return owner;
	}

	public final UMR getMember() {
		return member;
	}

	@Override
	public OType getOType() {
		return member.getType();
	}

	public final int getSlot2() {
		return slot2;
	}

	public final BIT getBits() {
		return bits;
	}

	/**
	 * The count only ever increases here; nothing in this class resets it.
	 */
	public final void increment() {
		count++;
	}

	public final int getCount() {
		return count;
	}

	public final void setTarget(VAR target) {
		this.target = target;
	}

	public final VAR getTarget() {
		return target;
	}

	public LogNode toLogNode() {
		LogNode log = new LogNode(getName());
		log.setAttribute("member", member.getMemberName());
		log.setAttribute("memberType", member.getType().getName());
		log.setAttribute("id", String.valueOf(slot2));
		return log;
	}

	@Override
	public String toString() {
		return owner + "." + getName();
	}
}
