/*
 * Plans a join of two sub-plans in which the right side is evaluated once for each result of the
 * left, and estimates its weight, result count and cost by multiplying the children's figures.
 * prepare handles the right plan first, then the left plan with the right variable and varSet
 * added, and may pick a batch plan from inside the right plan. When a batch plan is chosen and the
 * plan is not nested, createIterator returns a BatchQueryIterator built with this plan; otherwise
 * it returns an MQI over the two child iterators. runBatch collects keys or references from the
 * left iterator, dropping repeats when batching is enabled, and passes them to the store together.
 */
package com.fenvedex.core;

import com.fenvedex.spi.OType;

public final class MergePlan extends QueryPlan {
	final QueryPlan leftPlan;
	final QueryPlan rightPlan;
	final boolean batchEnabled;
	final VariableSet varSet;
	final BitArray varMask;
	QueryPlan batchPlan;
	boolean batchEntity;
	FilteredPlan filterPlan;
	boolean batchLoose;
	ResultMapping batchKey;
	ClockRef batchCallback;
	RegisterField batchMember;
	ResultMapping batchParams;
	ResultMapping batchValues;

	public MergePlan(QueryPlan leftPlan, QueryPlan rightPlan, boolean batchEnabled, VariableSet vars, BitArray varMask) {
		super(leftPlan.program);

		this.leftPlan = leftPlan;
		this.rightPlan = rightPlan;
		this.batchEnabled = batchEnabled;
		this.varSet = vars;
		this.varMask = varMask;

		addChildren(leftPlan, rightPlan);
		// Example: weights 3 and 5 give 3*5*3 = 45, which is doubled for each BTreePlan child, so
		// 180 when both children are BTreePlans.
		weight = leftPlan.weight * rightPlan.weight * Math.min(leftPlan.weight, rightPlan.weight);
		if (leftPlan instanceof BTreePlan) {
			weight *= 2;
		}
		if (rightPlan instanceof BTreePlan) {
			weight *= 2;
		}
		// Results multiply, and the right plan's cost is charged once per left result: a left cost
		// of 10 with 4 results and a right cost of 2 give 18.
		resultCount = leftPlan.resultCount * rightPlan.resultCount;
		cost = leftPlan.cost + leftPlan.resultCount * rightPlan.cost;
	}

	/**
	 * When this system property is true, prepare never calls chooseBatchPlan.
	 */
	static final boolean noMultivarBatch = Boolean.getBoolean("objectdb.temp.no-multivar-batch");

	/**
	 * Looks under at most one FilteredPlan and one EqualityPlan wrapper of the right plan. It
	 * accepts a BTreePlan entity scan of arity 1 whose range has a source and no parent, or a
	 * BasePlan on an entity variable under an equality whose node is a ConstantNode of a member
	 * that is neither a collection nor the object type.
	 */
	void chooseBatchPlan() {
		// unwrap the filter and equality wrappers of the right plan
		QueryPlan sourcePlan = rightPlan;
		FilteredPlan filterPlan = null;

		if (sourcePlan instanceof FilteredPlan) {
			filterPlan = (FilteredPlan) sourcePlan;
			sourcePlan = filterPlan.child;
		}

		boolean equality = sourcePlan instanceof EqualityPlan;
		if (equality) {
			sourcePlan = ((EqualityPlan) sourcePlan).child;
		}

		if (sourcePlan instanceof BTreePlan) {
			BTreePlan treePlan = (BTreePlan) sourcePlan;
			if (treePlan.isEntityScan() && treePlan.getVariable().getArity() == 1) {
				ValueRange setOp = treePlan.getRange();
				batchKey = setOp.getSource();
				batchCallback = setOp.getOwner();
				if (batchKey != null && setOp.getParent() == null) {
					batchPlan = sourcePlan;
				}
			}

		} else if (sourcePlan instanceof BasePlan && sourcePlan.getVariable().getType().isEntity() && equality) {
			BasePlan basePlan = (BasePlan) sourcePlan;
			QueryNode memberNode = basePlan.node;
			RegisterField member = basePlan.register;
			if (memberNode instanceof ConstantNode) {
				OType keyType = ((ConstantNode) memberNode).getNavigation().getMember().getType();
				if (!keyType.isCollection() && !keyType.isObject()) {
					// scalar types only (exclude collections and OBJECT)
					batchPlan = basePlan;
					batchKey = new ResultMapping(member);
					batchMember = member;
				}
			}
		}

		// The unwrapped filter is kept only when a batch plan was chosen; batchEntity records
		// whether an equality wrapper was present.
		if (batchPlan != null) {
			this.filterPlan = filterPlan;
			batchEntity = equality;
		}
	}

