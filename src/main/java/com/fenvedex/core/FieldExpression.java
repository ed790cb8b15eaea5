package com.fenvedex.core;

import com.fenvedex.spi.OType;

import java.lang.reflect.Field;

/**
 * A query expression that reads a named member of the current object.
 */
public final class FieldExpression extends BaseNode {

	final String memberName;
	
	/**
	 * Resolves the member type from the entity type's members, or else from
	 * the declared fields of the operand class and its superclasses.
	 */
	public FieldExpression(Token token, QueryNode queryNode, String memberName) {
		super(token, queryNode);
		
		OType ktype = queryNode.getRegister().getType();
		this.memberName = memberName;
		if (ktype instanceof EntityType) {
			ObjectMember member = ((EntityType) ktype).getMembers().getMemberByName(memberName);
			if (member != null) {
				OType type = member.getValueType();
				resultClass = type.getSysType();
				reg.setType(type);
				return;
			}
		}
		// No entity member of that name: the declared field is searched up the class chain,
		// stopping before Object.
		Class extentClass = queryNode.getType();
		if (extentClass != null) {
			while (extentClass != null && extentClass != Object.class) {
				try {
					Field field = extentClass.getDeclaredField(memberName);
					resultClass = field.getType();
					reg.setType(program.getTypeManager().getTypeOf(resultClass));
					return;
				} catch (Exception e) {
				}
				extentClass = extentClass.getSuperclass();
			}
			// The class chain holds no such field.
			throw token.error(Messages.FIELD_NOT_FOUND.create(memberName, queryNode.getType().getName()));
		}
		// Without an operand class the value type stays unknown and is treated as Object.
		resultClass = Object.class;
	}

	/**
	 * Reading a member needs the object itself, which is not in an index key.
	 */
	@Override
	public boolean isIndexable() {
		return false;
	}

	@Override
	public int getCost() {
		return 100;
	}

	@Override
	protected void evaluate(RegisterField reg) {
		// The tracker is notified before reading, so the field access is recorded before the value
		// is used.
		reg.notifyTracker();
		Object userObj = reg.getObject();
		this.reg.readField(userObj, reg.getValueType(), memberName);
	}

	@Override
	String getNodeName() {
		return "special-member";
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(64);
		sb.append(firstOperand);
		sb.append('.');
		sb.append(memberName);
		return sb.toString();
	}
}
