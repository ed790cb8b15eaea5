package com.fenvedex.core;

import com.fenvedex.spi.OType;

import java.util.Comparator;

/**
 * Generates plans for querying entity type instances by variable. 
 */

final class QueryPlanGenerator {
	
    /**
     * These are raw comparators over plan objects; their ordering rules are documented on the
     * nested classes.
     */
    final static Comparator scanOrder = new ScanOrderComparator();
    final static Comparator priorityOrder = new PlanPriorityComparator();
	
	final QueryProgram program;
    final WhereBuilder whereParser;
	final WhereStep whereSpec;
    final QueryNode rootNode;
    final boolean merged;
	VAR variable;
    boolean allowIndex;

    /** 
     * Constructor.
     * 
     * @param qun the optimized query node tree.
     */
    QueryPlanGenerator(QueryProgram program, WhereBuilder whereParser, WhereStep whereSpec, QueryNode qun, boolean merged) {
        this.whereParser = whereParser;
    	this.whereSpec = whereSpec;
        this.rootNode = qun;
        this.program = program;
        this.merged = merged;
        variable = whereSpec.getVariable();
        // Index scans inside node plans are allowed only for non-entity variables with a
        // self-contained, non-null filter tree. This flag becomes the builder's allow argument.
        allowIndex = !variable.getType().isEntity() && rootNode != null && whereSpec.matchesOuter(rootNode);
    }
    

    /**
     * Creates query plans for each branch of a variable.
     * @param pll the list for adding the new query plans. 
     */
    void generatePlans(PlanList pll) {
        OType type = variable.getType(); IndexDescriptor brf;
        if (type.isEntity()) {
            addIndexPlan((EntityType) type, pll);
        	// check for required indices
			if ((brf = variable.getDefaultIndex()) != null
			&& !brf.isEntityScan()) addIndexPlan(brf, pll);
			for (IndexDescriptor2 ixd : variable.getIndexes()) {
				// A required index gets a full-scan plan only if the variable has bits for its
				// field and the program may use it.
				if (ixd != brf && ixd.isRequired()
				&& variable.getFieldBits(ixd.getFieldIndex()).count() > 0
				&& program.canUseIndex(ixd))
					addIndexPlan(ixd, pll);
			}
        }
        else if (type.isObject())
        {
        	// A non-persistent object variable gets only an empty plan.
        	if (variable.getType().isPersistable())
        		addIndexPlan((EntityType) type, pll);
        	else whereSpec.emit(pll, new EmptyPlan(program));
        }

        if (rootNode != null)
        	addNodePlans(rootNode, pll);
    }
    
    void addIndexPlan(IndexDescriptor brf, PlanList pll) {
        RegisterField[] regs = variable.getRegisters(brf);
        QueryPlan pln = applyFilters(new BTreePlan(program, variable, brf, AnyValueSpec.ALL, null, regs));
        if (pln != null) { whereSpec.emit(pll, pln); }
    }
    
    QueryPlan applyFilters(QueryPlan pln) {
		// Optional nodes are applied first. A null from any of them drops the whole plan
		// immediately. Once the plan is null, applyNode keeps returning null for later nodes.
		if (rootNode instanceof AndNode) {
			BaseNode j = (BaseNode) rootNode;
			QueryNode qun = j.getFirstOperand();
	    	do {
	    		if (qun.isOptional()) { // handle optional nodes first
	    			pln = applyFilter(pln, qun);
	    			if (pln == null) { return null; }
	    		}
	    	} while ((qun = qun.getNext()) != null);
	    	qun = j.getFirstOperand();
	    	do {
	    		if (! qun.isOptional()) // handle the other nodes next
	       			pln = applyFilter(pln, qun);
	    	} while ((qun = qun.getNext()) != null);
		}
		else if (rootNode != null) { pln = applyFilter(pln, rootNode); }
    	return pln;
    }
    
    QueryPlan applyFilter(QueryPlan pln, QueryNode qun) {
    	if (! whereSpec.covers(qun))
		{ return pln; }
		return applyNode(pln, variable, qun);
    }

    /**
     * Creates query plans for a tree of query nodes.
     * @param qun the optimized root query node.
     * @param pll the list for adding all query plans produced for this node.
     */
    void addNodePlans(QueryNode qun, PlanList pll) {
    	if (qun instanceof AndNode)
    		combineNodes((AndNode) qun, 73, pll);
    	else if (qun != rootNode || whereSpec.covers(qun)) {
    		if (qun instanceof OrNode)
    			combineNodes((OrNode) qun, 128, pll);
    		// add plans for one filter node
    		else if (qun != null) {
    			new IndexPlanBuilder(program, variable, allowIndex, pll).collectPlans(qun);
    			if (qun == rootNode) pll.removeNegated(); // they only exclude rows of a merged AND
    		}
    	}
    }
    
