package com.fenvedex.core;

/**
 * A helper class for planning index scans one node at a time.
 */

final class IndexPlanBuilder {
	
	final QueryProgram query;
    final VAR variable;
    boolean skipScan;
    final PlanList sink;
    /**
     * Set only for the duration of one recursive addPlans call on a NOT operand, then reset.
     */
    boolean nested; // wrap new plans in negated plans (NOT nodes)

	/**
	 * The allow argument is stored as skipScan, so a true value suppresses the index-scan step at
	 * the end of collectPlans.
	 */
	IndexPlanBuilder(QueryProgram query, VAR variable, boolean allow, PlanList sink) {
		this.query = query;
		this.variable = variable;
		skipScan = allow;
		this.sink = sink;
	}

	/**
	 * Adds to the sink every index plan that this node can support for the planned variable. A
	 * node may yield several plans, or none.
	 */
	void collectPlans(QueryNode qun) {
		if (qun instanceof JoinNode) {
			JoinNode jnn = (JoinNode) qun;
			QueryNode qun1 = jnn.getFirstOperand();
			// A join-value plan is built only when the join binds this same variable and its first
			// child reads it. Optional joins are wrapped so the plan keeps optional semantics.
			if (qun1.hasNoVar(variable) && jnn.getVariable() == variable) {
				QueryPlan pln = new JoinValuePlan(query, variable, qun1, qun1.getRegister());
				if (jnn.isOptional())
					pln = new OptionalPlan(pln);
				add(pln);
			}
		}
		// The target of an outer join is bound by its join alone, the other nodes filter it: a
		// scan of its own would have no NULL row.
		if (variable.linear) return;
    	// if this branch contains no tests of the variable
    	// then only required indices are planned
    	BitArray bit = qun.getBit(variable.getIndex());
        // Zero bits means this branch never tests the variable. Only required indices are planned,
        // and the early return keeps the scan step below from running.
        if (bit != null && bit.count() == 0) {
        	IndexList ixn = variable.getIndexList();
        	if (ixn != null)
        	for (IndexRef ixf : ixn.getEntries()) {
    			IndexDescriptor brf = ixf.getDescriptor(); 
    			if (brf.isRequired()) {
            		addPlans(qun, brf, false, true);
    			}
    		}
        	return;
        }
		// should we apply an index scan plan for this node?
		if (!skipScan && qun.isLocalTo(variable)) {
			for (IndexDescriptor2 ixd : variable.getIndexes()) {
				if (ixd.isRequired()) {
	    			if (variable.getFieldBits(ixd.getFieldIndex()).containsAll(bit) && qun.isIndexable()) {
	    				addPlans(qun, ixd, true, query.canUseIndex(ixd));
	    			}
	    		}
    		}
		}
    }
    
