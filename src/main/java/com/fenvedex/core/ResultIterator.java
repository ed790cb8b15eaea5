package com.fenvedex.core;

/**
 * Base of the cursors that bind the entries found by the store to the registers of a query: an
 * entity row (its key and record) binds the variable to a reference with the record as pending
 * content; an index entry (an index value and an object key) sets the registers of the index
 * components and binds the variables asked for (bindVariable) to the object. It is also the
 * receiver (IndexCondition) of the store's scans.
 * <p>
 * A row that is bound and passes the filter (setFilter) is matched; bufferFull then says that
 * a matched row waits to be taken by the subclass.
 */
public abstract class ResultIterator implements QueryIterator, IndexCondition {

	final QueryProgram program;
	/** The variable of the rows (an entity variable). */
	final VAR variable;
	/** Entity rows: whether a left row without a match (addEmpty) yields no row. */
	final boolean required;
	/**
	 * Index rows: the registers of the fields of the index value (an element may be null: not
	 * read), then the register of the variable.
	 */
	final RegisterField[] registers;

	/** The variables bound to the object of each row. */
	final ObjectList<VAR> boundVariables = new ObjectList<>(2);
	/** The filter of the rows, or null. */
	QueryNode filter;
	/** The data of the current row. */
	final RowData inner = new RowData();

	/**
	 * check always sets both alike. addEmpty and an uncovered index entry also set both, without
	 * running the filter.
	 */
	boolean matched;
	boolean bufferFull;
	/** The tree of the current entry. */
	int treeId;
	float multiplier = 1f;

	/**
	 * A cursor of the entities of a variable.
	 */
	ResultIterator(QueryProgram program, VAR variable, boolean required) {
		this.program = program;
		this.variable = variable;
		this.required = required;
		this.registers = null;
		// Only entity cursors bind their own variable; an index cursor binds only the variables
		// given to bindVariable.
		boundVariables.add(variable);
	}

	/**
	 * A cursor of the entries of an index of a variable's type, setting the given registers.
	 */
	ResultIterator(QueryProgram program, VAR variable, RegisterField[] registers) {
		this.program = program;
		this.variable = variable;
		// Index cursors are always required, so addEmpty on them yields no row.
		this.required = true;
		this.registers = registers;
	}

	/**
	 * Binds the variable to the object of each row too.
	 */
	public void bindVariable(VAR var) {
		// Variables are compared by identity, so each is bound once however often it is asked for.
		for (int i = 0, n = boundVariables.size(); i < n; i++) {
			if (boundVariables.get(i) == var) {
				return;
			}
		}
		boundVariables.add(var);
	}

	/**
	 * Sets the filter that each row must pass.
	 */
	public void setFilter(QueryNode filter) {
		this.filter = filter;
	}

	@Override
	public void reset() {
		matched = false;
		bufferFull = false;
		inner.clear();
	}

	@Override
	public void close() {
		inner.clear();
		matched = false;
		bufferFull = false;
	}

	//
	// Rows
	//

	/**
	 * Receives the entity of a tree (type): its key (or a PairValue of the key and a value passed
	 * along with it, which this class ignores) and its record, or null.
	 */
	public void addRow(int typeId, Value value, RowData fetched) {
		treeId = typeId;
		// Of a PairValue, only the second part is kept as the key.
		if (value instanceof PairValue) {
			value = ((PairValue) value).getSecond();
		}
		if (fetched != null && !fetched.isEmpty()) {
			// inner refers to the fetched array and range, not a copy.
			inner.set(fetched.data, fetched.start, fetched.end, fetched.snapshot);
		} else {
			inner.clear();
		}
		for (int i = 0, n = boundVariables.size(); i < n; i++) {
			VAR var = boundVariables.get(i);
			RegisterField slot = var.getSlot();
			// Without a record, each variable gets a bare reference; with one, each gets the
			// record through its own new reader.
			if (inner.isEmpty()) {
				slot.setRefValue(new RefValue(typeId, value));
			} else {
				slot.setReference(typeId, value, inner.load(newReader()));
			}
			var.refresh();
		}
		check();
	}

