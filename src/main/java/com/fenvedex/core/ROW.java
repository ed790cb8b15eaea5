package com.fenvedex.core;

import com.fenvedex.spi.OType;

/**
 * A named and typed query column backed by a register.
 */
public class ROW  {
	

	String name;
	final Class type;
	final QueryProgram owner;
	RegisterField slot;
	IndexList index;
	
	public ROW(final QueryProgram owner, final String name, final String register, final Class type) {
		
		this.owner = owner;
		this.slot = new RegisterField(owner, register);
		this.name = name;	  	
		this.type = type;
	}
		
	public final void setIndex(final IndexList index) { this.index = index; }
	
	
	public final String getName() { return name; }
	
	/**
	 * @return default OType for this column.
	 */
	public OType getType() { return null; }
	
	public final Class getJavaType() { return type; }
	
	/**
	 * An empty register is accepted as compatible with any column type.
	 */
	public final boolean isTypeCompatible() { 
		
		final RegisterField r = getSlot();
		return r.isEmpty() || getJavaType().isAssignableFrom(r.getValueType().getSysType()); 
	}

	public final IndexList getIndexList() { return index; }
	
	public final RegisterField getSlot() { return slot; } 
	
	public int findIndex(final IndexDescriptor property, final boolean isChain) {
		
		// Chains use an index only for variables or when the owner allows it
		if ((!isChain || 
				(this instanceof VAR) ||
				owner.canUseIndex(property)) && 
					index != null) {
			final IndexRef ies[] = index.getEntries();
			for (final IndexRef ie: ies)
				if (ie.getDescriptor() == property)
					return ie.getPosition();
		}
		// -1 means no index entry matches the property, including when no index is set.
		return -1;
	}

	
	public int getWidth() { return 1; }

	@Override
	public String toString() {
		
		return getName();
	}
	
	/**
	 * @return variable description
	 */
	public String describe() { 
	    
		final StringBuilder sb = new StringBuilder(64);
		sb.append(getName()).append('(');
		// Relies on getType returning non-null; the base implementation returns null.
		sb.append(getType().getShortName()).append(')');
	    return sb.toString();
	}
	
	/**
	 * Releases the register for a new execution.
	 */
	public final void release() {

		this.slot.reset();
	}
}
