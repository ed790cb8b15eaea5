package com.fenvedex.core;

import com.fenvedex.spi.OType;

/**
 * A variable of a compiled query: a range variable over the extent of a type, or a variable bound
 * to the elements of a collection (getCollection). Its register (the slot of ROW) holds the value
 * of the current row; the navigations from it (navigate) hold the values of its members, reloaded
 * by refresh whenever the register gets a new value.
 */
public class VAR extends ROW {

	final int index;
	final OType varType;
	final int slotIndex;
	final BitArray bit;
	final BitArray bits;
	final ObjectList navigations = new ObjectList(4);
	CollectionVariable collection;
	VAR parent;
	boolean fetched;
	boolean linear;
	int count;

	/**
	 * The variable index and the slot index are numbered separately. bit uses the first numbering;
	 * bits and slotIndex use the second.
	 */
	VAR(QueryProgram program, int index, String name, Class type, boolean mutable) {
		super(program, name, name, type);
		this.index = index;
		this.varType = program.getTypeManager().getTypeOf(type);
		slot.setType(varType);
		this.slotIndex = program.allocateSlot(this);
		this.bit = new BitArray();
		bit.set(index);
		this.bits = new BitArray();
		// bits starts with the variable's own slot, and addNavigation adds each navigation's slot.
		bits.set(slotIndex);
	}

	/**
	 * The position of the variable in the variables of its program (its bit in a VariableSet).
	 */
	public final int getIndex() {
		return index;
	}

	@Override
	public OType getType() {
		return varType;
	}

	public final void setName(String name) {
		this.name = name;
		slot.setName(name);
	}

	/**
	 * The set of this variable alone, as variable indexes.
	 */
	public final BitArray getBit() {
		return bit;
	}

	/**
	 * The slots of the variable: its own register and the navigations from it.
	 */
	public final BitArray getBits() {
		return bits;
	}

	/**
	 * The slots filled when a row of the variable is bound: the same as getBits.
	 */
	public final BitArray getRegisterSet() {
		return bits;
	}

	/**
	 * The set of this variable alone.
	 */
	public final VariableSet getVars() {
		VariableSet vs = new VariableSet(owner, false);
		vs.add(this);
		return vs;
	}

	/**
	 * The variables this one depends on: the owners of the collections it ranges over.
	 */
	public final VariableSet getDependencies() {
		VariableSet vs = new VariableSet(owner, false);
		// Walks up the owners of nested collections and stops at an owner whose collection is
		// null. For example, a variable over x.items, where x ranges over y.list, adds both x and
		// y.
		for (CollectionVariable c = collection; c != null; c = c.getOwner().collection) {
			vs.add(c.getOwner());
		}
		return vs;
	}

	/**
	 * The variable indexes a row of this variable needs bound before it: its dependencies.
	 */
	public final BitArray getInputBits() {
		return getDependencies().toBitSet();
	}

	/**
	 * The variable indexes a row of this variable binds: the variable itself.
	 */
	public final BitArray getOutputBits() {
		return bit;
	}

	/**
	 * True if the variables this one depends on are all in the set, so that it can be bound.
	 */
	public final boolean isBoundBy(VariableSet bound) {
		return bound.containsAll(getDependencies());
	}

	public final CollectionVariable getCollection() {
		return collection;
	}

	public final void setCollection(CollectionVariable collection) {
		this.collection = collection;
	}

	/**
	 * The variable whose embedded collection holds the elements this variable ranges over.
	 */
	public final void setParent(VAR parent) {
		this.parent = parent;
	}

	/**
	 * True for a variable declared by the query (an implicit variable of a navigation has a
	 * generated name).
	 */
	public final boolean isBound() {
		// Depends on generated names starting with "v$". A declared name with that prefix would
		// count as not bound.
		return !name.startsWith("v$");
	}

	public final void setFetched() {
		fetched = true;
	}

	/**
	 * Marks a variable of a join that follows its source in a linear order.
	 */
	public final void setLinear() {
		linear = true;
	}

	/**
	 * The WHERE condition of the program, which may restrict the rows of the variable, or null.
	 */
	public final QueryNode getFilter() {
		return owner.getFilter();
	}

	// Extent and indexes

