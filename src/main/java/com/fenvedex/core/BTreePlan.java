/*
 * Plans a query step that scans a B-tree, either the entries of an entity type or an index, for
 * the values of one variable within a value range. The constructor records which variables the
 * scan binds, estimates cost, scanned rows and result rows from store statistics, and ties the
 * variable's field bits to each bound variable up to its owning entity or object. At run time
 * createIterator picks a batch iterator, which calls back into runBatch, or a B-tree cursor. merge
 * combines two plans over the same variable and descriptor into one with an and or or range.
 */
package com.fenvedex.core;

public final class BTreePlan extends QueryPlan {
	
	final IndexDescriptor descriptor;
	final ValueRange range;
	final VAR variable;
	final VAR rootVariable;
	final RegisterField[] regs;

	boolean reverse;
	Object label;

	
	public BTreePlan(final QueryProgram q, final VAR variable, final IndexDescriptor descriptor, final ValueRange range, final Object label, final RegisterField... regs) {
		super(q);
		this.variable = variable;
		this.descriptor = descriptor;
		this.range = range;
		this.regs = regs;
		this.label = label;
		vars = variable.getVars();
		// An entity scan binds the same variables as keys and uses the field bits as they are. An
		// index scan copies them and keeps only the bits the variable itself carries, so the
		// variable's own set is left unchanged.
		if(descriptor.isEntityScan()) {
			keyVars = vars;
			bits = variable.getFieldBits(descriptor.getFieldIndex());
		} else {
			bits = variable.getFieldBits(descriptor.getFieldIndex()).copy();
			bits.retainAll(this.variable.getBits());			
		}
		varBits[variable.getIndex()] = bits;
		// For a variable inside a collection, walks owner by owner up to the first entity or
		// object variable. It adds the vars of each bound intermediate and of that root, and gives
		// them all the same bits.
		if (!variable.getType().isEntityOrObject()) {
			vars = new VariableSet(vars);
			VAR root = variable.getCollection().getOwner();
			while (!root.getType().isEntityOrObject()) {
				if(root.isBound()) {
					vars.addAll(root.getVars());
					varBits[root.getIndex()] = bits;
				}
				root = root.getCollection().getOwner();
			}
			vars.addAll(root.getVars());
			varBits[root.getIndex()] = bits;
			rootVariable = root;
		} else
			rootVariable = variable;
		// Cost starts at 10 and is scaled by selectivity. For selectivity 0.5 and typeSize 1000,
		// log10 is 3, so both factors are 0.5 and the cost falls to a quarter of 10. A selectivity
		// above 1.01 is first raised to 1+log10(typeSize)/5, and the cost is multiplied by
		// typeSize.
		cost = 10;
		final int indexId = this.descriptor.getIndexId();
		final MetamodelStore mst = q.getContext().getStore();
		final int typeSize = descriptor.isEntityScan() ? this.variable.getTypeCount() : mst.getDistinctCount(indexId, 1);
		double selectivity = this.range.getSelectivity();
		if(selectivity > 1.01) {
			selectivity = Math.pow(selectivity, (1+Math.log10(typeSize)/5));
			cost *= typeSize;
		}
		cost *= selectivity;
		cost *= Math.pow(selectivity, Math.log10(typeSize)/3);
		final long indexSize = mst.getEntryCount(indexId, -1L);
		// Row estimates have floors of 15 scanned rows and 5 returned rows. The result count
		// scales the scan count by typeSize over the index entry count. A filter then multiplies
		// results by the square root of its selectivity and scans by its factor.
		scanCount = Math.max(this.range.estimateRows(indexSize, mst.getKeyHistogram(indexId, -1L)), 15);
		resultCount = Math.max((long)(scanCount*((double)typeSize/indexSize)), 5);
		final FilterRef f = this.range.getFilter();
		if(f != null) { 
			resultCount *= Math.sqrt(f.getSelectivity());
			scanCount *= f.getFactor();
		}
		
	}

	@Override
	public void prepare(final VariableSet restricted, final BitArray restriction) {
		super.prepare(restricted, restriction);
		// A value list range needs the descriptor's id length before it runs.
		if(range instanceof ValueListRange vlr) {
			final int idLength = descriptor.getIdLength();
			vlr.setIdLength(idLength);
		}		
	}

	public int getLevels() {
		return 1;
	}

	public int getDepthHint() {
		return isEntityScan() ? 0 : 1;
	}

	public boolean isEntityScan() {
		return descriptor.isEntityScan();
	}

	public KeyChain getKeyChain() {
		if(isEntityScan())
			return variable.getBounds();
		return new KeyChain(descriptor.getIndexId(), false, null);
	}

	@Override
	public boolean isFullRange() {
		return range == AnyValueSpec.ALL;
	}

	@Override
	VAR getVariable() {
		return variable;
	}

	boolean hasRootFilter() {
		return descriptor.isEntityScan() || range.isKeyRange(descriptor.getIdLength());
	}

