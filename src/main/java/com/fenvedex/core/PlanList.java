package com.fenvedex.core;

/**
 * The candidate plans of a query or of one part of it. Unless the order is kept, the plans come
 * out cheapest first; unless duplicates are kept, a plan equal in text to one already listed
 * replaces it only when cheaper.
 */
final class PlanList {

	final boolean keepOrder;
	final boolean keepDuplicates;
	final ObjectList<QueryPlan> plans = new ObjectList<>(8);

	PlanList(boolean keepOrder, boolean keepDuplicates) {
		this.keepOrder = keepOrder;
		this.keepDuplicates = keepDuplicates;
	}

	void add(QueryPlan plan) {
		if (!keepDuplicates) {
			String text = plan.toString();
			// A plan with the same text as a listed one replaces it only if strictly cheaper. The
			// cheaper plan is removed and the new one appended. A tie or a costlier new plan is
			// dropped and the list stays as it was.
			for (int i = plans.size(); i-- > 0;) {
				QueryPlan p = plans.get(i);
				if (text.equals(p.toString())) {
					if (plan.getTotalCost() < p.getTotalCost()) {
						plans.remove(i);
						break;
					}
					return;
				}
			}
		}
		plans.add(plan);
	}

	/**
	 * Drops the plans of a NOT operand (NegatedPlan): their rows are the ones to exclude from the
	 * positive plans of a merged AND, so they are no plans of their own.
	 */
	void removeNegated() {
		for (int i = plans.size(); i-- > 0;) {
			if (plans.get(i) instanceof NegatedPlan)
				plans.remove(i);
		}
	}

	void addPlans(QueryPlan[] array) {
		for (QueryPlan plan : array)
			add(plan);
	}

	int size() {
		return plans.size();
	}

	QueryPlan get(int index) {
		return plans.get(index);
	}

	/**
	 * The cheapest plan, or null for an empty list.
	 */
	QueryPlan getBest() {
		QueryPlan best = null;
		for (int i = 0; i < plans.size(); i++) {
			QueryPlan p = plans.get(i);
			// The comparison is strict, so among plans of equal total cost the earliest listed
			// wins.
			if (best == null || p.getTotalCost() < best.getTotalCost())
				best = p;
		}
		return best;
	}

	/**
	 * True if a plan scans the whole range of its type or index, or if there is no plan (an
	 * operand that no index serves), so that index merging cannot narrow the result.
	 */
	boolean hasTrivialPlan() {
		if (plans.isEmpty())
			return true;
		for (int i = plans.size(); i-- > 0;)
			if (plans.get(i).isFullRange())
				return true;
		return false;
	}

	QueryPlan[] toArray() {
		QueryPlan[] array = plans.toArray(new QueryPlan[plans.size()]);
		if (!keepOrder)
			ObjectHelper.sort(array);
		return array;
	}

	LogNode summary(String name) {
		LogNode node = new LogNode(name);
		node.addAttribute("count", plans.size());
		// The log lists the plans in toArray order, so cheapest first unless keepOrder is set.
		for (QueryPlan plan : toArray())
			node.appendChild(plan.toLog(false));
		return node;
	}
}
