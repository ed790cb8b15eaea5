package com.fenvedex.core;

/**
 * Loads the value of an inverse member (one mapped by a field of the other side) by a query on
 * the other side: the objects whose mapped-by field refers to the owner.
 * <p>
 * For one owner (batch false) the query gives the single referring object. For a batch (batch
 * true) it takes a collection of owners and gives rows of the referring object, its owner and,
 * for a map with a key field, the key.
 */
final class ReferenceResolver {

	final ObjectMember member;
	final boolean batch;
	final String queryText;

	ReferenceResolver(ObjectMember member, boolean batch) {
		this.member = member;
		this.batch = batch;
		FieldDef def = member.getMemberDef();
		String inverse = def.getInverseName();
		// The key field is null when there is none; only a batch query selects it.
		String keyField = def.getColumn(4);
		StringBuilder sb = new StringBuilder(96);
		sb.append("SELECT e");
		if (batch) {
			sb.append(", e.").append(inverse);
			if (keyField != null) {
				sb.append(", e.").append(keyField);
			}
		}
		// The value type must be an EntityType. Example, batch with inverse "owner": SELECT e,
		// e.owner FROM Item e WHERE e.owner IN ?1.
		sb.append(" FROM ").append(((EntityType) member.getValueType()).getAlias()).append(" e WHERE e.");
		sb.append(inverse).append(batch ? " IN ?1" : " = ?1");
		queryText = sb.toString();
	}

	/**
	 * Runs the query: for one owner, the referring object (or null); for a batch of owners, the
	 * list of rows.
	 */
	Object resolve(AbstractExecutor executor, Object owners) {
		// The owner, or the collection of owners, is the one positional argument ?1.
		return executor.runQuery(queryText, new Object[] { owners }, batch ? 3 : 2);
	}
}
