package com.fenvedex.core;

/**
 * The navigation to an embedded (embeddable) member of a variable (level 0), or to a member of
 * the value of another embedded field (one level deeper). Its register is loaded from the value
 * of the field it belongs to, after that one (see VAR.refresh).
 */
public final class EmbeddedField extends NAV {

	final int level;

	EmbeddedField(QueryProgram program, VAR owner, EmbeddedField parent, ObjectMember member) {
		super(program, owner, parent, member);
		// For example, a member of an embedded member of the variable gets level 1.
		this.level = (parent != null) ? parent.level + 1 : 0;
	}

	/**
	 * 0 for a member of the variable, one more per enclosing embedded field.
	 */
	public int getLevel() {
		return level;
	}

	/**
	 * The navigation through a member of this field that the query has created, or null.
	 */
	NAV findField(String memberName) {
		// All navigations of the owner variable are searched. A field is matched by its parent and
		// its member name.
		for (int i = 0, n = owner.navigations.size(); i < n; i++) {
			NAV nav = (NAV) owner.navigations.get(i);
			if (nav.getParentField() == this && nav.getMember().getMemberName().equals(memberName)) {
				return nav;
			}
		}
		return null;
	}

	/**
	 * The field of a member of the value of this field, created on first use.
	 */
	public EmbeddedField getEmbeddedField(EmbeddedNode node, ObjectMember member) {
		if (member == null) {
			// A null member gives no field.
			return null;
		}
		final NAV nav = findField(member.getMemberName());
		if (nav != null) {
			return (EmbeddedField) nav;
		}
		// Only created when no navigation for this member exists, so there is one field per parent
		// and member name.
		EmbeddedField field = new EmbeddedField(owner.owner, owner, this, member);
		// Registered with the variable, so later lookups find it and it is refreshed with the
		// others.
		owner.addNavigation(field);
		return field;
	}
}
