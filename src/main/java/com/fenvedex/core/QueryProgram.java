package com.fenvedex.core;

import java.util.HashSet;
import java.util.Map;

/**
 * A compiled query: its parameters, variables, registers, range limits, chosen plan and result
 * mapping. QueryCompiler2 builds it; execute runs the plan for one request and collects the result
 * rows (and the content of the entities they reference) into a QueryResult. A program is cached
 * and reused, so its registers hold the state of one execution at a time (execute is
 * synchronized).
 */
public final class QueryProgram {

	/**
	 * The storage engine supplies the metadata store, the temporary-file configuration and,
	 * outside a request, the object source.
	 */
	final StorageEngine storage;
	final TypeManager types;
	final QueryDefinition query;
	final Context context = new Context();
	ClassResolver classResolver;
	Parameter[] parameters = new Parameter[0];
	VAR[] variables = new VAR[0];
	final ObjectList registers = new ObjectList(8);
	/** The rows (variables and navigations) by slot. */
	final ObjectList slotRows = new ObjectList(8);
	/** The registers of CURRENT_DATE, CURRENT_TIME and CURRENT_TIMESTAMP (set by execute). */
	final Parameter[] timeRegisters = new Parameter[3];
	RegisterField rangeStart;
	RegisterField rangeEnd;
	QueryNode filter;
	int slotCount;

	// Set by finish:
	QueryPlan plan;
	boolean nonLocal;
	ResultMapping resultKey;
	IndexHints hints;
	ResultNode resultNode;
	ClockRef resultClock;
	String planText;

	public QueryProgram(StorageEngine storage, TypeManager types, QueryDefinition query) {
		this.storage = storage;
		this.types = types;
		this.query = query;
		context.store = storage.getMetadata();
	}

	//
	// Compilation
	//

	public TypeManager getTypeManager() {
		return types;
	}

	public QueryDefinition getQuery() {
		return query;
	}

	public StorageEngine getStorage() {
		return storage;
	}

	/**
	 * The temporary storage settings for the tables of an execution (RefTable, ValueCollector).
	 */
	public Config getTempStore() {
		return storage.getConfig();
	}

	public void setClassResolver(ClassResolver classResolver) {
		this.classResolver = classResolver;
	}

	public void setParameters(Parameter[] parameters) {
		this.parameters = parameters;
	}

	public void setVariables(VAR[] variables) {
		this.variables = variables;
	}

	public VAR[] getVariables() {
		return variables;
	}

	/**
	 * The variables that range over the extent of a type (not over the elements of a collection).
	 */
	public VariableSet getTypeVars() {
		VariableSet vs = new VariableSet(this, false);
		for (VAR var : variables) {
			if (var.getCollection() == null) {
				vs.add(var);
			}
		}
		return vs;
	}

	/**
	 * Sets the WHERE condition of the query (null for none).
	 */
	public void setFilter(QueryNode filter) {
		this.filter = filter;
	}

	public QueryNode getFilter() {
		return filter;
	}

	/**
	 * Allocates the slot of a register of a row (a variable or a navigation): its bit in the
	 * register sets of plans.
	 */
	public int allocateSlot(ROW row) {
		// Slots are numbered from 0 in allocation order, and that number is the row's bit in plan
		// register sets; context.index is the count so far (after the first row gets slot 0 it is
		// 1).
		final int slot = slotCount++;
		context.index = slotCount;
		row.getSlot().index = slot;
		slotRows.add(row);
		return slot;
	}

	/**
	 * The mapping of the registers in the slots of bits that belong to the variables of vars (a
	 * variable's own register, or a navigation from it).
	 */
	public ResultMapping createMapping(VariableSet vars, BitArray bits) {
		final ObjectList regs = new ObjectList(8);
		for (int i = 0, n = slotRows.size(); i < n; i++) {
			if (bits.get(i)) {
				final ROW row = (ROW) slotRows.get(i);
				// A navigation counts as part of the variable it starts from.
				final VAR var = (row instanceof NAV nav) ? nav.getOwner() : (VAR) row;
				// A null set takes the registers of all variables.
				if (vars == null || vars.contains(var)) {
					regs.add(row.getSlot());
				}
			}
		}
		final RegisterField[] array = new RegisterField[regs.size()];
		regs.toArray(array);
		return new ResultMapping(array);
	}