	/**
	 * For comparisons the add argument is replaced by planCompare's result. After a null plan it
	 * is false, so no generic field-lookup scan is added as well.
	 */
	void addPlans(QueryNode qun, IndexDescriptor brf, boolean multi, boolean add) {
    	if (qun instanceof ComparisonExpression) {
    		add = planCompare((ComparisonExpression) qun, false, brf);
    	}
    	else if (qun instanceof LiteralNode)
    		planLeaf(qun, false, brf);
    	else if (qun instanceof JoinNode)
    		planJoin((JoinNode) qun, brf);
		else if (qun instanceof StringFunction) {
			if (qun instanceof StringFunction.StartsWithFunction)
				planAscending((StringFunction.StartsWithFunction) qun, brf);
			else if (qun instanceof StringFunction.MatchesFunction)
				planDescending((StringFunction.MatchesFunction) qun, brf);
    		else if (qun instanceof StringFunction.LikeFunction) 
    			planGroup((StringFunction.LikeFunction) qun, brf);
    	}
    	else if (qun instanceof ColumnNode.ColumnPathNode) {
    		QueryNode n1 = ((BaseNode) qun).getFirstOperand();
    		QueryNode n2 = n1.getNext();
    		planPath(qun, n1, n2, brf);
   			planEquality(qun, n1, n2, brf);
    	}
		else if (qun instanceof NotNode) {
			NotNode ntn = (NotNode) qun;
			QueryNode qun1 = ntn.getFirstOperand();
			if (qun1 instanceof ComparisonExpression)
				planCompare((ComparisonExpression) qun1, true, brf);
			else if (qun1 instanceof LiteralNode)
				planLeaf(qun1, true, brf);
			// plan the operand again, wrapping its plans as negated plans
			nested = true; addPlans(qun1, brf, multi, add); nested = false;					
		}
    	if (add) {
    		RegisterField[] regs; FieldLookup nfl;
	    	// In multi mode the lookup maps all index registers. Otherwise it binds only the
	    	// variable's own register.
	    	if (multi) {
	    		regs = variable.getRegisters(brf);
	    		nfl = new FieldLookup(qun, null, new ResultMapping(regs));
	    	}
	    	else {
	    		regs = new RegisterField[] {variable.getSlot()};
	    		nfl = new FieldLookup(qun, variable, null);
	    	}
    		// Zero position and length with no limits describe an unbounded scan, filtered by the
    		// field lookup.
    		ScanSpec vsl = new ScanSpec(0, 0, null, null, nfl, null);
    		// the key of an index entry given to the lookup is the index value, not the object
    		if (brf != null && (multi || brf.isEntityScan()))
				add(new BTreePlan(query, variable, brf, vsl, qun, regs));
    	}
	}
    
	/*** Comparison nodes ***/
	
    /**
     * Create plans for comparisons. Returns false when a null comparison
     * plan has been added, otherwise true.
     */
    boolean planCompare(BaseNode ptn, boolean negate, IndexDescriptor brf) {
    	int aj = ((ComparisonExpression) ptn).getOperator();
    	QueryNode n1 = ptn.getFirstOperand();
    	QueryNode n2 = n1.getNext();
    	// An alias is unwrapped so that the tests below see the aliased expression.
    	if (n1 instanceof AliasNode) n1 = ((AliasNode) n1).getTarget();
    	// keep the variable on the right side
    	if ((n1.hasNoVar(variable) && !n2.hasNoVar(variable))
    	|| (n1 instanceof LiteralNode2 && n1.getRegister().isNull()))
    	{
    		aj = ComparisonExpression.mirrorOperator(aj);
    		n2 = ptn.getFirstOperand();
    		n1 = n2.getNext();
    	}
    	// negate the operation in negative NOT nodes
    	if (negate) {
    		aj = ComparisonExpression.negateOperator(aj);
    		// Every operator that reaches this point must have a negated form. A negative result
    		// is an internal error.
    		InternalException.check(aj >= 0);
    	}
    	// optimize NULL comparison
    	if (n2 instanceof LiteralNode2
    	&& n2.getRegister().isNull()
    	&& (aj == 21 || aj == 22)
            && brf.isEntityScan()
    	&& !n1.hasNoVar(variable)) {
    		add(new NullPlan(query, variable));
    		return false;
    	}
    	// Only a literal on the index side with the variable on the other side yields a range
    	// scan. Operators 23 and 24 are never range-planned.
    	if (!(n1 instanceof LiteralNode) || !n2.hasNoVar(variable)
    	|| aj == 23 || aj == 24) {
    		return true;
    	}
		RegisterField reg = n2.getRegister(); ClockRef clk = n2.getCollector(); int i1 = n1.cost(brf, true);
		if (i1 < 0) return true; // not indexed
		int i2 = n1.getKeyLength();
		FilterRef flr = null;
		// MAX_VALUE marks a packed key. The value is repacked into a fresh register, that
		// repacking also serves as filter and listener, and the position is reset to 0.
		if (i1 == Integer.MAX_VALUE) {
			RegisterField reg2 = new RegisterField(query, reg.toString());
			ValueExtractor pke = new ValueExtractor(reg, reg2, i1, i2);
			if (i1 == Integer.MAX_VALUE) flr = pke;
			clk = CompositeListener.combine(pke, clk);
			reg = reg2; i1 = (i1 == Integer.MAX_VALUE) ? 0 : i1;
		}
		SmallPredicate lmt1; SmallPredicate spd2;
		// Each operator gives a lower and upper limit. The boolean flag varies between cases, and
		// a null second limit leaves that side open.
		switch(aj) {
	    	case 21:
	    		// Case 21 adds a null filter on top of the same exact-match limits as case 22.
	    		flr = AndFilter.combine(flr, NullFilter.INSTANCE);
	    		// falls through
	    	case 22:
	    		lmt1 = spd2 = new SmallPredicate(reg, true); break;
    	    case 25:
    	    	lmt1 = SmallPredicate.UNBOUNDED; spd2 = new SmallPredicate(reg, false); break;
    	    case 26:
    	    	lmt1 = SmallPredicate.UNBOUNDED; spd2 = new SmallPredicate(reg, true); break;
    	    case 27:
	    		lmt1 = new SmallPredicate(reg, false); spd2 = null;  break;
	    	default: InternalException.check(aj == 28);
	    		lmt1 = new SmallPredicate(reg, true); spd2 = null;
	    }
		addPlan(ptn, lmt1, spd2, flr, i1, i2, clk, brf, n1);
		return true;
	}
	
