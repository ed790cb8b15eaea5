/*
 * Implements group aggregates as query nodes. create picks an implementation by token type, and
 * assignSlot gives each node an index into a per-group states array. accumulate feeds each row's
 * non-null argument value into that slot, and finish turns the slot into the node's value. With
 * distinct, accumulate collects values in a hash set and finish reduces the set instead of a
 * running state. A subclass's isIndexable may also fill row, bounds and index so the result can be
 * read from an index, and resolveVars then skips analysing the argument.
 */
package com.fenvedex.core;

import java.math.BigInteger;

public abstract class AggregateNode extends BaseNode {

	/**
	 * The token type selects the implementation, and Max and Min are built without the distinct
	 * flag. Any type not listed must pass the check against 74 and then becomes an Any.
	 */
	public static AggregateNode create(Token token, boolean distinct,
			QueryNode operand) {
		switch (token.getType()) {
		case 'M': return new Avg(token, operand, distinct);
		case 'v': return new Max(token, operand);
		case 'x': return new Min(token, operand);
		case 139: return new Sum(token, operand, distinct);
		case 'X': return new Count(token, operand, distinct);
		case 134: return new Size(token, operand, distinct);

		default:
			InternalException.check(token.getType() == 74);
			return new Any(token, operand);
		}
	}
	
	final boolean distinct;

	final boolean nullable;

	// Current step's argument:
	RegisterField argument;

	// = slot index in states[]
	int slot;
	
	// The row containing the target value, or null if not applicable:
	ROW row;
	
	// Bounding values for index "lookup", null if not applicable:
	KeyChain bounds;
	
	// Matching index, or null if not applicable:
	IndexDescriptor index;
	
	AggregateNode(Token token, QueryNode operand, boolean distinct,
			boolean nullable) {
		super(token, operand);
		// The operand's register is captured once, and accumulate reads whatever value it holds
		// for the current row.
		this.argument = operand.getRegister();
		this.distinct = distinct;
		this.nullable = nullable;
	}

	/**
	 * Once an isIndexable call has set bounds, the value comes from the index, so no argument
	 * variables are reported.
	 */
	@Override
	public VariableSet resolveVars(BitArray out) {
		// Analyze the argument if "bounds" are not already known:
		return (bounds != null) ? VariableSet.EMPTY : super.resolveVars(out);
	}

	//
	// Default properties:
	//
	
	public final boolean isNullable() {
		return nullable;
	}
	
	@Override
	public boolean isIndexable() {
		return false;
	}

	/**
	 * The value changes per group.
	 */
	@Override
	public boolean isConstant() {
		return false;
	}

	/**
	 * True for an aggregate that carries a value of a joined navigation along with its group
	 * rather than computing one from the group's rows.
	 */
	public boolean isJoinAggregate() {
		return false;
	}

	public final ROW getRow() {
		return row;
	}
	
	public final KeyChain getBounds() {
		return bounds;
	}
	
	public final IndexDescriptor getIndex() {
		return index;
	}

	/**
	 * Records this node's index into the states array and returns the next free index; Avg
	 * overrides it to take two.
	 */
	public int assignSlot(int nextSlot) {
		this.slot = nextSlot;
		return nextSlot + 1;
	}

	//
	// Evaluate aggregate operation:
	//
	public final void accumulate(Object[] states) {
		// Null arguments are skipped, so a count counts non-null values and an all-null group
		// leaves the slot null, which finish turns into 0 or null.
		if (argument.isNull()) {
			return;
		}
		
		if (distinct) {
			// Add a distinct incoming value:
			ObjectHashSet struct = (ObjectHashSet) states[slot];
			if (struct == null) {
				struct = new ObjectHashSet(9, 0.5f);
				states[slot] = struct;
			}
			
			struct.add(argument.getValue());
			
		} else {
			// Accumulate the incoming value at the corresponding slot:
			accumulateValue(argument.getValue(), states);
		}
	}

	public abstract void accumulateValue(Value value, Object[] states);
	