	public void addRegister(RegisterField register) {
		registers.add(register);
	}

	/**
	 * The result range given in the query: rows from start (inclusive) to end (exclusive); a
	 * register may be a literal or a parameter.
	 */
	public void setLimits(RegisterField start, RegisterField end) {
		this.rangeStart = start;
		this.rangeEnd = end;
	}

	/**
	 * True if a plan may read the index: an extent, or an index that is active (built and
	 * maintained).
	 */
	public boolean canUseIndex(IndexDescriptor index) {
		return index.isEntityScan() || index.isRequired();
	}

	public QueryNode buildDateNode(Token token) {
		return buildTimeNode(token, 0, java.sql.Date.class, "CURRENT_DATE");
	}

	public QueryNode buildTimeNode(Token token) {
		return buildTimeNode(token, 1, java.sql.Time.class, "CURRENT_TIME");
	}

	public QueryNode buildTimestampNode(Token token) {
		return buildTimeNode(token, 2, java.sql.Timestamp.class, "CURRENT_TIMESTAMP");
	}

	/**
	 * A node reading a register that every execution sets to its current time, so that a cached
	 * program never returns the time of its compilation.
	 */
	QueryNode buildTimeNode(Token token, int kind, Class type, String name) {
		// All nodes of one kind share a single register, so setTimes fills every occurrence with
		// the same instant.
		Parameter reg = timeRegisters[kind];
		if (reg == null) {
			timeRegisters[kind] = reg = new Parameter(this, name, type);
			reg.seal();
		}
		return new ParameterNode(this, reg, token);
	}

	/**
	 * Completes the program with the chosen plan (null when the result is known to be empty),
	 * the result registers, the hints, the result description and the listener that evaluates the
	 * result expressions of a row (null when the plan evaluates them, as a sort step does).
	 */
	public void finish(QueryPlan plan, boolean nonLocal, ResultMapping resultKey, IndexHints hints,
			ResultNode resultNode, ClockRef resultClock) {
		this.plan = plan;
		this.nonLocal = nonLocal;
		this.resultKey = resultKey;
		this.hints = hints;
		this.resultNode = resultNode;
		this.resultClock = resultClock;
		// With no plan (a result known to be empty), planText stays null.
		if (plan != null) {
			EXP root = new EXP();
			plan.explain(root);
			planText = root.toString();
		}
	}

	/**
	 * A result may be cached unless it depends on the current time or reads records for update.
	 */
	public boolean isCacheable() {
		// Any use of CURRENT_DATE, CURRENT_TIME or CURRENT_TIMESTAMP makes the result uncacheable.
		return timeRegisters[0] == null && timeRegisters[1] == null && timeRegisters[2] == null
				&& !query.requiresLock();
	}

	/**
	 * The ids of the types whose stored instances the result depends on: the types of the
	 * variables and of the entities their navigations reach, with their subtypes.
	 */
	public int[] getTableIds() {
		IntArrayList ids = new IntArrayList(8);
		for (VAR var : variables) {
			addTypeIds(ids, var.getTypeIds());
		}
		for (int i = 0, n = slotRows.size(); i < n; i++) {
			if (slotRows.get(i) instanceof NAV nav && nav.getType() != null
					&& nav.getType().getTargetType() instanceof EntityType et && et.isEntity()) {
				addTypeIds(ids, et.getTypeIds(true));
			}
		}
		int[] result = new int[ids.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = ids.get(i);
		}
		return result;
	}

	static void addTypeIds(IntArrayList ids, int[] typeIds) {
		if (typeIds == null) {
			return;
		}
		for (int id : typeIds) {
			// Each id is kept once, in the order first seen.
			if (ids.indexOf(id) < 0) {
				ids.add(id);
			}
		}
	}

	public Context getContext() {
		return context;
	}

	/**
	 * The reader identity of the running execution (its session and transaction), on whose behalf
	 * registers load the records of references.
	 */
	public WriteContext getRefContext() {
		final QueryRequest request = context.request;
		// Without a request (outside an execution) the collector has no session or transaction.
		return (request != null) ? new ResultCollector(request.getSession(), request.getTransactionId(), -1, 0)
				: new ResultCollector(0L);
	}

	//
	// Execution
	//