	/** Create plans for boolean nodes, compared with true or false */
	
	void planLeaf(QueryNode qun, boolean negate, IndexDescriptor brf) {
		int i1 = qun.cost(brf, true);
		if (i1 < 0) return; // not indexed
		// A negated boolean leaf scans for FALSE instead of TRUE, as an exact single-key match.
		BoolValue blv = negate ? BoolValue.FALSE : BoolValue.TRUE; 
		SmallPredicate lmt1 = new SmallPredicate(new RegisterNode(blv), true);
		addPlan(qun, lmt1, lmt1, null, i1, 1, null, brf, qun);
	}
	
	/*** String functions ***/
	
	/**
	 * Adds a plan for an index scan of a prefix string function.
	 */
	
	void planAscending(StringFunction.StartsWithFunction fn, IndexDescriptor brf) {
		// check if variable is on right side
    	QueryNode n1 = fn.getFirstOperand();
    	QueryNode n2 = n1.getNext();
    	// The function argument must supply the variable-dependent value, and the first operand
    	// must be the indexed field.
    	if (!n2.hasNoVar(variable))
    		return; // cannot handle this
		int i1 = n1.cost(brf, true);
		if (i1 < 0) return; // not indexed
		PrefixRangeCondition sps = new PrefixRangeCondition(i1, n2.getRegister(), n2.getCollector(), n2);
		RegisterField[] regs = registersFor(brf, i1, n1);
		add(new BTreePlan(query, variable, brf, sps, fn, regs));
	}
	
	void planDescending(StringFunction.MatchesFunction s1, IndexDescriptor brf) {
		// check if variable is on right side
    	QueryNode n1 = s1.getFirstOperand();
    	QueryNode n2 = n1.getNext();
    	if (!n2.hasNoVar(variable))
    		return; // cannot handle this
		int i1 = n1.cost(brf, true);
		if (i1 < 0) return; // not indexed
		// The flag tells the spec whether the field is the leading key component.
		SortRangeSpec srs = new SortRangeSpec(i1, n2.getRegister(), n2.getCollector(), i1 == 0, n2);
		RegisterField[] regs = registersFor(brf, i1, n1);
		add(new BTreePlan(query, variable, brf, srs, s1, regs));
	}
	
