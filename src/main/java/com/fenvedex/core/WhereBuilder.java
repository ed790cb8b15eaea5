/*
 * Builds candidate query plans for a query's variables by recursive, memoized sub-planning.
 * buildPlans starts from the full VariableSet, and planSubset builds a WhereStep for each variable
 * in the set. A step with no bound variables gets scan plans directly; otherwise planSubset
 * recurses on the step's bound variables and merges the resulting plans with the step's own
 * through combineWithPlans. Each step is activated only around the plan building that uses it, and
 * results are cached per VariableSet.
 */
package com.fenvedex.core;

import java.util.List;

/**
 * WHERE clause processing and plan generation.
 */
final class WhereBuilder {
	final CompileState queryCd;
	final QueryProgram planner;
	final QueryNode query;
	/**
	 * One PlanList per VariableSet; each entry is stored before it is filled.
	 */
	final ObjectHashMap cache = new ObjectHashMap(101, 0.5f);
	final LogChannel log;

	/**
	 * Set only by buildPlans when logging at level 100 is on. The second constructor leaves log
	 * null, so no trace is built there.
	 */
	LogNode trace;
	
	WhereBuilder(final QueryNode query, CompileState queryCd, QueryProgram planner) {
		this.query = query;
		this.queryCd = queryCd;
		this.planner = planner;
		log = queryCd.logger;
	}
	
	WhereBuilder(final QueryNode query, WhereBuilder whp) {
		this.query = query;
		queryCd = whp.queryCd;
		planner = whp.planner;
		log = null;
	}
	
	QueryPlan[] buildPlans() {
		try {
			if (log != null && log.isLoggable(100))
				trace = new LogNode("query-planning");
			
			// The trace is logged in finally, so planning that throws still reports what it
			// collected.
			return planSubset(new VariableSet(planner, true), Integer.MAX_VALUE).toArray();
			
		} finally {
			if (trace != null)
				log.log(trace);
		}
	}
	
	/**
	 * Builds the candidate plans for a subset of variables,
	 * caching the result by variable set.
	 */
	PlanList planSubset(final VariableSet vrs, final int limit) {
		// do we know the answer?
		PlanList pll = (PlanList)cache.get(vrs);
		if (pll != null)
			return pll;
		pll = new PlanList(false, false);
		// Stored before the loop, so a recursive request for the same set gets this list, still
		// being filled, instead of recursing again.
		cache.put(vrs, pll); // add to cache
		
		// we shall place limit the count of complex merging plans
		int l = vrs.count(); 
		// Caps the merging steps: more than 15 variables allow 1, 11 to 15 allow 2, 6 to 10 allow
		// 3, and up to 5 allow one per variable.
		if (l > 15)
			l = 1;
		else if (l > 10)
			l = 2;
		else if (l > 5)
			l = 3;
		
		WhereStep whs = null;
		VAR var;
		VAR[] vars = planner.getVariables();
		List order = planner.getQuery().paramNames;
		
		for (int i=vars.length; i-- > 0; ) {
			var = vars[i];
			if (!vrs.contains(var))
				continue;
			
			// Each step links to the one built before it, and the trace walks that chain through
			// getNext.
			whs = new WhereStep(vrs, var, trace != null, whs);
			if (!whs.isComplete()) 
				continue;
			
			// check order
			int orderIndex = Integer.MAX_VALUE;
			if (order != null) {
				orderIndex = order.indexOf(var.getName());
				if (orderIndex < 0)
					orderIndex = limit;
				else if (orderIndex >= limit)
					continue;
			}
			
			// Steps without bound variables don't count against l.
			if (whs.hasNoBoundVars()) {
				if (whs.analyze(query, queryCd, planner)) {
					whs.activate();
					if (query != null && query.isConstant())
						addPlansFor(var, whs, pll);
					else 
						addScanPlan(whs, pll);
					whs.deactivate();
				}
				continue;
			}

			QueryPlan[] plns = planSubset(whs.getBoundVars(), orderIndex).toArray();
			if (plns.length <= 0)
				continue;
			
			combineWithPlans(plns, whs, pll);
			// limit check
			if (--l == 0)
				break;
		}

		if (trace != null) {
			LogNode lgn = trace.addChild("sub-planning");
			lgn.addAttribute("vars", vrs.toString());
			lgn.addAttribute("filter", vrs.describe(query));
			for (; whs != null; whs = whs.getNext())
				lgn.appendChild(whs.describe());
			lgn.appendChild(pll.summary("selected-plans"));
		}
			
		return pll;
	}
	