	/**
	 * Runs the plan for the request: binds the parameters (the argument map or array of the
	 * request), then collects the result rows within the range, and for every row the content of
	 * the entities it references (the fetch buffer), unless the query fetches lazily. The lock
	 * mode is the caller's: it applies it when it loads the result entities.
	 */
	public synchronized QueryResult execute(QueryRequest request, int lockMode, ObjectSource source) {
		// The request and source are set before parameters are bound, because registers read
		// records through them.
		context.request = request;
		// Registers read records through the source; without one (a request that came with no
		// argument content) a source over the storage reads them as the transaction sees them.
		context.source = (source != null) ? source : new InMemoryResult(storage, types, request.getTransactionId());
		try {
			bindParameters(request.getResult());
			setTimes(System.currentTimeMillis());
			// The range of the query (RANGE clause), narrowed by the paging of the request (its
			// offset, -1 for none, and its maximum count).
			long start = (rangeStart != null) ? Math.max(0L, rangeStart.getValue().longValue()) : 0L;
			long end = (rangeEnd != null) ? rangeEnd.getValue().longValue() : Long.MAX_VALUE;
			// Example: RANGE 10 to 50, request offset 5 and count 20 give start 15 and end 35,
			// which is 20 rows.
			if (request.getStartTime() > 0) {
				start += request.getStartTime();
			}
			final long count = request.getEndTime();
			// A negative count means no limit; a count that does not narrow the range leaves end
			// as it is.
			if (count >= 0 && count < end - start) {
				end = start + count;
			}

			final ObjectList rows = new ObjectList(16);
			final ObjectList fetched = new ObjectList(16);
			final HashSet<Value> refs = new HashSet<>();
			// An empty range (start not below end), no plan or no result registers gives no rows.
			if (plan != null && resultKey != null && start < end) {
				final QueryIterator it = plan.createIterator(false);
				try {
					it.reset();
					long position = 0;
					while (it.advance()) {
						// Rows before start are still produced by the plan, only not collected;
						// position counts every row from 0.
						if (position++ < start) {
							continue;
						}
						// The listener evaluates the result expressions of this row before the
						// result registers are read.
						if (resultClock != null) {
							resultClock.onEvent(null);
						}
						rows.add(resultKey.getValue());
						// A native query returns no fetch buffer.
						if (!query.nativeQuery) {
							collectContent(fetched, refs);
						}
						// With start 15 and end 35, rows at positions 15 to 34 are taken.
						if (position >= end) {
							break;
						}
					}
				}
				finally {
					it.close();
				}
			}

			final ValueList fetchBuffer = toValueList(fetched);
			// The state read (a session's flush segment, or the current state), which the session
			// keeps (AbstractQuery.syncSessionSize):
			final long timestamp = request.getTransactionId();
			// A unique request gets the first row, or NullValue when there are none.
			if (Boolean.TRUE.equals(request.getUnique())) {
				final Value single = rows.isEmpty() ? NullValue.INSTANCE : (Value) rows.get(0);
				return new QueryResult(single, fetchBuffer, resultNode, classResolver, timestamp, planText);
			}
			return new QueryResult(toValueList(rows), fetchBuffer, resultNode, classResolver, timestamp, planText);
		}
		finally {
			// Registers are emptied and the request and source are cleared even when the run
			// fails, so the next run of this cached program starts clean.
			release();
			context.request = null;
			context.source = null;
		}
	}

	/**
	 * Adds the content of the entities of the result registers (a reference with its record
	 * bytes) to the fetch list, each entity once.
	 */
	void collectContent(ObjectList fetched, HashSet<Value> refs) {
		for (RegisterField reg : resultKey.getRegisters()) {
			// Null references are skipped; refs spans all rows, so an entity referenced by several
			// rows is fetched once.
			if (reg.current() instanceof RefValue ref && !ref.getKey().isNull() && refs.add(ref)) {
				// The record is read here unless the plan has brought it already.
				if (reg.ensureBytes(true) == null) {
					continue;
				}
				final Value content = reg.toCompactValue();
				// Only values that carry a key with its data go into the fetch buffer.
				if (content instanceof KeyDataValue) {
					fetched.add(content);
				}
			}
		}
	}