	@Override
	public int updateMask(int mask) {
		// The mask goes through the left plan first, and its result then goes through the right
		// plan.
		mask = leftPlan.updateMask(mask);
		return rightPlan.updateMask(mask);
	}

	@Override
	public void prepare(VariableSet vs, BitArray varMask) {
		super.prepare(vs, varMask);

		// With a ReadPlan on either side, both children get the caller's set and mask, and no
		// batch plan is chosen.
		if (leftPlan instanceof ReadPlan || rightPlan instanceof ReadPlan) {
			leftPlan.prepare(vs, varMask);
			rightPlan.prepare(vs, varMask);
			return;
		}

		// The right plan is prepared first because its variable is then added to the set that the
		// left plan is prepared with.
		rightPlan.prepare(vs, varMask);
		VAR rightVar = rightPlan.getVariable();

		// The caller's bits are narrowed to this.varMask plus the right variable's input and
		// output bits, working on a copy so the caller's array is left unchanged.
		if (this.varMask != null) {
			varMask = varMask.copy();
			varMask.retainAll(this.varMask);
			varMask.union(rightVar.getInputBits());
			varMask.union(rightVar.getOutputBits());
		}

		VariableSet rightRules = new VariableSet(vs);
		rightRules.addAll(varSet);
		rightRules.add(rightVar);
		leftPlan.prepare(rightRules, varMask);

		complex = leftPlan.complex || rightPlan.complex;

		// A complex left plan, or the system property, rules out batching.
		if (!leftPlan.complex && !noMultivarBatch) {
			chooseBatchPlan();
		}

		// The batch plan's variables join the caller's set; batchParams covers every bit of
		// varMask except the batch plan's bits, and batchLoose is true when the batch plan's own
		// variable is among its variables.
		if (batchPlan != null) {
			vs.addAll(batchPlan.vars);

			BitArray batchBits = varMask.copy();
			batchBits.removeAll(batchPlan.bits);

			batchParams = program.createMapping(vs, batchBits);
			batchValues = rightPlan.getResultMapping();
			batchLoose = batchPlan.vars.contains(batchPlan.getVariable());
		}
	}

	@Override
	public int countSteps() {
		return leftPlan.countSteps() + rightPlan.countSteps();
	}

	@Override
	public int countNodes() {
		return leftPlan.countNodes() + rightPlan.countNodes();
	}

	@Override
	boolean isSimple() {
		return batchPlan == null && leftPlan.isSimple() && rightPlan.isSimple();
	}

	@Override
	public boolean uses(VariableSet vs) {
		if (leftPlan.uses(vs)) {
			return true;
		}

		// Without a batch plan, the right plan's use of the variables counts only when no batch is
		// needed.
		if (batchPlan == null) {
			if (isBatchNeeded()) {
				return false;
			}
		}

		return rightPlan.uses(vs);
	}

	@Override
	public boolean usesRegister(RegisterField key) {
		return leftPlan.usesRegister(key) || rightPlan.usesRegister(key);
	}

	@Override
	public int getSortedCount(QueryNode[] nodes, boolean[] aliases, int index, IndexHints hints) {
		// The left plan's sorted count becomes the start index for the right plan; a zero from the
		// left stops the count there.
		int v = leftPlan.getSortedCount(nodes, aliases, index, hints);
		if (v > 0) {
			v = rightPlan.getSortedCount(nodes, aliases, v, hints);
		}
		return v;
	}

	@Override
	Object[] getValueSources() {
		throw new InternalException();
	}