    void combineNodes(BaseNode ptn, int typ, PlanList pll) {
    	int ab = ptn.getOperandRank();
    	QueryNode[] quns = new QueryNode[ab]; int i1 = 0;
        int start = ab;
    	QueryNode qun = ptn.getFirstOperand();
        do {
            // OR keeps every child. An AND at the root keeps only children relevant to this where
            // spec.
            if (typ == 128 || ptn != rootNode || whereSpec.covers(qun))
            	{ quns[i1++] = qun; }
        } while ((qun = qun.getNext()) != null);
        
        PlanList[] plls = new PlanList[i1];

        for (int i3 = 0; i3 < i1; i3++) {
            qun = quns[i3];
        	// process each sub-node -> compute the list of its plans
            PlanList pll1 = new PlanList(true, false);
            plls[i3] = pll1;
            if (! merged) {
            	addNodePlans(quns[i3], pll1);
            }
            else { // merged mode
            	QueryPlan[] plns = new WhereBuilder(quns[i3], whereParser).buildPlans();
            	for (QueryPlan pln : plns)
            		pll1.add(pln);
            }
        	// for AND nodes, add a FieldPlan to the sub-plans
            if (typ == 73)
            	pll1.add(new FieldPlan(program, qun));
            // if there is any trivial plan, stop immediately
            if (pll1.hasTrivialPlan()) { return; }
        }
        
    	QueryNode[] quns1 = null;
        if (start < ab) {
            quns1 = new QueryNode[ab - start];
            System.arraycopy(quns, start, quns1, 0, quns1.length);
        }
        if (i1 > 0) { mergePlanCombinations(plls, typ, quns1, pll); }
     }

    void mergePlanCombinations(PlanList[] plls, int typ, QueryNode[] nons, PlanList pll) {
    	boolean b1 = false;
        int ww = plls.length;
        QueryPlan[] plns = new QueryPlan[ww];
        int[] is = new int[ww];
        QueryPlan[] plns1 = new QueryPlan[ww];
        // compute the number of plan combinations
        long l1 = 1; int i1;
        // The number of combinations is the product of list sizes, checked from the last list. For
        // example, sizes 100, 50 and 5 reach 25000 ≥ 20000, so only the best plan of each list is
        // used.
        for (i1 = ww; i1-- > 0 && !b1; ) {
            l1 *= plls[i1].size();
            if (l1 >= 20000) {
                 whereParser.queryCd.logger
                 	.warn("Large number of query plan combinations (" //$NON-NLS-1$
                     + l1 + ") in query " + program.getQuery().toString() + "."); //$NON-NLS-1$ //$NON-NLS-2$
                b1 = true;
            	break;
            }
        }
        if (b1) {
            for (i1 = ww; i1-- > 0; ) {
                plns[i1] = plls[i1].getBest();
            }	// use a single plan of each node to avoid a large # of plans
        }
        else { for (i1 = ww; i1-- > 0; )
			{ plns[i1] = plls[i1].get(0); }
		} // start with the first plan of each node

        boolean a1 = false;
        do {
            System.arraycopy(plns, 0, plns1, 0, ww);
			// copy the next combination into the sub-query array
            QueryPlan pln = mergePlans(plns1, typ);
            // compute the combined plan for this set of subqueries
            if (b1) { a1 = true; }
            else {
            	// This advances an odometer with the first list varying fastest. For sizes 2 and 3
            	// it yields 6 combinations, then finishes when every index wraps.
            	for (i1 = 0; i1 < ww; i1++) {
            		if (is[i1] == plls[i1].size() - 1) {
               			plns[i1] = plls[i1].get(0);
            			is[i1] = 0;
               		}
               		else {
               			plns[i1] = plls[i1].get(++is[i1]);
               			break; // move to the next plan combination
               		}
            	}
            	if (i1 >= ww) { a1 = true; }
            }
            // count the index scans of the plan merged from this combination
            int i2 = (pln == null) ? 0 : pln.getIndexScanCount();
            // skip plans that merge indices when index merging is disabled
            if (!(merged2 && i2 >= 2 || pln == null)) {
            	whereSpec.emit(pll, pln); // add the final merged query plan
            }
        } while (!a1);
    }
    
    static final boolean merged2 = Boolean.getBoolean("objectdb.temp.no-index-merge");
    
    /**
     * Merges the plans of the sub-nodes into a single plan, or returns null.
     * @param typ AND or OR
     */
    
