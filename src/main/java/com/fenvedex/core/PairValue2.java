/*
 * Holds a key and a value as one comparable value that sorts by key first, with its own serialized
 * form. Both parts are unwrapped from EntryValue when built, and the static keyOf and valueOf
 * accept either a pair or a plain value. A pair compares with another pair, with an EntryValue, or
 * with any other value.
 */
package com.fenvedex.core;

/**
 * A key/value pair value.
 */
public final class PairValue2 extends Value {

	final Value key;
	final Value value;
	
	public PairValue2(Value key, Value value) {

		// Unwrapping here keeps both parts plain values, whatever the caller passed.
		key = EntryValue.unwrap(key);
		value = EntryValue.unwrap(value);
		
		this.key = key;
		this.value = value;
	}
	
	@Override
	public int getTypeCode() {
		return -52; 
	}

	public Value getKey() {
		return key;
	}
	
	public static Value keyOf(Value key) { // return key too for unified handling
		if (key instanceof PairValue2) {
			return ((PairValue2) key).key;
		} else {
			return key;
		}
	}

	public Value getValue() {
		return value;
	}
	
	public static Value valueOf(Value value) {
		if (value instanceof PairValue2) {
			return ((PairValue2) value).value;
		} else {
			return value;
		}
	}

	@Override
	public int byteSize() {

		// 20 bytes on top of the two parts; for example, parts of 8 and 12 bytes give 40.
		return 20 + key.byteSize() + value.byteSize();
	}
		
    @Override
    public void writeTo(ByteWriter bs) {

		// Tag 122, then key, then value; read takes the two values in that order and does not read
		// the tag.
		bs.writeByte(122);
		key.writeTo(bs);
		value.writeTo(bs);
	}
	
	public static Value read(ByteReader bs) {

		Value key = ValueUtil.readValue(bs);
		Value value = ValueUtil.readValue(bs);
		return new PairValue2(key, value);
	}
	
    @Override
    public int compareTo(Object oval) {
    	
    	if (oval instanceof PairValue2) {
    		
    		PairValue2 pair = (PairValue2) oval;
    		
    		int cmp = key.compareTo(pair.key);
    		if (cmp != 0) {
    			return cmp; 
    		} else {
    			return value.compareTo(pair.value);
    		}
    		
    	} else if (oval instanceof EntryValue) {

    	    EntryValue ref = (EntryValue) oval;
    	    
    	    Value key2 = ref.getKey();
    	    int cmp = key.compareTo(key2);
    	    if (cmp != 0) {
    	        return cmp; 
    	    } else {
                // For an integral value only the long content counts, so for example an int 5 and
                // an entry value of 5 compare as equal.
                if (value instanceof IntegralValue) {
                    // ignore details about concrete type
                    long v1 = value.longValue();
                    long v2 = ref.getLongValue();
                    return (v1 > v2 ? 1 : (v1 == v2 ? 0 : -1)); 
                } else {
                    return value.compareTo(new LongValue(ref.getLongValue()));
                }
    	    }
    	    
    	} else {
    	    
    	    Value oval2 = (Value) oval;
    		// A value with a type code below -52 does the comparison itself, and the sign is
    		// flipped.
    		if(oval2.getTypeCode() < -52) {
    			return -oval2.compareTo(this);
    		}
    		
    	    // Never 0: a pair sorts after any plain value equal to or less than its key; for
    	    // example, pair 5|x against plain 5 gives 1.
    	    return (key.compareTo(oval) >= 0 ? 1 : -1);
    	}
	}
    
	@Override
	public int hashCode() {
        // Only the key is hashed, so pairs with equal keys share a hash.
        return getKey().hashCode();
    }

    @Override
    public DescNode toDebugNode() {
        DescNode node = super.toDebugNode();
        node.add(key.toDebugNode().withName("Key"));
        node.add(value.toDebugNode().withName("Value"));
        return node;
    }
    
    @Override
    public String toString() {
		return key + "|" + value;
	}
}
