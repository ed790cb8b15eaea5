/*
 * Combines two filters so that a value matches only when both do. Bounds, selectivity, factor,
 * reset and rebinding are each derived from the two sides.
 */
package com.fenvedex.core;

public final class AndFilter implements FilterRef, Rebindable {
	
	/**
	 * A null side means no filter: combine(null, f) returns f, and combine(f, f) returns f.
	 */
	public static FilterRef combine(FilterRef left, FilterRef right) {

		if (left == null) {
			return right;

		} else if ((right == null) || (left == right)) {
			return left;

		} else {
			return new AndFilter(left, right);
		}
	}
	
	final FilterRef left;
	
	final FilterRef right;

	AndFilter(FilterRef left, FilterRef right) {
		this.left = left;
		this.right = right;
	}

	@Override
	public void reset() {
		left.reset();
		right.reset();
	}

	@Override
	public boolean matches(int f_flags, Value value) {
		return left.matches(f_flags, value) && right.matches(f_flags, value);
	}

	@Override
	public KeyChain getBounds() {
		KeyChain leftBounds = left.getBounds();
		KeyChain rightBounds = right.getBounds();
		
		// A single key range is reported only when one side has none or both agree; differing
		// bounds yield null.
		if (leftBounds == null) {
			return rightBounds;
			
		} else if ((rightBounds == null) || leftBounds.equals(rightBounds)) {
			return leftBounds;
			
		} else {
			return null;
		}
	}
	
	@Override
	public double getSelectivity() {
		// Multiplies the two sides, so 0.5 and 0.2 give 0.1.
		return left.getSelectivity() * right.getSelectivity();
	}
	
	@Override
	public double getFactor() {
		return left.getFactor() * right.getFactor();
	}
	
	//
	// Re-bind the inner filters if they are rebindable:
	//
	@Override
	public Object rebind(Object ptr, IntObjectMap ptrMap) {
		FilterRef reboundLeft = this.left;
		if (reboundLeft instanceof Rebindable) {
			reboundLeft = (FilterRef) ((Rebindable) reboundLeft).rebind(ptr, ptrMap);
		}
	
		FilterRef reboundRight = this.right;
		if (reboundRight instanceof Rebindable) {
			reboundRight = (FilterRef) ((Rebindable) reboundRight).rebind(ptr, ptrMap);
		}
			
		// Optimize in case of same filters:
		if ((reboundLeft == left) && (reboundRight == right)) {
			return this;
			
		} else {
			return AndFilter.combine(reboundLeft, reboundRight);
		}
	}

	@Override
	public boolean canRebind(Object ptr, IntArrayList finder) {
		// A side that is not Rebindable makes the whole filter non-rebindable.
		return (left instanceof Rebindable) && (right instanceof Rebindable) &&
			((Rebindable) left).canRebind(ptr, finder) &&
			((Rebindable) right).canRebind(ptr, finder);
	}
	
	@Override
	public String toString() {
		return "and(" + left + "," + right + ")";
	}

}