	void combineWithPlans(QueryPlan[] plns, WhereStep whs, PlanList pll) {
		VAR var = whs.getVariable();
		QueryPlan pln;
			
		// When analysis fails, the sub-plans pass through unchanged.
		if (!whs.analyze(query, queryCd, planner)) {
			for (QueryPlan p : plns)
				whs.emit(pll, p);
			return;
		}
		
		PlanList pll2 = new PlanList(false, false);
		// pll2 holds this variable's standalone plans; each of them is merged with every sub-plan
		// that lacks the variable.
		addScanPlan(whs, pll2);
		whs.activate();
		// for each plan at level
		for (QueryPlan p : plns) {
			if (p.getVars().contains(var)) {
				if ((pln = new QueryPlanGenerator(planner, this, whs, query, false).applyFilters(p)) != null)
					whs.emit(pll, pln);
				continue;
			}
			for (QueryPlan np : pll2.toArray()) {
				BitArray bit = whs.getBits();
				// When the scan plan doesn't cover all of the step's bits, the sub-plan first gets
				// equality filters, and a null result drops that pair.
				pln = (bit != null && !np.getBits().containsAll(bit)) ? applyFilter(p, whs) : p;
				if (pln != null)
					whs.emit(pll, new MergePlan(pln, np, queryCd.mergeHint, whs.getFutureVars(), bit));
			}
		}
		whs.deactivate();
	}
	
	/**
	 * Needs whs.getBits() to be non-null, which combineWithPlans checks. The plan is wrapped in an
	 * EqualityPlan for each bound variable whose bits, widened by the plan's bits for it, overlap
	 * the step's bits; any null result makes the whole result null.
	 */
	QueryPlan applyFilter(QueryPlan pln, WhereStep whs) {
		for (VAR v : planner.getVariables())
			if (whs.getBoundVars().contains(v)) {
				BitArray bit = v.getBit();
				BitArray bw = whs.getBits();
				if (!bw.overlaps(bit))
					continue;
				BitArray bp = pln.bitsOf(v.getIndex());
				if (bp != null) {
					bit = bit.copy();
					bit.union(bp);
				}
				if (!bw.overlaps(bit))
					continue;
				// merge filter
				pln = EqualityPlan.create(pln, v);
				if (pln == null)
					return null;
			}
		return pln;
	}
	
	void addScanPlan(WhereStep whs, PlanList pll) {
		// The collection's own values get the step's filters too, like the index plans below.
		for (QueryPlan p : whs.getPlan())
			if ((p = new QueryPlanGenerator(planner, this, whs, query, false).applyFilters(p)) != null)
				pll.add(p);
		new QueryPlanGenerator(planner, this, whs, query, false).generatePlans(pll);
	}
	
	/**
	 * Used for constant queries. Scans the full range of both the variable's entity type and its
	 * alternate, each joined with a FieldLookup built from null arguments and an EmptyPlan.
	 */
	void addPlansFor(VAR var, WhereStep whs, PlanList pll) {
		EmptyPlan emp = new EmptyPlan(planner);
		EntityType uty = (EntityType)var.getType();
		BTreePlan btp = new BTreePlan(planner, var, uty, AnyValueSpec.ALL, null, var.getSlot());
		BTreePlan btp1 = new BTreePlan(planner, var, var.getAlternate(), AnyValueSpec.ALL, null, var.getSlot());
		FieldLookup nfl = new FieldLookup(query, null, null);
		
		whs.emit(pll, new CombinedPlan(planner, nfl, btp, emp));
		whs.emit(pll, new CombinedPlan(planner, nfl, btp1, emp));
	}
}