	/**
	 * The ids of the type of the variable and its subtypes (none for a non-entity type).
	 */
	public final int[] getTypeIds() {
		// getTypeIds(true) may give null. Substituting an empty array keeps the callers' loops
		// working.
		final int[] ids = (varType instanceof EntityType et) ? et.getTypeIds(true) : null;
		return (ids != null) ? ids : TypeHelper.EMPTY_INTS;
	}

	/**
	 * The number of instances in the extent of the variable.
	 */
	public final int getTypeCount() {
		final MetamodelStore mst = owner.getContext().getStore();
		long total = 0;
		for (int id : getTypeIds()) {
			total += mst.getEntryCount(id, -1);
		}
		// Sums in a long and caps at Integer.MAX_VALUE so that several large extents cannot
		// overflow the int result.
		return (int) Math.min(total, Integer.MAX_VALUE);
	}

	/**
	 * The keys of the extent: one key per type id of the variable.
	 */
	public final KeyChain getBounds() {
		KeyChain chain = null;
		for (int id : getTypeIds()) {
			// Each id is prepended, so the chain holds the ids in reverse order. With no ids the
			// result is null.
			chain = new KeyChain(id, false, chain);
		}
		return chain;
	}

	/**
	 * The number of values that identify an instance of the variable's type.
	 */
	public final int getArity() {
		return (varType instanceof EntityType et) ? et.getIdLength() : 1;
	}

	/**
	 * The index that always serves the variable: the extent of its entity type, or null.
	 */
	public final IndexDescriptor getDefaultIndex() {
		return (varType instanceof EntityType et) ? et : null;
	}

	/**
	 * The active indexes of the type of the variable, inherited first.
	 */
	public final IndexDescriptor2[] getIndexes() {
		return (varType instanceof EntityType et && et.getIndexes() != null) ? et.getIndexes() : IndexDescriptor2.EMPTY;
	}

	/**
	 * The scan that may replace the extent scan: the first active index of the type, or else the
	 * extent itself.
	 */
	public final IndexDescriptor getAlternate() {
		final IndexDescriptor2[] indexes = getIndexes();
		// For a non-entity type with no indexes, the result is null.
		return (indexes.length > 0) ? indexes[0] : getDefaultIndex();
	}

	/**
	 * The slots of the fields that a scan fills: 0 is the extent (the variable's own slot), i+1
	 * the index at position i (the slots of the navigations over its fields).
	 */
	public final BitArray getFieldBits(int fieldIndex) {
		final BitArray result = new BitArray();
		if (fieldIndex == 0) {
			result.set(slotIndex);
			return result;
		}
		final IndexDescriptor2[] indexes = getIndexes();
		// A field index past the end of the index list gives an empty set rather than failing.
		if (fieldIndex - 1 < indexes.length) {
			for (String path : indexes[fieldIndex - 1].getFieldNames()) {
				NAV nav = lookupPath(path, false);
				// With create false, a path the query never navigated sets no bit.
				if (nav != null) {
					result.set(nav.getSlot2());
				}
			}
		}
		return result;
	}

	/**
	 * The registers that a scan of the index fills from its keys: one per indexed field, then the
	 * register of the variable (an index key ends with the reference of the instance).
	 */
	public final RegisterField[] getRegisters(IndexDescriptor index) {
		// An entity scan, or an index that is no IndexDescriptor2, fills only the variable's own
		// register.
		if (index.isEntityScan() || !(index instanceof IndexDescriptor2 ixd)) {
			return new RegisterField[] {slot};
		}
		final String[] paths = ixd.getFieldNames();
		final RegisterField[] regs = new RegisterField[paths.length + 1];
		for (int i = 0; i < paths.length; i++) {
			NAV nav = navigatePath(paths[i]);
			// A path without a navigation still gets a register, named after the path. This keeps
			// each register at the position of its key component.
			regs[i] = (nav != null) ? nav.getSlot() : new RegisterField(owner, name + '.' + paths[i]);
		}
		// The last key component is the instance reference, so the variable's own slot comes last.
		regs[paths.length] = slot;
		return regs;
	}

	/**
	 * The navigation of an index field path ("field" or "field.path" through embedded fields), or
	 * null when the path has no register of its own (an element, key or value after '#').
	 */
	final NAV navigatePath(String path) {
		return lookupPath(path, true);
	}