	public abstract void finish(Object[] states);

	/**
	 * The result is set by finish(), per group, not per row.
	 */
	@Override
	public void reset() {
	}

	@Override
	public String toString() {
		StringBuilder out = new StringBuilder(64);
		out.append(getNodeName());
		if (distinct) {
			out.append("<distinct>");
		}
		// Prints, for example, the node name, then "<distinct>" when set, then the operand in
		// parentheses.
		out.append('(').append(firstOperand).append(')');
		
		return out.toString();
	}

	//
	// Inner classes are the actual implementations:
	//

	static final class Count extends AggregateNode {
		
		Count(Token token, QueryNode operand, boolean distinct) {
			// A count is never null: an empty group counts 0.
			super(token, operand, distinct, false);
			this.resultClass = long.class;
		}
		
		@Override
		public boolean isIndexable() {
			// A count can come from an index only for a lone unfiltered variable. In that case the
			// variable is recorded as row, along with its bounds and its entity type as index, as
			// a side effect of this check.
			if (firstOperand instanceof VariableNode) {
				VariableNode vno = (VariableNode) firstOperand;
				
				if (program.getVariables().length == 1) {
					VAR var = vno.getVariable();
					if (var.getFilter() == null) {
						this.row = var;
						this.bounds = var.getBounds();
						this.index = (EntityType) var.getType();
						return true;
					}
				}
			}
			
			return false;
		}
		
		@Override
		public void accumulateValue(Value value, Object[] states) {
			// The first value stores a counter of 1 and later ones increment it, so three non-null
			// rows leave 3.
			LongValue.Counter counter = (LongValue.Counter) states[slot];
			if (counter == null) {
				counter = new LongValue.Counter(1L);
				states[slot] = counter;
				
			} else {
				counter.increment();
			}
		}
		
		@Override
		public void finish(Object[] states) {
			// A null slot means no non-null value arrived, giving 0. With distinct the slot holds
			// the set and its size is the count; otherwise the counter itself is the result Value.
			Object out = states[slot];
			if (out == null) {
				setValue(LongValue.ZERO);
				
			} else if (distinct) {
				setValue(LongValue.of(((ObjectHashSet) out).getSize()));

			} else {
				setValue((Value) out);
			}
		}
		
		@Override
		String getNodeName() {
			return "count";
		}
	}
	
	static final class Sum extends AggregateNode {
		
		Sum(Token token, QueryNode operand, boolean distinct) {
			// A sum of an empty group is null.
			super(token, operand, distinct, true);
			checkRank(1, 1);
			requireNumeric(operand);
			
			// Basic result class:
			Class itemClass = operand.getType();
			// Operands that are not integers, and BigInteger operands, keep their class; other
			// integer classes (e.g. int) are summed as long, matching the LongValue start in
			// accumulateValue.
			if (!TypeHelper.isInteger(itemClass, false) || (itemClass == BigInteger.class)) {
				this.resultClass = itemClass;
				
			} else {
				this.resultClass = long.class;
			}
		}
		
		@Override
		public void accumulateValue(Value value, Object[] states) {
			// The first value fixes the total's kind: an integral value starts a LongValue and a
			// float starts a DoubleValue. For example, ints 2 then 3 give LongValue 2, then
			// 2.add(3) = 5.
			Object out = states[slot];
			if (out != null) {
				states[slot] = ((Value) out).add(value);

			} else if (value instanceof IntegralValue) {
				states[slot] = LongValue.of(value.longValue());
				
				// Convert float to double, to start with:
			} else if (value instanceof FloatValue) {
				states[slot] = DoubleValue.of(value.toDouble());
				
			} else {
				states[slot] = value;
			}
		}
		