	void planGroup(StringFunction.LikeFunction q1, IndexDescriptor brf) {
		// check if variable is on right side
    	QueryNode n1 = q1.getFirstOperand();
    	QueryNode n2 = n1.getNext();
    	if (!n2.hasNoVar(variable))
    		return; // cannot handle this
		int i1 = n1.cost(brf, true);
		if (i1 < 0) return; // not indexed
		RegisterField reg1 = null, reg2 = null;
		QueryNode n3 = n2.getNext();
		// The like function takes an optional third operand, used as a second register. With two
		// operands reg2 stays null.
		if (n3 != null) {
			reg1 = n2.getRegister();
			reg2 = n3.getRegister();
		}
		else {
			reg1 = n2.getRegister();
		}
		SliceSpec sls = new SliceSpec(i1, reg1, reg2, n2.getCollector(), i1 == 0, n2);
		RegisterField[] regs = registersFor(brf, i1, n1);
		add(new BTreePlan(query, variable, brf, sls, q1, regs));
	}
	
	/*** Join and path implementations ***/
	
	/**
	 * Plans for scans using an associative join with an indexed variable.
	 * 
	 * @param jnn the join node being planned.
	 */
	
	void planJoin(JoinNode jnn, IndexDescriptor brf) {
		QueryNode n1 = jnn.getFirstOperand();
		QueryNode n2 = n1.getNext();
		planPath(jnn, n1, n2, brf);
		planEquality(jnn, n1, n2, brf);
	}
	
	void planPath(QueryNode qun, QueryNode n1, QueryNode n2, IndexDescriptor brf) {
		if (n1.hasNoVar(variable)) {
	    	int i1 = n2.cost(brf, true);
	    	// A path scan is planned only on a single-field id at position 0, or on a packed key.
	    	if ((i1 == 0 && brf.getIdLength() == 1)
	    	|| (i1 == Integer.MAX_VALUE)) {
	    		ValueSelectSpec vst = new ValueSelectSpec(n1.getRegister(), n1.getCollector(), null, n1);
	    		RegisterField[] regs = registersFor(brf, (i1 == Integer.MAX_VALUE) ? 0 : i1, n2);
	    		QueryPlan pln = new BTreePlan(query, variable, brf, vst, qun, regs);
	    		if (qun.isOptional())
	    			pln = new OptionalPlan(pln);
	    		add(pln);

	    	}
		}
	}
	/**
	 * Equality join or path that can be used as an exact scan specification.
	 */
	void planEquality(QueryNode qun, QueryNode n1, QueryNode n2, IndexDescriptor brf) {
		if (n2.hasNoVar(variable)
		&& n1.cost(brf, false) == 0) {
    		SmallPredicate lmt1 = new SmallPredicate(n2.getRegister(), true);
			addPlan(qun, lmt1, lmt1, null, 0, 1, n2.getCollector(), brf, n1);
		}
	}
    
/*** Helper methods ***/
    
    void addPlan(QueryNode qun, PredicateOp lmt1, PredicateOp lmt2,
    		FilterRef flr, int i1, int i2, ClockRef clk, IndexDescriptor brf, QueryNode n1)
    {
		ScanSpec vsl = new ScanSpec(i1, i2, lmt1, lmt2, flr, clk);
		RegisterField[] regs = registersFor(brf, i1, n1);
		add(new BTreePlan(query, variable, brf, vsl, qun, regs));
    }
    
    RegisterField[] registersFor(IndexDescriptor brf, int i1, QueryNode n1) {
    	// An entity scan uses just the operand register. Otherwise the shared register array is
    	// cloned before slot i1 is overwritten.
    	if (brf.isEntityScan()) return new RegisterField[] {n1.getRegister()};
    	RegisterField[] regs = variable.getRegisters(brf).clone();
    	regs[i1] = n1.getRegister();
    	return regs;
    }

	void add(QueryPlan pln) {
		// Every plan goes through here so that NOT-nested plans are wrapped uniformly.
		if (nested) pln = new NegatedPlan(pln);
		sink.add(pln);
	}

}