	@Override
	void setLevel(int level) {
		super.setLevel(level);
		leftPlan.setLevel(level + 1);
		rightPlan.setLevel(level + 1);
	}

	@Override
	void reset() {
		leftPlan.reset();
		rightPlan.reset();
	}

	@Override
	public void clear() {
		super.clear();
		leftPlan.clear();
		rightPlan.clear();
	}

	@Override
	public QueryIterator createIterator(boolean reversed) {
		// The batch variable is bound only in the equality case, and the filter taken from the
		// right plan is applied by the iterator instead.
		if (batchPlan != null && !nested) {
			VAR batchVar = batchPlan.getVariable();
			BatchQueryIterator qi = new BatchQueryIterator(program, batchVar, batchLoose, this, batchParams, batchValues, null);

			if (batchEntity) {
				qi.bindVariable(batchVar);
			}
			if (filterPlan != null) {
				qi.setFilter(filterPlan.filter);
			}

			return qi;
		}

		return new MQI(leftPlan.createIterator(reversed), rightPlan.createIterator(reversed), isBatchNeeded());
	}

	boolean isBatchNeeded() {
		if (!batchEnabled) {
			return false;
		}

		return !rightPlan.complex;
	}

	@Override
	public void runBatch(MetamodelStore ms, ResultMapping action, BatchQueryIterator qi, Object callback) {
		// A BTreePlan batch sends the collected keys to the store; a BasePlan batch collects
		// entity references instead.
		if (batchPlan instanceof BTreePlan) {
			runBatchedTuples(ms, action, qi);
		} else {
			runBatchedMembers(ms, action, qi);
		}
	}

	void runBatchedTuples(MetamodelStore ms, ResultMapping action, BatchQueryIterator qi) {
		// Keys gather in a temporary RefTable; the hash-set drops repeats only when batching is
		// enabled, and otherwise every key is added.
		RefTable table = new RefTable(program.getTempStore(), true, "MultiVarQP_");
		ObjectHashSet existing = batchEnabled ? new ObjectHashSet(101, 0.5F) : null;

		QueryIterator leftIter = leftPlan.createIterator(false);
		leftIter.reset();
		while (leftIter.advance()) {
			if (batchCallback != null) {
				batchCallback.onEvent(null);
			}

			// batchKey is read after each advance of the left iterator; when there is an action,
			// the key is paired with the action's value.
			Value key = batchKey.getValue();

			if (existing == null) {
				if (action != null) {
					Value value = action.getValue();
					key = new PairValue(key, value);
				}
				table.add(key);

			} else if (action != null) {
				Value value = action.getValue();
				ValueArray pair = new ValueArray(new Value[]{key, value});
				// With an action, repeats are detected on the key and value together, so the same
				// key with two different values adds two entries.
				if (!existing.contains(pair)) {
					existing.add(pair);
					table.add(new PairValue(key, value));
				}

			} else {
				if (!existing.contains(key)) {
					existing.add(key);
					table.add(key);
				}
			}
		}
		leftIter.close();

		// The list is closed on both paths, and in a finally block around the store call, so it is
		// closed even if runBatch throws.
		ValueList list = table.toValueList();
		if (list.size() != 0) {
			BTreePlan btp = (BTreePlan) batchPlan;
			try {
				ms.runBatch(btp.getKeyChain(), list, qi);
			} finally {
				list.close();
			}
		} else {
			list.close();
		}
	}

