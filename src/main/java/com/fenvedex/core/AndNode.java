package com.fenvedex.core;

public final class AndNode extends BaseNode {

	public AndNode(Token token, QueryNode node) {
		super(token, node);
		this.resultClass = boolean.class;
		requireAllOperands();
	}
	
	@Override
	public double getFactor() {
		double factor = 1;
		for (QueryNode cNode = firstOperand ; cNode != null ; cNode = cNode.next) {
			factor *= cNode.getFactor();
		}
		
		return factor;
	}
	
	@Override
	public boolean matchesAny(Variable var, VarRules availableRows, VarRules prepareRows) {
		
		for (QueryNode cNode = firstOperand ; cNode != null ; cNode = cNode.next) {
			if (cNode.isResolvable(availableRows, prepareRows)) {
				if (cNode.matchesAny(var, availableRows, prepareRows)) {
					return true;
				}
			}
		}
		
		return false;
	}

	@Override
	public void evaluate() {
		
		// Three-valued AND: any false gives false, otherwise any null gives null. Operands after
		// the first false are not evaluated. At least one operand is assumed.
		boolean isNull = false;
		QueryNode cNode = firstOperand;
		do {
			cNode.evaluate();
			if (cNode.register.isNull()) {
				isNull = true;
				
			} else if (!cNode.register.getValue().booleanValue()) {
				setResult(BoolValue.FALSE);
				return;
			}
			
			cNode = cNode.next;
		} while (cNode != null);
			
		
		setResult(isNull ? NullValue.INSTANCE : BoolValue.TRUE);
	}
	
	@Override
	String name() {
		return "and";
	}
	
}
