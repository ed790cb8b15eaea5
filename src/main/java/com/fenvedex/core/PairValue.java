package com.fenvedex.core;

/**
* 
* A value combined of two sub-values, a public one and a private one. The type, the
* ordering and the hash code follow the public (first) value only.
* 
*/
public final class PairValue extends Value {
	
	//
	// The first (public) value.
	//
	/* package */ final Value first;
	
	//
	// The second (private) value.
	//
	/* package */ final Value second;
	

	//--------------------------- Abstract Methods Implementation ---------------------------


	/**
	 * CTOR
	 * 
	 * @param first The first value
	 * @param second The second value
	 */
	public PairValue(final Value first, final Value second) {
		// Neither value is checked, and most methods below dereference first, so a null first
		// fails later, not here.
		this.first = first;
		this.second = second;
	}

	/**
	 * Returns the atomic-value 'value class code'
	 */
	@Override
	public int getTypeCode() {
		// This is the value class code, which differs from the type byte written by writeTo.
		return (-59);
	}

	/**
	 * Returns the simplified first value
	 */
	@Override
	public Value simplify() {
		return (this.first.simplify());
	}

	/**
	 * Utility getter, returns the first value
	 * 
	 * @return The first value
	 */
	public Value getFirst() {		
		return (this.first);
	}

	/**
	 * Utility getter, returns the second value
	 * 
	 * @return The second value
	 */
	public Value getSecond() {		
		return (this.second);
	}	
	
	//------------------------- Serialization Methods -------------------------
	

	/**
	 * Returns the storage size of this object in bytes. 
	 */
	@Override
	public int byteSize() {
		// A fixed 20 bytes is added on top of the sizes of both parts.
		return (20 + this.first.byteSize() + this.second.byteSize());
	}	
	
	/**
	 * Writes the type byte followed by both values
	 */
	@Override
	public void writeTo(final ByteWriter blk) {
		
		// readFrom does not read this byte back, so the caller must consume it before dispatching
		// to readFrom.
		blk.writeByte(120); 
		
		//	writing out the first value and the second value
		
		this.first.writeTo(blk);
		this.second.writeTo(blk);
	}	

	/**
	 * Reads a new PairValue instance from the specified reader
	 */
	public static Value readFrom(final ByteReader blk) {
		
		//  retrieving both first and second sub-value objects
		
		final Value role1 = ValueUtil.readValue(blk);
		// The values are read in the order they were written, first then second.
		final Value role2 = ValueUtil.readValue(blk);
		
		return (new PairValue(role1, role2));
	}
	
	/**
	 * Compares the first value to the other object. The second value is ignored.
	 */
	@Override
	public int compareTo(final Object other) {
		
		// Only first is compared, so pairs that differ only in second compare as equal, in line
		// with hashCode.
		return (this.first.compareTo(other));
	}	

	/**
	 * Returns the hash code of the first value.
	 */
	@Override
	public int hashCode() {
		return (this.first.hashCode());
	}
	
	//------------------------- The Object's Overridden/Implemented Methods -------------------------
	
	
	@Override
	public DescNode toDebugNode() {
		//
		// Generate the default explain-node
		//
		final DescNode thisNode = super.toDebugNode();
		
		//--------------------------------------------------------------------------------------
		// Append details on the first value
		//--------------------------------------------------------------------------------------
		
		thisNode.add(this.first.toDebugNode().withName("Public"));
		
		//--------------------------------------------------------------------------------------
		// Append details on the second value
		//--------------------------------------------------------------------------------------
		
		thisNode.add(this.second.toDebugNode().withName("Private"));
		
		return (thisNode);
	}	
	
 
	/**
	 * Returns a User Friendly name for this object
	 */
	@Override
	public String toString() {
		// For example, first 5 and second 9 give "5(9)".
		return ("" + this.first + "(" + this.second + ")");
	}	

}
