package com.fenvedex.core;

import com.fenvedex.spi.OType;

/**
 * A named and typed query column backed by a register.
 */
public class ROW  {
	

	final String name;
	final Class type;
	final PRG owner;
	REG slot;
	IXN index;
	
	public ROW(final PRG owner, final String name, final String register, final Class type) {
		
		this.owner = owner;
		this.slot = new REG(owner, register);
		this.name = name;	  	
		this.type = type;
	}
		
	public final void setIndex(final IXN index) { this.index = index; }
	
	
	public final String getName() { return name; }
	
	/**
	 * @return default OType for this column.
	 */
	public OType getOType() { return null; }
	
	public final Class getType() { return type; }
	
	/**
	 * An empty register is accepted as compatible with any column type.
	 */
	public final boolean isTypeCompatible() { 
		
		final REG r = getSlot();
		return r.isEmpty() || getType().isAssignableFrom(r.getValueType().getSysType()); 
	}

	public final IXN getIndex() { return index; }
	
	public final REG getSlot() { return slot; } 
	
	public int findIndex(final BRF property, final boolean isChain) {
		
		// Chains use an index only for variables or when the owner allows it
		if ((!isChain || 
				(this instanceof VAR) ||
				owner.canUseIndex(property)) && 
					index != null) {
			final IXF ies[] = index.getEntries();
			for (final IXF ie: ies)
				if (ie.getProperty() == property)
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
		// Relies on getOType returning non-null; the base implementation returns null.
		sb.append(getOType().getShortName()).append(')');
	    return sb.toString();
	}
	
	/**
	 * Releases the register for a new execution.
	 */
	public final void release() {

		this.slot.release();
	}
}
