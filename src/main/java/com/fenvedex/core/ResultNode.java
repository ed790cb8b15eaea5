package com.fenvedex.core;

import javax.jdo.FetchPlan;

/**
 * One node of the result plan of a query: it turns a result value of the query program into the
 * object the caller receives (a column, an array or tuple of columns, a constructed object). A
 * plan travels with its query result, so it is written to and read from bytes.
 */
public abstract class ResultNode {

	/** The alias of the column, or null. */
	final String name;

	/** The class of the objects this node gives. */
	final Class type;

	/** The column nodes of a composite result, or null. */
	final ResultNode[] children;

	ResultNode(String name, Class type, ResultNode[] children) {
		this.name = name;
		this.type = type;
		this.children = children;
	}

	public String getName() {
		return name;
	}

	public Class getType() {
		return type;
	}

	public ResultNode[] getChildren() {
		return children;
	}

	/**
	 * Binds this node and its children to the types of the session that reads the results, before
	 * the first readValue.
	 */
	public void linkChildren(TypeManager typeManager, FieldTable loader) {
		// A node without columns has null children and binds nothing further.
		if (children != null) {
			for (ResultNode child : children) {
				child.linkChildren(typeManager, loader);
			}
		}
	}

	/**
	 * Returns the object of a result value. loadData tells whether entities are loaded (rather
	 * than given as hollow objects); plan and depth (the lock mode of the query, as the executor
	 * passes it) go on to the loading of entities (ObjectSource.readRecord).
	 */
	public abstract Object readValue(Value value, ObjectSource source, boolean loadData, FetchPlan plan,
			int depth);

	/**
	 * The tag of the kind of this node in the written form.
	 */
	abstract int getKind();

	/**
	 * Writes what a node of this kind holds beyond the kind, the name and the type.
	 */
	abstract void writeContent(ExtByteWriter writer);

	/**
	 * The title of this node in logs.
	 */
	abstract String getTypeName();

	/**
	 * The field order is kind, name flag, name, class name, then content; read consumes them in
	 * this same order.
	 */
	public void writeTo(ExtByteWriter writer) {
		writer.writeVarInt(getKind());
		writer.writeBoolean(name != null);
		if (name != null) {
			writer.writeString(name);
		}
		writer.writeString(type.getName());
		writeContent(writer);
	}

	/**
	 * Reads a node written by writeTo; its classes are resolved by the class resolver of the
	 * query.
	 */
	public static ResultNode read(ByteReader reader, ClassResolver resolver) {
		int kind = reader.readVarInt();
		String name = reader.readBoolean() ? reader.readString() : null;
		// The class is read before the kind is dispatched, so every kind carries one.
		Class type = resolver.resolveClass(reader.readString(), null);
		switch (kind) {
		case 1:
			return new ValueResult(name, type);
		case 2:
			return new AttributeResult(name, type, reader.readStrings());
		// Kind 6 carries a string list that is read and dropped to keep the reader in step.
		case 6:
			reader.readStrings();
			return new CollectionResult(name, type);
		// Kinds 3, 4 and 5 share a layout: a type name, a child count, then each child as writeTo
		// wrote it.
		default:
			String typeName = reader.readString();
			ResultNode[] children = new ResultNode[reader.readVarInt()];
			for (int i = 0; i < children.length; i++) {
				children[i] = read(reader, resolver);
			}
			if (kind == 3) {
				return new ArrayResult(name, type, typeName, children);
			}
			if (kind == 5) {
				return new TupleResult(name, type, typeName, children);
			}
			// Any other kind fails here, only after its children have been read.
			InternalException.check(kind == 4);
			return new ConstructorMapper(name, type, typeName, children);
		}
	}

	public LogNode describe() {
		LogNode node = new LogNode(getTypeName());
		if (name != null) {
			node.addAttribute("name", name);
		}
		node.addAttribute("type", type.getName());
		if (children != null) {
			for (ResultNode child : children) {
				node.appendChild(child.describe());
			}
		}
		return node;
	}
}