	@Override
	public boolean needsScan(final VariableSet path) {
		// A scan is needed when the path lacks any of this plan's variables. Otherwise an index
		// scan is still needed unless the index holds exactly as many entries as the type ids of
		// the root variable's entity type together.
		if(!path.containsAll(vars))
			return true;
		if(descriptor.isEntityScan())
			return false;
		final MetamodelStore mst = program.getContext().getStore();
		long total = 0;
		final int[] alts = ((EntityType)rootVariable.getType()).getTypeIds(true);
		for(int alt : alts)
			total += mst.getEntryCount(alt, -1);
		return total != mst.getEntryCount(descriptor.getIndexId(), -1);
	}
	
	@Override
	public boolean matchesRegister(final RegisterField reg) {
		return descriptor.isEntityScan() && reg == rootVariable.getSlot();
	}

	@Override
	public boolean matchesPath(final JoinNode jnn) {
		// Walks from the scanned variable up through collection owners. It matches when a variable
		// is the join's variable and its collection slot is the join's first operand register, and
		// it returns false on reaching an entity type without a match.
		RegisterField reg = jnn.getFirstOperand().getRegister();
		VAR var = variable;
		while (true) {
			final CollectionVariable colVar = var.getCollection();
			if(var == jnn.getVariable() && colVar.getSlot() == reg)
				return true;
			if(var.getType().isEntity())
				return false;
			var = colVar.getOwner();
		}
	}

	public IndexDescriptor getDescriptor() {
		return descriptor;
	}

	public ValueRange getRange() {
		return range;
	}

	/**
	 * Returns null unless both plans scan the same variable through the same descriptor and the
	 * ranges combine. Op 73 intersects the ranges and labels the result and(...); any other op
	 * unions them and labels it or(...).
	 */
	public BTreePlan merge(final BTreePlan other, final int op) {
		if(variable != other.variable || descriptor != other.descriptor)
			return null;
		final ValueRange merged = (ValueRange) (op == 73 ? range.intersect(other.range) : range.union(other.range));
		if(merged == null)
			return null;
		// Takes this plan's registers and fills each null from the other plan at the same
		// position, so other.regs must be at least as long.
		final RegisterField[] combined = regs.clone();
		for(int i=0; i<combined.length; ++i)
			if(combined[i] == null)
				combined[i] = other.regs[i];
		final StringBuilder buffer = new StringBuilder(128);
		buffer.append(op == 73 ? "and" : "or");
		buffer.append('(');
		buffer.append(label);
		buffer.append(',');
		buffer.append(other.label);
		buffer.append(')');
		return new BTreePlan(program, variable, descriptor, merged, buffer.toString(), combined);
	}

	@Override
	Object[] getValueSources() {
		// Batchable plans supply no value sources. An index scan takes the variable's registers
		// for the descriptor, and an entity scan yields one {variable, position} pair per id key
		// component.
		if(isBatchable())
			return null;
		if(!isEntityScan())
			return variable.getRegisters(descriptor);
		final int keyLength = ((EntityType)descriptor).getIdLength();
		final Object[] sources = new Object[keyLength];
		for(int i=0; i<keyLength; ++i)
			sources[i] = new Object[] {variable, i};
		return sources;
	}

	@Override
	public int getIndexScanCount() {
		return 1;
	}

	@Override
	void markReverse() {
		reverse = true;
	}

	@Override
	public QueryIterator createIterator(final boolean managed) {
		// The managed argument is ignored; a row is required unless the plan is inside an
		// OptionalPlan.
		final boolean effectiveRequired = !optional;
		// Batchable ranges go to a BatchQueryIterator, which later calls runBatch. Otherwise
		// entity types get a cursor over their type ids, and an index gets a cursor over a
		// single-link chain holding the index id.
		if (isBatchable()) {
			final ResultMapping mapping = getResultMapping();
			if (descriptor instanceof EntityType)
				return new BatchQueryIterator(program, rootVariable, effectiveRequired, this, null, mapping, null);
			else
				return new BatchQueryIterator(program, rootVariable, regs, this, null, mapping, null);	
		}
		if (descriptor instanceof EntityType)
			return buildBatchCursor(effectiveRequired);
		final var key = new KeyChain(descriptor.getIndexId(), false, null);
		return new BTreeCursor(program, rootVariable, regs, key, range, reverse);
	}

	boolean isBatchable() {
		return range instanceof ValueSelectSpec && !noBatch;
	}

	/**
	 * Boolean.getBoolean is true only when the named system property is set to true, and then
	 * batching is off even for value-select ranges.
	 */
	static final boolean noBatch = Boolean.getBoolean("objectdb.temp.no-btree-batch");
	