	/**
	 * For each left result, a member that is a reference is added directly; otherwise the batch
	 * plan runs for that result, each reference it yields is added, and each null it yields adds
	 * an empty entry to the iterator.
	 */
	void runBatchedMembers(MetamodelStore ms, ResultMapping action, BatchQueryIterator qi) {
		BasePlan batchBP = (BasePlan) batchPlan;
		VAR batchVar = batchBP.getVariable();
		QueryIterator batchIter = batchBP.createIterator(false);
		EntityVectorContext cx = new EntityVectorContext(program.getTempStore(), true, "MultiVarQP_");

		// hash-set to skip duplicate input keys and members
		ObjectHashSet existing = batchEnabled ? new ObjectHashSet(101, 0.5F) : null;

		try {
			QueryIterator leftIter = leftPlan.createIterator(false);
			leftIter.reset();
			while (leftIter.advance()) {
				Value member = batchMember.getValue();
				if (member instanceof RefValue) {
					RefValue rfv = (RefValue) member;
					addBatchRow(rfv, action, cx, existing);

				} else { // run the batch plan for this member
					batchIter.reset();
					if (batchIter.advance()) {
						do {
							Value batchValue = batchVar.getSlot().getValue();

							if (batchValue.isNull()) {
								qi.addEmpty();

							} else {
								addBatchRow((RefValue) batchValue, action, cx, existing);
							}
						} while (batchIter.advance());
					}
					batchIter.close();
				}
			}
			leftIter.close();

			// Only non-empty changes go to processEntityBatch; the change set and the context are
			// closed in finally blocks either way.
			ChangeSet cs = cx.getChanges();
			try {
				if (cs.getLists().length > 0) {
					processEntityBatch(ms, cs, qi);
				}
			} finally {
				cs.close();
			}

		} finally {
			cx.close();
		}
	}

	/**
	 * Adds the reference's key under its type id. Repeats are detected on the whole reference,
	 * paired with the action's value when there is an action, while the stored entry holds only
	 * the key, paired with that value.
	 */
	void addBatchRow(RefValue rv, ResultMapping action, EntityVectorContext cx, ObjectHashSet existing) {
		int typeId = rv.getType();

		Value hash = rv.getKey();
		if (existing == null) {
			if (action != null) {
				Value value = action.getValue();
				hash = new PairValue(hash, value);
			}
			cx.add(typeId, hash);

		} else if (action != null) { // eliminate input and value duplicates
			Value value = action.getValue();
			ValueArray pair = new ValueArray(new Value[]{rv, value});
			if (!existing.contains(pair)) {
				existing.add(pair);
				cx.add(typeId, new PairValue(hash, value));
			}

		} else { // only eliminate input duplicates
			if (!existing.contains(rv)) {
				existing.add(rv);
				cx.add(typeId, hash);
			}
		}
	}

	@Override
	public EXP explain(EXP node) {
		describePlan(leftPlan, node);
		return describePlan(rightPlan, node);
	}

	/**
	 * A MergePlan or a plan without a variable explains itself directly. Any other plan gets a
	 * heading node that names its variable, notes the iteration when steps come before it, and is
	 * underlined; after one step the note reads for every result of step 1.
	 */
	EXP describePlan(QueryPlan plan, EXP node) {
		VAR var = plan.getVariable();
		if (plan instanceof MergePlan || var == null) {
			return plan.explain(node);
		}

		ObjectList temp = new ObjectList<>(4);

		StringBuilder sb = new StringBuilder(128);
		sb.append("Process ");
		sb.append(var.describe());

		String s = sb.toString();
		temp.add(s);

		switch (node.getStepCount()) {
			case 0:
				break;
			case 1:
				temp.add("  (for every result of step 1)");
				break;
			default:
				temp.add("  (for every result tuple of the steps above)");
				break;
		}

		temp.add(underline(s));

		EXP newNode = new EXP(node, temp.toStringArray());
		plan.explain(newNode);

		return newNode;
	}

	@Override
	public LogNode toLog(boolean recursive) {
		LogNode log = new LogNode("multiVarPlan");
		addAttributes(log);
		log.addAttribute("var", getVarName());

		if (recursive) {
			log.appendChild(leftPlan.toLog(true));
			log.appendChild(rightPlan.toLog(true));
		}

		return log;
	}

	/**
	 * Renders as left <x> right, each side prefixed with its variable name and a colon when it has
	 * one.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(64);

		VAR leftVar = leftPlan.getVariable();
		if (leftVar != null) {
			sb.append(leftVar.getName()).append(':');
		}
		sb.append(leftPlan);

		sb.append(" <x> ");

		VAR rightVar = rightPlan.getVariable();
		if (rightVar != null) {
			sb.append(rightVar.getName()).append(':');
		}
		sb.append(rightPlan);

		return sb.toString();
	}
}