	static ValueList toValueList(ObjectList list) {
		final Value[] values = new Value[list.size()];
		list.toArray(values);
		return new ValueList(values, values.length);
	}

	/**
	 * Sets the parameters from the arguments: a map (by name, or by number for a positional
	 * parameter), an array (by number, else in declaration order) or the one argument of a query
	 * with one parameter.
	 */
	void bindParameters(Object args) {
		for (int i = 0; i < parameters.length; i++) {
			final Parameter param = parameters[i];
			final String name = param.toString();
			Object value = null;
			if (args instanceof ObjectHashMap map) {
				value = map.get(name);
				// A numbered parameter (as ?1) may also be found under an Integer key, so "1"
				// looks up key 1.
				if (value == null && isNumber(name)) {
					value = map.get(Integer.valueOf(name));
				}
			}
			else if (args instanceof Map map) {
				value = map.get(name);
				if (value == null && isNumber(name)) {
					value = map.get(Integer.valueOf(name));
				}
			}
			else if (args instanceof Object[] array) {
				// A numbered parameter is 1-based: "2" reads array[1]. Any other parameter takes
				// its declaration position; out of range it stays null.
				int position = isNumber(name) ? Integer.parseInt(name) - 1 : i;
				if (position >= 0 && position < array.length) {
					value = array[position];
				}
			}
			else if (args != null && parameters.length == 1) {
				value = args;
			}
			// A parameter with no argument is bound to null.
			param.setObject(value);
		}
	}

	static boolean isNumber(String name) {
		// A null or empty name is not a number.
		if (name == null || name.isEmpty()) {
			return false;
		}
		for (int i = 0; i < name.length(); i++) {
			if (!Character.isDigit(name.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	void setTimes(long now) {
		// All three registers get the same instant, so they agree within one execution.
		if (timeRegisters[0] != null) {
			timeRegisters[0].setObject(new java.sql.Date(now));
		}
		if (timeRegisters[1] != null) {
			timeRegisters[1].setObject(new java.sql.Time(now));
		}
		if (timeRegisters[2] != null) {
			timeRegisters[2].setObject(new java.sql.Timestamp(now));
		}
	}

	/**
	 * Empties the registers after an execution, so that a cached program keeps no values (or
	 * objects) of a past request.
	 */
	void release() {
		// Rows, parameters and extra registers are all cleared; the time registers are parameters
		// of none of these lists and are set again by each run.
		for (int i = 0, n = slotRows.size(); i < n; i++) {
			((ROW) slotRows.get(i)).release();
		}
		for (Parameter param : parameters) {
			param.reset();
		}
		for (int i = 0, n = registers.size(); i < n; i++) {
			((RegisterField) registers.get(i)).reset();
		}
	}

	/**
	 * The object source of the running execution (the session's, or the one that decoded the
	 * arguments), through which registers read records and map objects to references.
	 */
	public ObjectSource getSource() {
		// The source set here remains until the next execution ends and clears it.
		if (context.source == null) {
			// Outside an execution (literals of the compilation): the current state of the store.
			context.source = new InMemoryResult(storage, types, 0L);
		}
		return context.source;
	}

	//
	// Description
	//

	public LogNode describe(String name) {
		LogNode node = new LogNode(name);
		node.addAttribute("query", String.valueOf(query));
		LogNode params = node.addChild("parameters");
		for (Parameter param : parameters) {
			params.appendChild(param.toLogEntry());
		}
		LogNode vars = node.addChild("variables");
		for (VAR var : variables) {
			vars.appendChild(var.toLogNode());
		}
		if (plan != null) {
			node.appendChild(plan.toLog(true));
		}
		return node;
	}

	@Override
	public String toString() {
		return String.valueOf(query);
	}

	/**
	 * The state of the running execution: the store, the request (its transaction) and the object
	 * source. index counts the slots allocated so far (while compiling): a node records it.
	 */
	public final class Context {
		/**
		 * Nodes record this count while compiling; it is not changed during execution.
		 */
		int index;
		MetamodelStore store;
		QueryRequest request;
		ObjectSource source;

		public MetamodelStore getStore() {
			return store;
		}

		/**
		 * The transaction whose snapshot the execution reads (0 outside a transaction).
		 */
		public long getTransactionId() {
			return (request != null) ? request.getTransactionId() : 0L;
		}
	}
}
