package com.fenvedex.core;

/**
 * A step of a query execution plan. A plan estimates its cost while it is built, is prepared for
 * the variables and registers its consumer needs, and then creates the cursor that runs it. The
 * subclasses override one name per role: prepare, createIterator, explain, toLog,
 * getSortedCount, matchesPath, getValueSources, runBatch.
 */
public abstract class QueryPlan implements BatchRunner, Comparable<QueryPlan> {

	final QueryProgram program;

	/** Estimated cost of running the plan once. */
	double cost = 1;
	/** Estimated number of result rows. */
	long resultCount = 1;
	/** Estimated number of scanned entries. */
	long scanCount;
	/** Join weight (grows with the nesting of B-tree steps). */
	double weight = 1;
	/** Extra cost of loading the results. */
	double loadCost;
	/** True when the plan may run its steps more than once per result. */
	boolean complex;
	/** True for a plan inside another merge (set by setLevel). */
	boolean nested;
	/** True when the rows come in the order of the ORDER BY clause. */
	boolean sorted;
	/** True inside an OptionalPlan: an empty result is then a NULL row, not a failure. */
	boolean optional;
	int level;
	String description;

	/** The variables whose values the plan binds. */
	VariableSet vars;
	/** The variables bound by key (entity scans). */
	VariableSet keyVars;
	/** The register slots (RegisterField.getIndex) the plan binds, over all variables. */
	BitArray bits;
	/** The register slots the plan binds, per variable index (null if none). */
	BitArray[] varBits;

	/** The variables and register slots the consumer needs (set by prepare). */
	VariableSet requiredVars;
	BitArray requiredBits;
	ResultMapping mapping;

	QueryPlan(QueryProgram program) {
		this.program = program;
		vars = new VariableSet(program, false);
		bits = new BitArray();
		varBits = new BitArray[program.getVariables().length];
	}

	//
	// State shared with the children
	//

	/**
	 * Takes over the bound variables and bits of the two children of a join.
	 */
	void addChildren(QueryPlan left, QueryPlan right) {
		vars = new VariableSet(left.vars);
		vars.addAll(right.vars);
		bits = left.bits.copy();
		bits.union(right.bits);
		for (int i = varBits.length; i-- > 0;) {
			BitArray l = left.varBits[i], r = right.varBits[i];
			// When only one child has slots for a variable, the array is shared with that child,
			// not copied. Changing it in place would change the child too.
			if (l == null)
				varBits[i] = r;
			else if (r == null)
				varBits[i] = l;
			else {
				varBits[i] = l.copy();
				varBits[i].union(r);
			}
		}
		// One complex child makes the join complex.
		complex = left.complex || right.complex;
	}

	public VariableSet getVars() {
		return vars;
	}

	/**
	 * The variables the plan binds, as bits by variable index.
	 */
	public BitArray getBoundVars() {
		return vars.toBitSet();
	}

	public BitArray getBits() {
		return bits;
	}

	/**
	 * The register bits bound for the variable of the given index, or null.
	 */
	public BitArray bitsOf(int varIndex) {
		return varBits[varIndex];
	}

	/**
	 * True if the rows of this plan carry the value of the register.
	 */
	public boolean hasRegister(RegisterField reg) {
		return matchesRegister(reg) || bits.get(reg.getIndex());
	}

	/**
	 * True if the plan yields the register itself as its scanned value.
	 */
	public boolean matchesRegister(RegisterField reg) {
		return false;
	}

	public boolean usesRegister(RegisterField reg) {
		return hasRegister(reg);
	}

	public boolean uses(VariableSet vs) {
		return vars.intersects(vs);
	}

	/**
	 * The variable that the plan iterates, or null for a plan of several variables.
	 */
	VAR getVariable() {
		return null;
	}

	String getVarName() {
		VAR var = getVariable();
		return (var == null) ? null : var.getName();
	}