	/**
	 * The navigation of a field path if the query has it (create false), or created (true).
	 */
	final NAV lookupPath(String path, boolean create) {
		if (path.indexOf('#') >= 0 || !(varType instanceof EntityType et)) {
			return null;
		}
		final String[] parts = path.split("\\.");
		NAV nav = create ? navigate(et.getMembers().getMemberByName(parts[0])) : findNavigation(parts[0]);
		for (int i = 1; i < parts.length && nav != null; i++) {
			// Only an embedded field of an entity type can be followed further. Any other step
			// ends the lookup with null.
			if (!(nav instanceof EmbeddedField field) || !(nav.getType() instanceof EntityType ft)) {
				return null;
			}
			if (create) {
				nav = field.getEmbeddedField(null, ft.getMembers().getMemberByName(parts[i]));
			} else {
				nav = field.findField(parts[i]);
			}
		}
		return nav;
	}

	// Navigation

	/**
	 * The navigation from this variable through a member, created on first use: a collection
	 * variable for a multi-valued member, an embedded field for an embeddable one. Null for no
	 * member.
	 */
	public NAV navigate(ObjectMember member) {
		if (member == null) {
			return null;
		}
		// Reuses an existing navigation, so each member gets a single register per variable.
		NAV nav = findNavigation(member.getMemberName());
		if (nav == null) {
			final OType type = member.getType();
			if (type.isMulti()) {
				nav = new CollectionVariable(owner, this, member);
			} else if (type.isEmbeddable()) {
				nav = new EmbeddedField(owner, this, null, member);
			} else {
				nav = new NAV(owner, this, member);
			}
			addNavigation(nav);
		}
		return nav;
	}

	final NAV findNavigation(String memberName) {
		for (int i = 0, n = navigations.size(); i < n; i++) {
			NAV nav = (NAV) navigations.get(i);
			// Only navigations with no parent field match. Embedded fields sharing the member name
			// are skipped.
			if (nav.getParentField() == null && nav.getMember().getMemberName().equals(memberName)) {
				return nav;
			}
		}
		return null;
	}

	final void addNavigation(NAV nav) {
		navigations.add(nav);
		// Keeps getBits in step with the navigation list.
		bits.set(nav.getSlot2());
	}

	// Rows

	/**
	 * Binds the register of the variable to a value (the navigations are reloaded by refresh).
	 */
	public final void setValue(Value value) {
		slot.assign(value);
	}

	/**
	 * Reloads the navigations from the current value of the variable, in creation order (an
	 * embedded field after the field it belongs to).
	 */
	public final void refresh() {
		for (int i = 0, n = navigations.size(); i < n; i++) {
			((NAV) navigations.get(i)).load();
		}
	}

	/**
	 * An entity variable is no component of the keys of its type's indexes (an entry ends with the
	 * object itself), so no index gives it a key position.
	 */
	@Override
	public int findIndex(final IndexDescriptor property, final boolean isChain) {
		return (varType instanceof EntityType) ? -1 : super.findIndex(property, isChain);
	}

	/**
	 * Reloads the navigations whose registers are not among the given ones (the registers that an
	 * index entry has set).
	 */
	public final void refresh(RegisterField[] given) {
		for (int i = 0, n = navigations.size(); i < n; i++) {
			NAV nav = (NAV) navigations.get(i);
			boolean set = false;
			// Compares registers by identity, so only the very register objects returned by
			// getRegisters count as set.
			for (RegisterField reg : given) {
				set |= reg == nav.getSlot();
			}
			if (!set) {
				nav.load();
			}
		}
	}

	/**
	 * Counts a row bound to the variable.
	 */
	public final void increment() {
		count++;
	}

	/**
	 * Completes the variable when the symbols are final: the index list of its type is set.
	 */
	public final void complete() {
		if (varType instanceof EntityType et) {
			// initIndexes runs before the index set is read.
			et.initIndexes();
			setIndex(et.getIndexSet());
		}
	}

	public LogNode toLogNode() {
		LogNode node = new LogNode("variable");
		node.addAttribute("name", name);
		node.addAttribute("index", index);
		// When varType is null, the declared class is shown instead.
		node.addAttribute("type", (varType != null) ? varType.getName() : String.valueOf(type));
		if (collection != null) {
			node.addAttribute("collection", collection.toString());
		}
		for (int i = 0, n = navigations.size(); i < n; i++) {
			node.appendChild(((NAV) navigations.get(i)).toLogNode());
		}
		return node;
	}
}