		@Override
		public void finish(Object[] states) {
			Object out = states[slot];
			if (out == null) {
				setNull();
				
			} else if (distinct) {
				// Reduces the distinct set: the first entry seeds the total and the rest are
				// added, so values 2, 5, 2 leave set {2, 5} and a sum of 7.
				ObjectHashSet struct = (ObjectHashSet) out;
				HashIterator i = new HashIterator(struct);
				Value result = (Value) ((ObjectHashSet.SetEntry) i.next()).getKey();
				ObjectHashSet.SetEntry entry;
				
				while ((entry = (ObjectHashSet.SetEntry) i.next()) != null) {
					result = result.add((Value) entry.getKey());
				}
				
				setValue(result);
				
			} else {
				setValue((Value) out);
			}
		}
		
		@Override
		String getNodeName() {
			return "sum";
		}
	}
	
	final static class Avg extends AggregateNode {
		
		Avg(Token token, QueryNode operand, boolean distinct) {
			// An average of an empty group is null.
			super(token, operand, distinct, true);
			checkRank(1, 1);
			requireNumeric(operand);
			this.resultClass = double.class;
		}
		
		@Override
		public int assignSlot(int nextSlot) {
			// Avg uses two slots: slot holds the running sum and slot + 1 the counter. For
			// example, nextSlot 3 gives slot 3 and returns 5.
			return super.assignSlot(nextSlot) + 1; 
		}
		
		@Override
		public void accumulateValue(Value value, Object[] states) {
			// Non-numeric values are ignored. The sum starts as a DoubleValue, and the counter
			// starts at 1 alongside it.
			if (value.isNumeric()) {
				Object sum = states[slot];
				if (sum == null) {
					states[slot] = (value instanceof DoubleValue) ? value : DoubleValue.of(value.toDouble());
					states[slot + 1] = new LongValue.Counter(1L);
					
				} else {
					states[slot] = ((Value) sum).add(value);
					((LongValue.Counter) states[slot + 1]).increment();
				}
			}
		}
		
		@Override
		public void finish(Object[] states) {
			Object out = states[slot];
			if (out == null) {
				setNull();
					
			} else if (distinct) {
				ObjectHashSet struct = (ObjectHashSet) out;
				HashIterator i = new HashIterator(struct);
				Value result = (Value) ((ObjectHashSet.SetEntry) i.next()).getKey();
				ObjectHashSet.SetEntry entry;
				
				while ((entry = (ObjectHashSet.SetEntry) i.next()) != null) {
					result = result.add((Value) entry.getKey());
				}
				
				// The distinct total is divided by the number of distinct values, so 2, 4, 4 gives
				// set {2, 4} and 6 / 2 = 3.
				setValue(result.divide(struct.getSize()));
				
			} else {
				// The sum is divided by the counter in slot + 1, so 2, 4, 4 gives 10.0 / 3.
				setValue(((Value) out).divide(((Value) states[slot + 1]).longValue()));
			}
		}
		
		@Override
		String getNodeName() {
			return "avg";
		}
	}

	static class Any extends AggregateNode {
		
		Any(Token token, QueryNode operand) {
			super(token, operand, false, true);
			// Also used by Max, Min and Ranked: the result is nullable and keeps the operand's
			// type.
			this.resultClass = operand.getType();
		}
		
		@Override
		public final boolean isIndexable() {
			// An embedded field at level 0 uses its owner variable's bounds and entity type. A
			// literal instead scans its row's required indexes: cost 0 gives a new KeyChain on
			// that index id, while cost Integer.MAX_VALUE keeps any row already set and takes the
			// row's bounds as a VAR.
			if (firstOperand instanceof EmbeddedNode) {
				EmbeddedNode eno = (EmbeddedNode) firstOperand;
				EmbeddedField field = eno.getEmbeddedField();
				
				if ((field.getLevel() == 0)) {
					this.row = field;

					VAR var = field.getOwner();
					this.bounds = var.getBounds();
					this.index = (EntityType) var.getType();
					return true;
				}
				
			} else if (firstOperand instanceof LiteralNode) {
				LiteralNode lno = (LiteralNode) firstOperand;
				ROW otherRow = lno.getRow();
				
				// Search for (and use) a required index of this row:
				IndexList indexList = otherRow.getIndexList();
				if (indexList != null) {
					for (IndexRef entry: indexList.getEntries()) {
						this.index = entry.getDescriptor();
						if (index.isRequired()) {
							int cmp = firstOperand.cost(this.index, false);
							if (cmp == 0) {
								this.row = otherRow;
								this.bounds = new KeyChain(index.getIndexId(), false, null);
								return true;
							}
							if (cmp == Integer.MAX_VALUE) {
								if (this.row == null) {
									this.row = otherRow;
								}
								
								this.bounds = ((VAR) otherRow).getBounds();
								return true;
							}
						}
					}
				}
			}
			
			return false;
		}