	/**
	 * The mapping of the registers that a row of this plan binds (needed by the consumer).
	 */
	public ResultMapping getResultMapping() {
		// The mapping is cached until prepare or clear resets it. Before prepare it covers every
		// bound slot; after, only the required ones.
		if (mapping == null)
			mapping = program.createMapping(vars, (requiredBits != null) ? requiredBits : bits);
		return mapping;
	}

	/**
	 * True if the plan may yield more than one row for one combination of the given variables.
	 */
	public boolean requiresDistinct(VariableSet selected) {
		// For example, a plan binding {a, b} with only a selected leaves {b} over. One a can then
		// come with several b, so this returns true.
		if (getMultiplicity() > 1)
			return true;
		VariableSet other = new VariableSet(vars);
		other.removeAll(selected);
		return !other.isEmpty();
	}

	/**
	 * How often one value of the plan's variable may come out (more than 1 for unions).
	 */
	public int getMultiplicity() {
		return 1;
	}

	/**
	 * The number of B-tree scans in the plan.
	 */
	public int getIndexScanCount() {
		return 0;
	}

	/**
	 * Plans of higher rank come first when merged; the cheapest first.
	 */
	public double getRank() {
		// Negating the cost makes the cheaper plan rank higher: cost 5 gives -5, which beats cost
		// 8 at -8.
		return -getTotalCost();
	}

	/**
	 * The cost of running the plan and loading its results.
	 */
	double getTotalCost() {
		// The figure used by compareTo, getBest and PlanList's duplicate check. For example, cost
		// 10 plus loadCost 2.5 gives 12.5.
		return cost + loadCost;
	}

	public boolean allowsOptional() {
		return true;
	}

	/**
	 * True if the plan already walks the path of the join node.
	 */
	public boolean matchesPath(JoinNode jnn) {
		return false;
	}

	public boolean needsScan(VariableSet path) {
		return false;
	}

	public boolean isFullRange() {
		return false;
	}

	boolean isSimple() {
		return true;
	}

	boolean isResultEmpty() {
		return false;
	}

	public int updateMask(int mask) {
		return mask;
	}

	public int countSteps() {
		return 1;
	}

	public int countNodes() {
		return 1;
	}

	//
	// Order
	//

	/**
	 * The sources of the values that the rows come ordered by (registers, or {variable, key
	 * position} pairs), or null for no order.
	 */
	Object[] getValueSources() {
		return null;
	}

	/**
	 * Returns how many of the sort keys from index on the rows of this plan are ordered by: index
	 * itself when none, -1 when the plan destroys the order. Sort keys fixed by an equality (in
	 * hints) count as ordered.
	 */
	public int getSortedCount(QueryNode[] sorts, boolean[] reversals, int index, IndexHints hints) {
		Object[] sources = getValueSources();
		if (sources == null)
			return index;
		int start = index, pos = 0;
		while (index < sorts.length) {
			QueryNode sort = sorts[index];
			// A key fixed by an equality counts as ordered without using up a source. For example,
			// sorts [x, y, z] with y hinted and sources [x, z] return 3 from index 0.
			if (hints != null && hints.contains(sort.getRegister())) {
				index++;
				continue;
			}
			// The run stops at the first key that does not match the next source, or whose
			// direction differs from the first key's. Keys after it are not ordered.
			if (pos >= sources.length || !sort.matches(sources[pos]) || reversals[index] != reversals[start])
				break;
			index++;
			pos++;
		}
		// Marks reverse only if a source actually matched and the first key is descending. The
		// base markReverse does nothing.
		if (pos > 0 && reversals[start])
			markReverse();
		return index;
	}

	void markSorted() {
		sorted = true;
	}

	void markReverse() {
	}

	//
	// Preparation
	//

	void setLevel(int level) {
		this.level = level;
		// Level 1 is the top level; any deeper level counts as nested.
		nested = level > 1;
	}

