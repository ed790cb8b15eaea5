/*
 * Builds entity instances for a query result attribute. linkChildren resolves the value type to an
 * entity type and caches its content members, and instantiate needs that link first. instantiate
 * then creates an instance, fills it from the result value and throws when the members are not
 * assigned.
 */
package com.fenvedex.core;

import javax.jdo.FetchPlan;

public final class CollectionResult extends AttributeResult {
	EntityType entityType;
	MemberList fieldMapper;
	
	public CollectionResult(String name, Class type) {
		super(name, type, TypeHelper.EMPTY_STRINGS);
	}
	@Override
	public void linkChildren(TypeManager manager, FieldTable fieldTable) {
		super.linkChildren(manager, fieldTable);
		entityType = (EntityType) manager.getTypeOf(valueType);
		fieldMapper = entityType.getMembers().getContentMembers();
	}
	@Override
	int getTypeCode() {
		return 6;
	}
	@Override
	public Object instantiate(Value value, ObjectSource container, boolean loadData, FetchPlan plan, int limit) {
		Object entity = entityType.newInstance();
		if (!fieldMapper.assignMembers(entity, false, value, null, container)) {
			throw Messages.INSTANCE_NOT_POPULATED.create(entityType.getName());
		}
		return entity;
	}
	@Override
	String getTypeName() {
		return "Eid";
	}
	
}
