package com.fenvedex.core;

import com.fenvedex.spi.OType;
import com.fenvedex.spi.OVisitor;

/**
 * Walks an object graph through the references that types find in values: an entity passes the
 * values of the members of one member variant (the flags index), a container its elements. A
 * subclass decides in visit(Object) what to do with each value reached and whether to go on from
 * it (visitChildren).
 */
public abstract class TypeVisitor implements OVisitor {

	/**
	 * Accepts or rejects a container whose elements are about to be walked.
	 */
	public interface Filter {
		boolean accept(Object container);
	}

	final TypeManager typeManager;

	/** The member variant whose values an entity passes (see EntityMembers.visit). */
	final int flags;

	/** True if containers are walked at all. */
	final boolean visitContainers;

	/** True if content that is not loaded yet is skipped rather than loaded. */
	final boolean skipPending;

	/**
	 * Accepts a container when containers are walked, except a stand-in for a container that is
	 * not loaded yet when such content is skipped.
	 */
	final Filter visitFilter = new Filter() {
		public boolean accept(Object container) {
			return visitContainers && !(skipPending && container instanceof ClassProvider);
		}
	};

	public TypeVisitor(TypeManager typeManager, int flags, boolean visitContainers, boolean skipPending) {
		this.typeManager = typeManager;
		this.flags = flags;
		this.visitContainers = visitContainers;
		this.skipPending = skipPending;
	}

	/**
	 * Handles one value reached in the graph (never null).
	 */
	public abstract void visit(Object value);

	/**
	 * Walks the values referenced by a value of a type, passing each to visit(Object).
	 */
	public void visitChildren(Object value, OType type) {
		// flags picks the member variant an entity type passes.
		type.visitRefs(value, this, flags);
	}

	/**
	 * Walks the graph from an object that was already handled: its referenced values are
	 * visited, the object itself is not.
	 */
	public void cascade(Object value, OType type) {
		// The object itself is not passed to visit(Object); only what it references is.
		visitChildren(value, type);
	}

	@Override
	public void visitReference(Object value) {
		visit(value);
	}

	@Override
	public boolean shouldSkipPendingContent() {
		// This tells the types walking a value whether to leave unloaded content unloaded.
		return skipPending;
	}
}
