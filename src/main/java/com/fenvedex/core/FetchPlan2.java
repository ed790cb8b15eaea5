package com.fenvedex.core;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import javax.jdo.FetchPlan;

/**
 * The fetch plan of a factory, an object manager, an extent or a query: the active fetch groups
 * (a FieldGroup), the depth to which references are loaded, the batch size of iterations, and the
 * detachment settings. A plan belongs to its owner; an owner that is handed a plan of another
 * owner works on a copy (copyFor).
 */
public final class FetchPlan2 implements FetchPlan {

	final Object owner;

	/** The groups that clearGroups returns to. */
	final FieldGroup baseGroups;

	final FieldGroup fieldGroup;

	/**
	 * By default, references are loaded one level deep.
	 */
	int maxFetchDepth = 1;

	int fetchSize = FETCH_SIZE_OPTIMAL;

	int detachmentOptions = DETACH_LOAD_FIELDS;

	Collection detachmentRoots = Collections.EMPTY_LIST;

	Class[] detachmentRootClasses = new Class[0];

	public FetchPlan2(ObjectManagerFactory omf, FieldGroup groups) {
		// The factory's plan works on its own copy of the groups and keeps the given groups as its
		// base.
		this(omf, groups, new FieldGroup(groups, groups.typeManager));
	}

	FetchPlan2(Object owner, FieldGroup baseGroups, FieldGroup fieldGroup) {
		this.owner = owner;
		this.baseGroups = baseGroups;
		this.fieldGroup = fieldGroup;
	}

	public Object getOwner() {
		return owner;
	}

	/**
	 * A copy of this plan for another owner (of the container given), with the same groups and
	 * settings; clearGroups brings the copy back to the base groups given.
	 */
	public synchronized FetchPlan2 copyFor(Object newOwner, ObjectContainer container, FieldGroup base) {
		// The copy gets its own FieldGroup, so group changes on either plan do not affect the
		// other.
		FetchPlan2 copy = new FetchPlan2(newOwner, base,
				new FieldGroup(fieldGroup, container.getTypeManager()));
		copy.maxFetchDepth = maxFetchDepth;
		copy.fetchSize = fetchSize;
		copy.detachmentOptions = detachmentOptions;
		// The detachment roots collection and the classes array are shared with the copy, not
		// duplicated.
		copy.detachmentRoots = detachmentRoots;
		copy.detachmentRootClasses = detachmentRootClasses;
		return copy;
	}

	/**
	 * The callback that loads the members of a type that the active groups name.
	 */
	public FetchCallback forType(EntityType type) {
		// This call is not synchronized; it reads the live FieldGroup.
		return fieldGroup.forType(type);
	}

	@Override
	public synchronized FetchPlan addGroup(String group) {
		fieldGroup.add(group);
		return this;
	}

	@Override
	public synchronized FetchPlan removeGroup(String group) {
		fieldGroup.remove(group);
		return this;
	}

	@Override
	public synchronized FetchPlan clearGroups() {
		// This resets to the base groups, which need not be empty.
		fieldGroup.set(baseGroups.getGroups());
		return this;
	}

	@Override
	public synchronized Set getGroups() {
		// It returns an unmodifiable snapshot, so later group changes do not show through it.
		return Collections.unmodifiableSet(new java.util.LinkedHashSet<String>(fieldGroup.getGroups()));
	}

	@Override
	public synchronized FetchPlan setGroups(Collection groups) {
		fieldGroup.set(groups);
		return this;
	}

	@Override
	public FetchPlan setGroups(String... groups) {
		// This delegates to the synchronized setGroups(Collection).
		return setGroups(Arrays.asList(groups));
	}

	@Override
	public FetchPlan setGroup(String group) {
		return setGroups(Collections.singletonList(group));
	}

	@Override
	public synchronized FetchPlan setMaxFetchDepth(int depth) {
		// The depth is stored with no range check.
		maxFetchDepth = depth;
		return this;
	}

	@Override
	public synchronized int getMaxFetchDepth() {
		return maxFetchDepth;
	}

	@Override
	public synchronized FetchPlan setDetachmentRoots(Collection roots) {
		detachmentRoots = roots;
		return this;
	}

	@Override
	public synchronized Collection getDetachmentRoots() {
		return detachmentRoots;
	}

	@Override
	public synchronized FetchPlan setDetachmentRootClasses(Class... classes) {
		// The array is stored as given, so later changes by the caller are visible to this plan.
		detachmentRootClasses = classes;
		return this;
	}

	@Override
	public synchronized Class[] getDetachmentRootClasses() {
		return detachmentRootClasses;
	}

	@Override
	public synchronized FetchPlan setFetchSize(int size) {
		fetchSize = size;
		return this;
	}

	@Override
	public synchronized int getFetchSize() {
		return fetchSize;
	}

	@Override
	public synchronized FetchPlan setDetachmentOptions(int options) {
		detachmentOptions = options;
		return this;
	}

	@Override
	public synchronized int getDetachmentOptions() {
		return detachmentOptions;
	}
}