		// Keep the first value:
		@Override
		public void accumulateValue(Value value, Object[] states) {
			// Only the first non-null value is kept; later rows leave the slot unchanged.
			if (states[slot] == null) {
				states[slot] = value;
			}
		}
		
		@Override
		public void finish(Object[] states) {
			// Shared with Max and Min: an empty slot yields null.
			Object out = states[slot];
			if (out == null) {
				setNull();
				
			} else {
				setValue((Value) out);
			}
		}
		
		@Override
		String getNodeName() {
			return "any";
		}
	}
	
	final static class Max extends Any {
		
		Max(Token token, QueryNode operand) {
			super(token, operand);
		}
		
		// Return the maximum value found:
		@Override
		public void accumulateValue(Value value, Object[] states) {
			Value max = (Value) states[slot];
			// Replaces the stored value only when the new one compares greater, so ties keep the
			// earlier value.
			if ((max == null) || (value.compareTo(max) > 0)) {
				states[slot] = value;
			}
		}
		
		@Override
		String getNodeName() {
			return "max";
		}
	}
	
	final static class Min extends Any {
		
		Min(Token token, QueryNode arg) {
			super(token, arg);
		}
		
		@Override
		public void accumulateValue(Value value, Object[] states) {
			Value min = (Value) states[slot];
			// Keeps the first of equal smallest values, mirroring Max.
			if ((min == null) || (value.compareTo(min) < 0)) {
				states[slot] = value;
			}
		}
		
		@Override
		String getNodeName() {
			return "min";
		}
	}

	public static class Ranked extends Any {

		public Ranked(Token token, QueryNode operand) {
			super(token, operand);
			// Uses the operand's register as its own, so the node holds whatever value the operand
			// holds.
			this.reg = operand.reg;
		}

		@Override
		public boolean isJoinAggregate() {
			return true;
		}
	}
	
	final static class Size extends AggregateNode {
		
		Size(Token token, QueryNode operand, boolean distinct) {
			// A size is never null: an empty group has size 0.
			super(token, operand, distinct, false);
			this.resultClass = long.class;
		}
		
		@Override
		public boolean isIndexable() {
			// Follows the same rule, with the same side effects, as Count.isIndexable.
			if (firstOperand instanceof VariableNode) {
				VariableNode vno = (VariableNode) firstOperand;
				
				if (program.getVariables().length == 1) {
					VAR var = vno.getVariable();
					if (var.getFilter() == null) {
						this.row = var;
						this.bounds = var.getBounds();
						this.index = (EntityType) var.getType();
						return true;
					}
				}
			}
			
			return false;
		}
		
		@Override
		public void accumulateValue(Value value, Object[] states) {
			// Counts non-null values exactly as Count does, starting at 1 and incrementing.
			Value counter = (Value) states[slot];
			if (counter == null) {
				states[slot] = new LongValue.Counter(1L);
				
			} else {
				((LongValue.Counter) counter).increment();
			}
		}
		
		@Override
		public void finish(Object[] states) {
			Object out = states[slot];
			if (out == null) {
				setValue(LongValue.ZERO);
				
			} else if (distinct) {
				setValue(LongValue.of(((ObjectHashSet) out).getSize()));
				
			} else {
				setValue((Value) out);
			}
		}
		
		@Override
		String getNodeName() {
			return "size";
		}
	}
	
}