	/**
	 * Marks the plan as the inner plan of an OptionalPlan (LEFT OUTER JOIN).
	 */
	void markOptional() {
		optional = true;
	}

	void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Prepares the chosen plan for its consumer: the variables used outside the WHERE clause
	 * (targets) and those navigated from outside it (navigated, by variable index) need all their
	 * register slots.
	 */
	void init(VariableSet targets, BitArray navigated) {
		BitArray mask = new BitArray();
		for (VAR var : program.getVariables()) {
			// navigated may be null, and then only the targets contribute slots.
			if (targets.contains(var) || (navigated != null && navigated.get(var.getIndex())))
				mask.union(var.getBits());
		}
		prepare(new VariableSet(targets), mask);
	}

	/**
	 * Records the variables and register bits that the consumer of this plan needs; subclasses
	 * prepare their children.
	 */
	public void prepare(VariableSet vs, BitArray mask) {
		requiredVars = vs;
		requiredBits = mask;
		// The mapping is dropped so getResultMapping rebuilds it from the new mask.
		mapping = null;
	}

	/**
	 * Drops the prepared state.
	 */
	public void clear() {
		requiredVars = null;
		requiredBits = null;
		mapping = null;
	}

	void reset() {
		clear();
	}

	//
	// Execution
	//

	/**
	 * Creates the cursor that runs this plan. managed: the rows must bind the variables directly
	 * (no batch iterator, see EqualityPlan); plans without a batch path pass it on or ignore it.
	 */
	public abstract QueryIterator createIterator(boolean managed);

	/**
	 * Fills the batch iterator (plans that are batch runners override this).
	 */
	@Override
	public void runBatch(MetamodelStore mst, ResultMapping mapping, BatchQueryIterator iter, Object state) {
		// Plans that are not batch runners never override this, so reaching it throws.
		throw new InternalException();
	}

	/**
	 * Fetches the entities listed in the change set into the batch iterator.
	 */
	void processEntityBatch(MetamodelStore mst, ChangeSet entities, BatchQueryIterator iter) {
		mst.fetch(entities, iter);
	}

	//
	// Description
	//

	/**
	 * Adds the explain steps of this plan after parent; returns the last step.
	 */
	public EXP explain(EXP parent) {
		return new EXP(parent, toString());
	}

	/**
	 * Adds a step that processes the results of the step prev.
	 */
	static EXP createStep(EXP parent, EXP prev, String title, String... lines) {
		// The title comes first: title "Scan" with lines ["a", "b"] gives ["Scan", "a", "b"]. prev
		// is not used here.
		String[] all = new String[lines.length + 1];
		all[0] = title;
		System.arraycopy(lines, 0, all, 1, lines.length);
		return new EXP(parent, all);
	}

	static String underline(String s) {
		// One dash per character of s: "Scan" gives "----".
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = s.length(); i-- > 0;)
			sb.append('-');
		return sb.toString();
	}

	public LogNode toLog(boolean deep) {
		LogNode node = new LogNode("plan");
		addAttributes(node);
		node.addAttribute("plan", toString());
		return node;
	}

	void addAttributes(LogNode node) {
		if (description != null)
			node.addAttribute("description", description);
		// The cast truncates, so a cost of 2.9 is logged as 2.
		node.addAttribute("cost", (long) cost);
		if (loadCost > 0)
			node.addAttribute("loadCost", (long) loadCost);
		node.addAttribute("resultCount", resultCount);
		if (scanCount > 0)
			node.addAttribute("scanCount", scanCount);
		if (sorted)
			node.addAttribute("sorted", true);
	}

	/**
	 * The cheaper plan first.
	 */
	@Override
	public int compareTo(QueryPlan other) {
		// Equal totals compare as 0. Double.compare puts NaN after every number and -0.0 before
		// 0.0.
		return Double.compare(getTotalCost(), other.getTotalCost());
	}
}
