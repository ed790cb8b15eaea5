/*
 * A boolean AND over a linked list of operands, with null handled as an unknown value.
 */
package com.fenvedex.core;

public final class AndNode extends BaseNode {

	public AndNode(Token token, QueryNode node) {
		super(token, node);
		this.resultClass = boolean.class;
		requireAllOperands();
	}
	
	@Override
	public double getSelectivity() {
		double factor = 1;
		for (QueryNode cNode = firstOperand ; cNode != null ; cNode = cNode.next) {
			factor *= cNode.getSelectivity();
		}
		
		return factor;
	}
	
	@Override
	public boolean matchesVars(VAR var, VariableSet availableRows, VariableSet prepareRows) {
		
		// The node matches the variable if any operand already covered by the available rows
		// matches it.
		for (QueryNode cNode = firstOperand ; cNode != null ; cNode = cNode.next) {
			if (cNode.isCovered(availableRows, prepareRows)) {
				if (cNode.matchesVars(var, availableRows, prepareRows)) {
					return true;
				}
			}
		}
		
		return false;
	}

	@Override
	public void reset() {
		
		boolean isNull = false;
		QueryNode cNode = firstOperand;
		// Operands are reset in order, and the first false sets FALSE and stops, leaving later
		// ones unevaluated. A null only yields NULL if no false follows: (null, false) gives FALSE
		// and (true, null) gives NULL. The do/while needs a non-null firstOperand.
		do {
			cNode.reset();
			if (cNode.reg.isNull()) {
				isNull = true;
				
			} else if (!isTrue(cNode.reg.getValue())) {
				setValue(BoolValue.FALSE);
				return;
			}
			
			cNode = cNode.next;
		} while (cNode != null);
			
		
		setValue(isNull ? NullValue.INSTANCE : BoolValue.TRUE);
	}
	
	@Override
	String getNodeName() {
		return "and";
	}
	
}