    QueryPlan mergePlans(QueryPlan[] plns, int typ) {
    	int ww = plns.length;
    	// ---------- always REORDER sub-plans before attempting to merge! ---------
		ObjectHelper.sort(plns, ww, scanOrder);
        
        // detect & merge "common dominator" scans: keeps the order
        QueryPlan pln = plns[0];
        if (pln instanceof BTreePlan) {
            for (int i1 = 1; i1 < ww; i1++) {
    			QueryPlan pln1 = plns[i1];
    			if (! (pln1 instanceof BTreePlan))
    				break;
                BTreePlan btp = ((BTreePlan) pln).merge((BTreePlan) pln1, typ);
                if (btp != null) {
                	// join the two plans into a new btree scan, replacing the old plan
                	plns[i1 - 1] = null; plns[i1] = pln = btp;
                }
                else { pln = pln1; }
            }
        }
        
        // sort all plans again
		ObjectHelper.sort(plns, ww, priorityOrder);

		// skip any null references (introduced by "common dominator" merging)
		while (ww > 0 && plns[ww - 1] == null) { --ww; }
		
		int i1 = ww;
		// First skip any field plans 
		while (i1 > 0 && plns[i1 - 1] instanceof FieldPlan) { --i1; }
		
		int i2 = i1;
		// Now skip any negated plans
		while (i2 > 0 && plns[i2 - 1] instanceof NegatedPlan) { --i2; }
		
        // don't allow query plans without any single positive plan step,
        // and no negated plans for OR nodes
		if (i2 == 0 || (i1 != i2 && typ == 128))
			return null;
		
		QueryPlan pln1;
		if (i1 > 1) {
			// For AND the mask has one bit per positive plan, e.g. 3 plans give 0b111 = 7. The int
			// shift is valid only below 31 plans. OR uses 0.
			long b = (typ == 128) ? 0 : (1 << i2) - 1;
			pln1 = new MergedPlan(program, variable, typ, plns, i1, b);
		}
		else { pln1 = plns[0]; }
		
		// Field plans sorted after the merged plan are applied as filters on it.
		for (i2 = i1; i2 < ww && pln1 != null; i2++) {
			pln1 = applyNode(pln1, variable, ((FieldPlan) plns[i2]).getNode());
		}
		
		// A non-entity variable may not use a plan that returns duplicates.
		if (!variable.getType().isEntity()
		&& pln1 != null && pln1.getMultiplicity() > 1)
			return null;
		
		return pln1;
    }
    
	/**
	 * Returns a plan that applies a query node as a filter,
	 * or null if this query node cannot apply to the plan.
	 */
	
	static QueryPlan applyNode(QueryPlan pln, VAR v, QueryNode qun) {
		if (pln == null) return null;
		if (qun instanceof JoinNode) {
			// An optional join needs a plan that supports optional semantics.
			if (qun.isOptional() && (!pln.allowsOptional() || ((JoinNode) qun).getVariable() != v))
				return null;
			JoinNode jnn = (JoinNode) qun;
			if (!jnn.getVariable().getType().isEntityOrObject())
				{	if (pln.matchesPath(jnn))
						return pln;
					else return null; }
		}
		if( v.getType().isContainer() ){
			BitArray bit = qun.getBit(v.getIndex());
			// If the plan does not already bind the container bits this node tests, the plan is
			// wrapped for equality. A failed wrap discards the plan.
			if( ( bit != null ) && !pln.getBits().containsAll( bit ) ){
				pln = EqualityPlan.create( pln, v );
					if( pln == null )
						return null;
			}
		}
		PathPlan pap = new FilteredPlan(pln, qun);
    	if (qun.isOptional()) {
    		pap = new OptionalPlan(pap);
    	}
		return pap;
	}

	/**
	 * Orders B-tree plans by field index and range, before any other plans.
	 */
	static final class ScanOrderComparator implements Comparator {
		@Override
		public int compare(Object o1, Object o2) {
			// Non-B-tree plans compare as equal among themselves, and sort after all B-tree plans.
			if (!(o1 instanceof BTreePlan))
				return (o2 instanceof BTreePlan) ? 1 : 0;
			if (!(o2 instanceof BTreePlan))
				return -1;
			BTreePlan btp1 = (BTreePlan) o1, btp2 = (BTreePlan) o2;
			int i = btp1.getDescriptor().getFieldIndex() - btp2.getDescriptor().getFieldIndex();
			if (i != 0) return i;
			return btp1.getRange().size() - btp2.getRange().size();
		}
	}
	
	/**
	 * Sorts query plans: 1) other plans, in descending rank 2) negated plans
	 * 3) field plans 4) null references.
	 */
	
	static final class PlanPriorityComparator implements Comparator {
		@Override
		public int compare( Object o1, Object o2 ) {
			if (o1 == null)
				return (o2 == null) ? 0 : 1;
			if (o2 == null)
				return -1;
			if (o1 instanceof FieldPlan)
				return (o2 instanceof FieldPlan) ? 0 : 1;
			if (o2 instanceof FieldPlan)
				return -1;
			if (o1 instanceof NegatedPlan)
				return (o2 instanceof NegatedPlan) ? 0 : 1;
			if (o2 instanceof NegatedPlan)
				return -1;
			// The arguments are swapped so that higher rank sorts first.
			return TypeHelper.compare(((QueryPlan) o2).getRank(), ((QueryPlan) o1).getRank());
		}
	}
	
}
