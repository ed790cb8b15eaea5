/*
 * Defines three marker values, a null element, an empty collection and a fallout, with numbers 0,
 * 1 and 2, shared as singletons. They are written as tag 105 and one byte, hash to one constant,
 * and sort among themselves by number. Against other values they sort by type code, with lower
 * codes doing the comparison themselves.
 */
package com.fenvedex.core;

/**
 * Special value.
 */
public final class SpecialValue extends Value {
    
    int value;
    public static final SpecialValue NULL_ELEMENT = new SpecialValue(0);
    public static final SpecialValue EMPTY_COLLECTION = new SpecialValue(1);
    public static final SpecialValue FALLOUT = new SpecialValue(2);
    
    public static final NullValue type = NullValue.INSTANCE;
    
    public SpecialValue(int value) {
        this.value = value;
    }
    
    /**
     * Maps 0, 1 and 2 to the shared instances; any other number fails the internal check.
     */
    public static SpecialValue of(int value) {

        if (value == 0) {
            return NULL_ELEMENT;

        } else if (value == 1) {
            return EMPTY_COLLECTION;

        } else {
            InternalException.check(value == 2);
            return FALLOUT;
        }
    }

    @Override
    public final int getTypeCode() {
        return -43;
    }
    
    @Override
    public int byteSize() {
        return 20;
    }
    
    @Override
    public void writeTo(ByteWriter bs) {
        writeValue(value, bs);
    }
  
    public static void writeValue(long value, ByteWriter bs) {

        bs.writeByte(105);
        // Only the low byte of the number is written.
        bs.writeByte((byte) value);
    }
    
    @Override
    public int compareTo(Object value) {
        
        if (value == this) {
            return 0;
            
        } else if (value instanceof SpecialValue) {
            // For example, FALLOUT against NULL_ELEMENT gives 2 - 0 = 2.
            return this.value - ((SpecialValue) value).value;

        } else {
            
            Value that = (Value) value;
            
            // Any value with a higher type code than -43 sorts before this one; a lower code does
            // the comparison itself, with its sign flipped.
            if (that.getTypeCode() > -43) {
                return 1;
            }
            
            return - that.compareTo(this);
        }
    }
    
    @Override
    public int hashCode() {
        
        // A constant hash, so all special values share one hash bucket.
        return 841; // 29 squared
    }

    @Override
    public DescNode toDebugNode() {
        DescNode node = super.toDebugNode();
        node.add(new DescNode("Value", Integer.valueOf(value)));
        return node;
    }
    
    @Override
    public String toString() {
        // Names are chosen by identity with the three shared instances.
        if (this == NULL_ELEMENT) {
            return "<null element>";
        } else if (this == EMPTY_COLLECTION) {
            return "<empty Collection>";
        } else {
            InternalException.check(this == FALLOUT);
            return "<fallout>";
        }
    }
}
