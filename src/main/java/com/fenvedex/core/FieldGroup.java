package com.fenvedex.core;

import com.fenvedex.spi.OType;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The active fetch groups of a fetch plan, by name, and the fetch callback that they give each
 * type: the "default" group loads the members that are eager, the "all" group every content
 * member. A group set made from another one starts with its groups; the callbacks are built on
 * first use and dropped when the groups change.
 */
public final class FieldGroup {

	final TypeManager typeManager;

	/**
	 * Insertion order is kept and a group added twice counts once.
	 */
	final Set<String> groups = new LinkedHashSet<String>();

	/** The callbacks built so far, by type id. */
	IntObjectMap callbacks = new IntObjectMap(11, 0.75f);

	public FieldGroup(FieldGroup source, TypeManager typeManager) {
		this.typeManager = typeManager;
		if (source != null) {
			groups.addAll(source.groups);
		} else {
			// A set made without a source starts with the default group only.
			groups.add(javax.jdo.FetchPlan.DEFAULT);
		}
	}

	public Set<String> getGroups() {
		return groups;
	}

	public void add(String group) {
		// The callbacks depend on the groups, so they are dropped only on a real change.
		if (groups.add(group)) {
			callbacks = new IntObjectMap(11, 0.75f);
		}
	}

	public void remove(String group) {
		if (groups.remove(group)) {
			callbacks = new IntObjectMap(11, 0.75f);
		}
	}

	public void set(Collection<String> names) {
		groups.clear();
		groups.addAll(names);
		// Always dropped, even when the names are the same as before.
		callbacks = new IntObjectMap(11, 0.75f);
	}

	/**
	 * Returns the callback that fetches the members of a type that the groups name.
	 */
	public synchronized FetchCallback forType(EntityType type) {
		FetchCallback callback = (FetchCallback) callbacks.get(type.getId());
		if (callback == null) {
			boolean all = groups.contains(javax.jdo.FetchPlan.ALL);
			// "all" implies the eager members too; with neither group the callback has no members.
			boolean eager = all || groups.contains(javax.jdo.FetchPlan.DEFAULT);
			ObjectList<ObjectMember> members = new ObjectList<ObjectMember>(8);
			if (eager && type.getMembers() != null) {
				for (ObjectMember member : type.getMembers().getContentMembers().toArray()) {
					// Under "all", lazy members are fetched as well.
					if (all || member.isEager()) {
						members.add(member);
					}
				}
			}
			callback = new MemberFetch(members.toArray(new ObjectMember[members.size()]));
			// Kept for this type id until the groups change.
			callbacks.put(type.getId(), callback);
		}
		return callback;
	}

	/**
	 * Loads the values of some members of an object: a referenced value to the depth left, and a
	 * container that is not loaded yet (a stand-in) with the loads of its member.
	 */
	static final class MemberFetch implements FetchCallback {

		final ObjectMember[] members;

		MemberFetch(ObjectMember[] members) {
			this.members = members;
		}

		@Override
		public void apply(Object value, OType type, int fetchDepth, FieldTable table) {
			for (ObjectMember member : members) {
				Object fieldValue = member.getReferenceValue(value);
				// A container not loaded yet is registered so its load runs in a batch, not loaded
				// now.
				if (fieldValue instanceof ClassProvider) {
					table.registerCollectionLoad((ClassProvider) fieldValue, fetchDepth, null, null);
				} else if (fieldValue != null) {
					table.loadReference(fieldValue, fetchDepth, null);
				}
			}
		}

		@Override
		public boolean isEager() {
			// A callback without members reports itself as not eager.
			return members.length > 0;
		}
	}
}
