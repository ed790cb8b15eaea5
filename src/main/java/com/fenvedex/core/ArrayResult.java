package com.fenvedex.core;

import javax.jdo.FetchPlan;

/**
 * A result of several columns, given as an Object array with one element per column. The
 * result value is an array value with one element per column.
 */
public class ArrayResult extends ResultNode {

	/** The name of the class of the result, as the query names it. */
	final String className;

	public ArrayResult(String name, Class type, String typeName, ResultNode[] children) {
		super(name, type, children);
		this.className = typeName;
	}

	@Override
	public Object readValue(Value value, ObjectSource source, boolean loadData, FetchPlan plan, int depth) {
		if (value == null || value.isNull()) {
			return null;  // no row (a unique result of an empty query)
		}
		// A single column comes as a plain value instead of a ValueArray and is treated as a one
		// element array.
		Value[] elements = (value instanceof ValueArray) ? ((ValueArray) value).getElements()
				: new Value[] { value };
		int length = children.length;
		Object[] result = new Object[length];
		for (int i = 0; i < length; i++) {
			// Elements are matched to the children by position, so the value needs at least one
			// element per child.
			result[i] = children[i].readValue(elements[i], source, loadData, plan, depth);
		}
		return result;
	}

	@Override
	int getKind() {
		return 3;
	}

	@Override
	void writeContent(ExtByteWriter writer) {
		writer.writeString(className);
		writer.writeVarInt(children.length);
		for (ResultNode child : children) {
			child.writeTo(writer);
		}
	}

	@Override
	String getTypeName() {
		return "Array";
	}
}