	/**
	 * Receives an index entry: the index value (one value, or a ValueArray of the values of the
	 * indexed fields) and the key (or the reference) of the object. The registers take the values
	 * of the fields, and the last one (the register of the variable) the reference of the object.
	 */
	public void addPair(Value indexValue, Value objectKey) {
		// Without a variable, the type id is 0 unless the entry carries a RefValue.
		int typeId = (variable != null) ? objectType() : 0;
		if (objectKey instanceof RefValue) {
			// the reference of an object of the type of the index or of a subtype: objects of
			// types that the variable does not cover are not its rows
			typeId = ((RefValue) objectKey).getType();
			objectKey = ((RefValue) objectKey).getKey();
			boolean covered = variable == null;
			// A null variable covers every type.
			for (int id : (variable != null) ? variable.getTypeIds() : TypeHelper.EMPTY_INTS) {
				covered |= id == typeId;
			}
			if (!covered) {
				// The entry is dropped before any register is set, so the variables keep the
				// previous row's values.
				matched = bufferFull = false;
				return;
			}
		}
		for (int i = 0, n = boundVariables.size(); i < n; i++) {
			VAR var = boundVariables.get(i);
			var.getSlot().setRefValue(new RefValue(typeId, objectKey));
			var.refresh();
		}
		RegisterField[] regs = registers;
		if (regs != null && regs.length > 0) {
			// The last register is the variable's; the ones before it take the fields. For
			// example, with 3 registers, regs[0] and regs[1] take the first two parts of a
			// ValueArray and regs[2] the reference.
			int fields = regs.length - 1;
			if (regs[fields] != null) {
				regs[fields].setRefValue(new RefValue(typeId, objectKey));
			}
			if (fields == 1) {
				if (regs[0] != null) {
					regs[0].assign(indexValue);
				}
			} else if (fields > 1) {
				// A single value given for several fields fills only the first. Extra parts are
				// ignored, and missing parts leave their registers unchanged.
				Value[] parts = (indexValue instanceof ValueArray) ? ((ValueArray) indexValue).getElements() : new Value[] {indexValue};
				for (int i = 0; i < fields && i < parts.length; i++) {
					if (regs[i] != null) {
						regs[i].assign(parts[i]);
					}
				}
			}
			// the other navigations of the variable read the record of the object
			if (variable != null && regs[fields] == variable.getSlot()) {
				variable.refresh(regs);
			}
		}
		check();
	}

	/**
	 * Receives a left row that has no match: the variables are null. The row is taken only when
	 * the match is optional.
	 */
	public void addEmpty() {
		for (int i = 0, n = boundVariables.size(); i < n; i++) {
			VAR var = boundVariables.get(i);
			var.setValue(NullValue.INSTANCE);
			var.refresh();
		}
		inner.clear();
		// No filter runs on an empty row: an optional match takes it, a required one drops it.
		matched = bufferFull = !required;
	}

	/**
	 * Called when no more rows come: the data of the last row is let go.
	 */
	public void endInput() {
		inner.clear();
	}

	/**
	 * The type of the objects of index entries: the type of the variable.
	 */
	int objectType() {
		int[] types = variable.getTypeIds();
		return (types != null && types.length > 0) ? types[0] : 0;
	}

	/**
	 * Applies the filter to the row just bound.
	 */
	void check() {
		// Runs after every register of the row is set, since the filter reads them.
		matched = filter == null || filter.refreshAndCheck();
		bufferFull = matched;
	}

	//
	// IndexCondition: the store's scans report here
	//

	@Override
	public long getTransactionId() {
		return program.getContext().getTransactionId();
	}

	@Override
	public boolean isNew() {
		// A query reads committed states only.
		return false;
	}

	@Override
	public boolean isReadOnly() {
		return true;
	}

	@Override
	public boolean isLocal() {
		return true;
	}

	@Override
	public int getIndexId() {
		return treeId;
	}

	@Override
	public SessionId getSessionId() {
		// Reads take no locks, so they run for no session.
		return null;
	}

	@Override
	public int getLevel() {
		return 0;
	}

	@Override
	public ByteReader newReader() {
		// A new reader on each call, so each bound variable reads its record independently.
		return new ByteReader();
	}

	@Override
	public LogChannel getLogger() {
		return program.getContext().getStore().getLogger();
	}

	@Override
	public void reportResult(int paxId, Value baseValue, ByteReader br) {
		// The new RowData refers to the reader's buffer from its position to its limit.
		RowData row = new RowData();
		row.set(br);
		addRow(paxId, baseValue, row);
	}

	@Override
	public void reportSecondary(Value key, ByteReader br, Snapshot master) {
		// The reported key is a pair: its key part is the index value, its value part the object
		// key.
		addPair(PairValue2.keyOf(key), PairValue2.valueOf(key));
	}

	@Override
	public void reportSecondaryValue(Value key, Value value) {
		addPair(key, value);
	}

	@Override
	public void setMultiplier(float multiplier) {
		this.multiplier = multiplier;
	}
}
