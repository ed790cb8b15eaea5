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
	 * the declared fields of the extent class and its superclasses.
	 */
	public FieldExpression(Token token, QueryNode queryNode, String memberName) {
		super(token, queryNode);
		
		context.prepare();
		OType ktype = queryNode.getSource().getType();
		this.memberName = memberName;
		if (ktype instanceof EntityType) {
			ObjectMember member = ((EntityType) ktype).getMembers().getMemberByName(memberName);
			if (member != null) {
				OType type = member.getType();
				valueClass = type.getSysType();
				target.setType(type);
				return;
			}
		}
		// No entity member of that name: the declared field is searched up the class chain,
		// stopping before Object.
		Class extentClass = queryNode.getExtentClass();
		if (extentClass != null) {
			while (extentClass != null && extentClass != Object.class) {
				try {
					Field field = extentClass.getDeclaredField(memberName);
					valueClass = field.getType();
					target.setType(context.getTypeManager().getTypeOf(valueClass));
					return;
				} catch (Exception e) {
				}
				extentClass = extentClass.getSuperclass();
			}
			// The class chain holds no such field.
			throw token.error(Messages.FIELD_NOT_FOUND.create(memberName, queryNode.getExtentClass().getName()));
		}
		// Without an extent class the value type stays unknown and is treated as Object.
		valueClass = Object.class;
	}

	@Override
	public double cost() {
		return 100;
	}

	@Override
	protected void emit(Register reg) {
		// The tracker is notified before reading, so the field access is recorded before the value
		// is used.
		reg.notifyTracker();
		Object userObj = reg.getObject();
		target.readField(userObj, reg.getValueType(), memberName);
	}

	@Override
	String kind() {
		return "special-member";
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(64);
		sb.append(operand);
		sb.append('.');
		sb.append(memberName);
		return sb.toString();
	}
}
