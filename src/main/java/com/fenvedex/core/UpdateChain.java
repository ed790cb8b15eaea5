package com.fenvedex.core;

/**
 * Copies a serialized sequence of values from a reader to a writer,
 * replacing the values of selected properties by the values of given nodes.
 */
final class UpdateChain{
	final Step head;


	/**
	 * Builds the chain of steps.
	 */
	public UpdateChain(String[] indexPropertyList, RegisterNode[] indexNodes, String[] resultPropertyList){

		// Map property names:
		ObjectHashMap propertyMap=new ObjectHashMap(11,0.5F);

		// Node i+1 belongs to property i:
		int count=indexPropertyList.length;
		for(int i=0; i<count; i++){
			// indexNodes is offset by one, so it must hold at least count+1 nodes; its slot 0 is
			// not read here.
			propertyMap.put(indexPropertyList[i],indexNodes[i+1]);
		}

		// Walk over properties from the last one and build the chain:
		Step stepChain=null;
		// cursorPos is the index of the first property already covered by later steps; the chain
		// is built from the end so each step is prepended.
		int cursorPos=resultPropertyList.length;
		int p=resultPropertyList.length;
		while(p-->0){
			// remove ensures a property name listed twice in resultPropertyList is replaced only
			// at its last occurrence.
			RegisterNode indexNode=(RegisterNode)propertyMap.remove(resultPropertyList[p]);
			if(indexNode!=null){
				// Number of unchanged values between this property and the next covered one; e.g.
				// p=1 and cursorPos=4 give a skip of 2.
				int skipCount=cursorPos-p-1;
				if(skipCount>0){
					stepChain=new SkipStep(skipCount,stepChain);
				}
				stepChain=new ValueStep(indexNode,stepChain);
				cursorPos=p;
			}
		}
		
		if(cursorPos>0){
			// Copies the leading values before the first replaced property; values after the last
			// replaced property are copied by the skip step built when that property was met.
			stepChain=new SkipStep(cursorPos,stepChain);
		}
		
		this.head=stepChain;
	}

	
	/**
	 * Copies the input to the output, replacing the selected values.
	 */
	public void apply(ByteReader input, ExtByteWriter output){
		
		// Walk the steps in their order:
		Step step=head;
		while(step!=null){
			
			step.execute(input,output);
			
			step=step.next;
		}
		
	}
	
	
	/*
	 * A linkable step.
	 */
	static abstract class Step{
		final Step next;
		
		Step(Step next){
			this.next=next;
		}
		
		abstract void execute(ByteReader input, ExtByteWriter output);
	}

	
	/*
	 * Copies a number of values unchanged.
	 */
	static class SkipStep extends Step{
		final int count;

		SkipStep(int count,Step next){
			super(next);
			this.count=count;
		}

		@Override
		void execute(ByteReader input,ExtByteWriter output){
			int startPos=input.getPosition();
			ValueUtil.skipRepeated(input,count);
			// Copies the raw bytes of the skipped values, so unchanged values keep their exact
			// encoding.
			output.write(input.getBuffer(),startPos,input.getPosition()-startPos);
		}
	}
	
	
	/*
	 * Replaces one value by the value of a node.
	 */
	static class ValueStep extends Step{
		final RegisterNode value;
		
		public ValueStep(RegisterNode toPersist, Step next){
			super(next);
			this.value=toPersist;
		}
		
		@Override
		void execute(ByteReader input,ExtByteWriter output){
			// The old value is skipped in the input but not copied; the node's value is written in
			// its place.
			ValueUtil.skipRepeated(input,1);
			value.current().writeTo(output);
		}
	}
	
}