	QueryIterator buildBatchCursor(final boolean required) {
		// Collects the variable's type ids as keys. A type constraint filter on a scan range may
		// narrow them and return a different filter.
		final IntObjectMap map = new IntObjectMap(11, 0.5f);
		for (int type: variable.getTypeIds())
			map.put(type, Boolean.TRUE);
		ValueRange range = this.range;
		FilterRef filter = range.getFilter();
		if (range instanceof ScanSpec) {
			if (filter instanceof TypeConstraint)
				if (filter != (filter = (FilterRef)((TypeConstraint)filter).restrictTypes(variable, map))) {
					final int lowerKey = range.getLowerKey();
					final int upperKey = range.getUpperKey();
					PredicateOp lowerBound = range.getLower();
					PredicateOp upperBound = range.getUpper();
					final ClockRef clock = range.getOwner();
					if (lowerBound == null && upperBound == null && filter == null) {
						range = AnyValueSpec.ALL;		
					} else {	
						range = new ScanSpec(lowerKey, upperKey, lowerBound, upperBound, filter, clock);
					}
				}
		}
		// With no type ids left, nothing can match, so the shared no-op plan is returned instead
		// of a cursor.
		if (map.isEmpty())
			return NoOpPlan.INSTANCE;
		KeyChain keyChain = null;
		final int[] types = new int[map.size()]; 
		map.getKeys(types);
		// Each type id becomes the head of a new link pointing at the previous one, so for map
		// keys 5 then 7 the head holds 7 and its next link holds 5.
		for (int type: types)
			keyChain = new KeyChain(type, false, keyChain);
		return new BTreeCursor(program, rootVariable, required, keyChain, range, reverse);
	}

	@Override
	public void runBatch(final MetamodelStore mst, final ResultMapping mapping, final BatchQueryIterator iter, final Object local) {
		// Requires a null mapping. The range is reset, then a cursor over the range's stored
		// register reads value by value, and each value that passes the filter is queued for
		// fetching.
		InternalException.check(mapping == null);
		final var range = (ValueSelectSpec)this.range;
		range.reset();
		final FilterRef filter = range.getFilter();
		final EntityVectorContext collector = new EntityVectorContext(program.getTempStore(), true, "BTreeQP_");
		try {
			final RegisterField register;
			final DirectCursor scanner;
			if (descriptor.isEntityScan()) {
				scanner = new DirectCursor(variable, register = variable.getSlot(), (RegisterField)range.store, false);
			} else {
				scanner = new DirectCursor(null, register = new RegisterField(program, "batch"), (RegisterField)range.store, false);
			}
			scanner.reset();
			while (scanner.advance()) {
				final Value value = register.getValue();
				if (filter== null || filter.matches(0, value)) {
					if (descriptor.isEntityScan()) {
						// A reference value is queued under its own type and key, and any other
						// value is queued once under every type id of the variable. Index scans
						// queue values under the index id.
						if (value instanceof RefValue ref)
							collector.add(ref.getType(), ref.getKey());
						else 
							for (int type: variable.getTypeIds())
								collector.add(type, value);
					}
					else
						collector.add(descriptor.getIndexId(), value);
				}
			}
			final ChangeSet properties = collector.getChanges();
			// Fetches only when something was collected. The change set and the collector are
			// closed even when fetching fails.
			if (properties.getLists().length > 0)
				try {
					mst.fetch(properties, iter);
				} finally {
					properties.close();
				}
		} finally {
			collector.close();
		}
	}

	@Override
	public EXP explain(final EXP parent) {
		StringBuilder sb = new StringBuilder(128);
		sb.append("Scan ");
		final Class<?> type = variable.getJavaType();
		sb.append(descriptor.describe(type));
		if(reverse)
			sb.append(" reversely");

		final String operation = sb.toString();
		sb = new StringBuilder(128);
		sb.append("locating ");
		// Without a label the text reads "locating all the ..." ending in a period. With a label,
		// it ends in "that satisfy:" and the label goes on its own indented instruction line.
		if(label == null)
			sb.append("all the ");
		sb.append(variable.describe());
		final String properties;
		if(label == null)
			properties = sb+".";
		else 	{
			sb.append(" that satisfy: ");
			properties = sb.toString();
			sb = new StringBuilder(128);
			final String instruction = "  "+label+".";
			return new EXP(parent, operation, properties, instruction);
		}
		return new EXP(parent, operation, properties);
	}
	
	@Override
	public LogNode toLog(final boolean variables) {
		final var b = new LogNode("btreePlan");
		addAttributes(b);
		b.addAttribute("variable", variable.getName());
		b.addAttribute("scope", toString());
		return b;
	}

	@Override
	public String toString() {
		final StringBuilder buffer = new StringBuilder(64);
		// Renders as type(name range) for an entity scan or index(descriptor range) otherwise,
		// with the range text appended directly before the closing parenthesis.
		if(descriptor.isEntityScan()) {
			final var entityType = (EntityType)descriptor;
			buffer.append("type(").append(StringUtil.quote(entityType.getName()));
		} else {
			final var indexDefinition = (IndexDescriptor2)descriptor;
			buffer.append("index(").append(indexDefinition.toString());
		}
		buffer.append(range).append(')');
		return buffer.toString();
	}
}
