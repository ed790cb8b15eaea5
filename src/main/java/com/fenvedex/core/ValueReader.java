/*
 * Turns a tagged byte stream back into Java objects for the OReader contract: readElement takes
 * one tag byte and completeRead either decodes the value in place, reads a length-bounded typed
 * value through the TypeManager, or resolves an entity reference through the ObjectSource.
 * References go to the source's readValue when no owner tracker is set and to readField when one
 * is, so callers set the tracker and the owner member before reading an owner's content. Objects
 * passed to addEmbeddedToStack get an index in first-added order, which a later tag 107 reads
 * back. Failure points and describeValue serve diagnostics over the same position state.
 */
package com.fenvedex.core;

import com.fenvedex.spi.OMember;
import com.fenvedex.spi.OReader;
import com.fenvedex.spi.OType;
import com.fenvedex.spi.TrackableSysType;
import com.fenvedex.spi.Tracker;

import java.sql.Time;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * The OReader implementation.
 */
public final class ValueReader extends OReader {
    /**
     * Every type id in the stream is looked up here; every constructor sets it, either directly or
     * from the store's TypeManager.
     */
    protected final TypeManager r;
    /**
     * Null in the two constructors that take only a TypeManager; readRef, registerSortedCollection
     * and completeLoad use it, and the last two do nothing while it is null.
     */
    final ObjectSource n;
    
    /**
     * When false, addEmbeddedToStack records nothing, so the list that tag 107 indexes is never
     * created.
     */
    final boolean k;
    /**
     * Embedded objects in the order they were first added; tag 107 reads its var-int index into
     * this list.
     */
    ObjectList f;
    /**
     * Identity set next to f: an object added twice keeps its first index, while distinct but
     * equal objects each get their own.
     */
    Set g;
    
    /**
     * Positions recorded by addFailurePoint; null until the first one, and reset to null by
     * clearFailurePoints.
     */
    IntArrayList h;
    
    /**
     * Holds the inverse of the pending-content setting: false, the default, means enabled; the
     * fallback-stack constructor starts it true.
     */
    boolean i;
    
    /**
     * Set by setOwnerTracker; its presence switches readRef from readValue to readField, and
     * newSysInstance takes the owner object from it.
     */
    Tracker q;
    OMember o;
    
    /**
     * Nesting depth of setOwnerMember calls: non-null calls raise it and null calls lower it.
     */
    int p;
    
    /**
     * Flags last set by setMemberFlags; isDependentMember tests bit 0x400 of them.
     */
    int l;
    
    boolean j;
    
    /**
     * Only the fallback-stack constructor sets it; tag 105 reads an int index into it.
     */
    ObjectList m;

    /**
     * Creates a new OReader instance.
     */
    public ValueReader(TypeManager types) {
        // With no ObjectSource, only values that need no reference resolution can be read;
        // embedded circles are on by default.
        super();
        
        this.r = types;
        n = null;
        k = true;
    }
    
    /**
     * Creates a new OReader instance.
     */
    public ValueReader(TypeManager types, boolean embeddedCircles) {
        super();
        
        this.r = types;
        n = null;
        this.k = embeddedCircles;
    }
    
    /**
     * Creates a new OReader instance.
     */
    public ValueReader(final ObjectSource store, final boolean embeddedCircles) {
        super();
        this.r = store.getTypeManager();
        this.n = store;
        this.k = embeddedCircles;
    }

    /**
     * Creates a new OReader instance.
     */
    public ValueReader(final ObjectSource store, final ObjectList fallbackStack) {
        super();
        this.r = store.getTypeManager();
        this.n = store;
        this.k = true;
        // Pending content starts disabled here, unlike the other constructors, and tag 105 can
        // read the given stack.
        this.i = true;
        this.m = fallbackStack;
    }
    
    /**
     * The resolver set, or, when none is, the storage of the object manager read for, which
     * gives the large values (tag 108) as its current state has them.
     */
    @Override
    public ValueResolver getValueResolver() {
        // Without a resolver, a new lambda is returned on each call, reading the storage with -1L,
        // as the existing comment says.
        if (valueResolver == null && n instanceof ObjectContainer) {
            return id -> ((ObjectContainer) n).getStorage().getObject(id, -1L);
        }
        return valueResolver;
    }

    @Override
    public void setOwnerTracker(final Tracker owner) {
        this.q = owner;
    }
    
    @Override
    public Tracker getOwnerTracker() {
        return this.q;
    }
    
    @Override
    public void setOwnerMember(final OMember owner) {
        // Only the outermost owner is kept: for setOwnerMember(A), setOwnerMember(B), null, null,
        // the depth goes 1, 2, 1, 0 and the owner stays A until the second null clears it.
        if (owner == null) {
            if (--this.p == 0) {
                o = null;
            }
        } else {
            if (this.p++ == 0) {
                this.o = owner;
            }
        }
    }
    
    @Override
    public OMember getOwnerMember() {
        return this.o;
    }
    
    @Override
    public int setMemberFlags(final int flags) {
        // Returns the flags that were in force, so a caller can put them back after reading one
        // member.
        int prev = this.l;
        this.l = flags;
        return prev;
    }
    
    @Override
    public boolean isDependentMember() {
        return (this.l & 0x400) != 0;
    }    
    
    @Override
    public void setPendingContentEnabled(final boolean enabled) {
        // Stored inverted, so isPendingContentEnabled returns the negation of the field.
        this.i = !enabled;
    }
    
    @Override
    public boolean isPendingContentEnabled() {
        return !this.i;
    }    
    
    @Override
    public boolean isEmbeddedCirclesEnabled() {
        return this.k;
    }    
    
    /**
     * Clears 'untrackable' state of this OReader.
     */
    public void clearUntrackable() {
        this.j = false;
    }
    
    @Override
    public void setUntrackable() {
        this.j = true;
    }    
    
    /**
     * Returns true iff this OReader was marked untrackable.
     */
    public boolean isUntrackable() {
        return this.j;
    }
    
    /**
     * Reads the version that follows a version marker byte, as EntityType.writeVersioned writes
     * it: marker 0 alone stands for version 1, any other marker is followed by the packed version.
     */
    public long readVersion(final int marker) {
        return marker == 0 ? 1L : readPackedLong();
    }

    @Override
    public Object readElement() {
        // One unsigned tag byte chooses the encoding; completeRead can also be called directly
        // when the tag is already read.
        final int tag = readUByte();
        return completeRead(tag);
    }

    @Override
    public Object completeRead(final int tag) {
        // Tags 0x80 and above carry a length decoded by readLength(tag); tags above 192 hold a typed
        // value confined to that length, the rest are strings of that length.
        if (tag >= 0x80) {
            final int len = readLength(tag);
            // Tags 128 through 192 inclusive are strings; only 193 and above are typed embedded
            // values.
            if (tag > 192) {
                // Read a value bounded by its length, then skip to its end
                final int start = limit;
                // The read limit is narrowed to the value's end so readEmbeddedValue() cannot run
                // past it; the finally block then moves the position to that end and restores the
                // outer limit, even when readEmbeddedValue() throws or reads less than len bytes.
                limit = position + len;
                try {
                    // Read value's type id and then the value
                    return readEmbeddedValue();
                } finally {
                    position = limit;
                    limit = start;
                }
            }
            else {
                return new StringValue(readBytes(len)).toObject();
            }
        }
        
        // Tags below 128 encode the kind of value directly
        switch (tag) {
            // Constant tags such as 0, 3, 5 and 7 read no payload, and the zero values come from
            // shared constants.
            case 0: return null;
            case 1: return Boolean.TRUE;
            case 2: return Boolean.FALSE;
            case 3: return UnsignedByteValue.ZERO.toObject();
            case 4: return UnsignedByteValue.of(readUByte()).toObject();
            case 5: return ByteValue.ZERO.toObject();
            case 6: return ByteValue.of(readByte()).toObject();
            case 7: return CharValue.ZERO.toObject();
            case 8: return CharValue.of(readByte()).toObject();
            case 9: return CharValue.of(readUShort()).toObject();
                
            // This tag and tags 53, 57 and 58 return a ready constant without calling toObject.
            case 13: return SmallInt.ZERO_VALUE;
            case 14: return SmallInt.valueOf(readUByte()).toObject();
            case 15: return SmallInt.valueOf(readUShort()).toObject();
            case 16: return ShortValue.ZERO.toObject();
            case 17: return ShortValue.of(readByte()).toObject();
            case 18: return ShortValue.of(readShort()).toObject();
                
            case 19: return UnsignedIntValue.ZERO.toObject();
            case 20: return UnsignedIntValue.of(readUByte()).toObject();
            case 21: return UnsignedIntValue.of(readUShort()).toObject();
            case 22: return UnsignedIntValue.of(readUInt()).toObject();
            case 23: return UnsignedIntValue.of(readUInt3()).toObject();
            case 24: return IntegerValue.ZERO.toObject();
            case 25: return IntegerValue.of(readByte()).toObject();
            case 26: return IntegerValue.of(readShort()).toObject();
            case 27: return IntegerValue.of(readUInt()).toObject();
            case 28: return IntegerValue.of(readInt()).toObject();

            case 29: return UnsignedLongValue.ZERO.toObject();
            case 30: return UnsignedLongValue.of(readUByte()).toObject();
            case 31: return UnsignedLongValue.of(readUShort()).toObject();
            case 32: return UnsignedLongValue.of(readUInt()).toObject();
            case 33: return UnsignedLongValue.of(readUInt3()).toObject();
            case 34: return UnsignedLongValue.of(readLong()).toObject();
            case 35: return LongValue.ZERO.toObject();
            case 36: return LongValue.of(readByte()).toObject();
            case 37: return LongValue.of(readShort()).toObject();
            case 38: return LongValue.of(readUInt()).toObject();
            case 39: return LongValue.of(readInt()).toObject();
            case 40: return LongValue.of(readLong()).toObject();
                
            case 41: return BigIntegerValue.ZERO.toObject();
            // Tags 42 to 45 read one to four bytes; tag 46 calls readBytes with no count.
            case 42: return new BigIntegerValue(readBytes(1)).toObject();
            case 43: return new BigIntegerValue(readBytes(2)).toObject();
            case 44: return new BigIntegerValue(readBytes(3)).toObject();
            case 45: return new BigIntegerValue(readBytes(4)).toObject();
            case 46: return new BigIntegerValue(readBytes()).toObject();
                
            case 48: return FloatValue.ZERO.toObject();
            case 49: return FloatValue.of(readByte()).toObject();
            case 50: return FloatValue.of(readShort()).toObject();
            case 51: return FloatValue.of(readFloat()).toObject();
            case 52: return FloatValue.NAN.toObject();
            case 53: return DoubleValue.BOXED_ZERO;
            case 54: return DoubleValue.of(readByte()).toObject();
            case 55: return DoubleValue.of(readShort()).toObject();
            case 56: return DoubleValue.of(readDouble()).toObject();
            case 57: return DoubleValue.BOXED_NAN;
                
            case 58: return NumberConverter.ZERO_DECIMAL;
            // The tag selects a byte count of one to four and a second argument of 0, 1 or 2 as 59
            // + 3 × (count − 1) + argument; for example tag 66 reads three bytes and passes 1.
            case 59: return new NumberConverter(readBytes(1), 0).toObject();
            case 60: return new NumberConverter(readBytes(1), 1).toObject();
            case 61: return new NumberConverter(readBytes(1), 2).toObject();
            case 62: return new NumberConverter(readBytes(2), 0).toObject();
            case 63: return new NumberConverter(readBytes(2), 1).toObject();
            case 64: return new NumberConverter(readBytes(2), 2).toObject();
            case 65: return new NumberConverter(readBytes(3), 0).toObject();
            case 66: return new NumberConverter(readBytes(3), 1).toObject();
            case 67: return new NumberConverter(readBytes(3), 2).toObject();
            case 68: return new NumberConverter(readBytes(4), 0).toObject();
            case 69: return new NumberConverter(readBytes(4), 1).toObject();
            case 70: return new NumberConverter(readBytes(4), 2).toObject();
            case 71:
                // The second argument is read first as a var int, then the bytes follow.
                final int slen = readVarInt();
                return new NumberConverter(readBytes(), slen).toObject();

            // Tags 73 and 74 hold a day count (a java.sql.Date); tags 75 and 76 hold seconds,
            // scaled by 1000.
            case 73: return new DateValue((int) readShort()).toObject();
            case 74: return new DateValue(readInt()).toObject();
            case 75: return new DateValue(1000L * readInt()).toObject();
            case 76: return new DateValue(1000L * readLong()).toObject();
            case 77: return new DateValue(readLongShort()).toObject();
            // Tags 78 and 80 decode the same way, as one long passed to DateValue.
            case 78: case 80: return new DateValue(readLong()).toObject();
            case 79:
               final long ticks = readLong();
               // Tag 79 holds ticks of 100 ns: the quotient by 10,000,000 is whole seconds and the
               // remainder times 100 is nanoseconds, e.g. 12,345,678,901 ticks give 1234 s and
               // 567,890,100 ns.
               return new DateValue(ticks / 10_000_000L,(int)(ticks % 10_000_000L) * 100).toObject();
            // Tag 81 (a time of day) is scaled by 10 before it reaches DateValue.
            case 81: return new DateValue(10L * readUInt(), (Time) null).toObject();
            // A long and an int are read in that order and passed as two arguments.
            case 82: return new DateValue(readLong(), readInt()).toObject();
                
            // The first read is the type id and the second the ordinal; tags 84 and 85 differ only
            // in the width of the type id, and tag 88 carries the constant's name.
            case 84: return readEnum(readUByte(),readUByte());
            case 85: return readEnum(readUShort(),readUByte());
            case 86:
            case 87: return readEnum(readVarInt(),readVarInt());
            case 88: return readEnum(readVarInt(),readString());
                
            // Reference tags differ only in the width of the type id (UByte or UShort) and of the
            // key (UInt, Int or Long); every one of them ends in readRef.
            case 90: return readIntRef(readUByte(),readUInt());
            case 91: return readIntRef(readUShort(),readUInt());
            case 92: return readIntRef(readUByte(),readInt());
            case 93: return readIntRef(readUShort(),readInt());
                
            case 94: return readLongRef(readUByte(),readUInt());
            case 95: return readLongRef(readUShort(),readUInt());
            case 96: return readLongRef(readUByte(),readInt());
            case 97: return readLongRef(readUShort(),readInt());
            case 98: return readLongRef(readUByte(),readLong());
            case 99: return readLongRef(readUShort(),readLong());
            case 100:
                // A var-int type id is followed by a full Value; exact LongValue and IntegerValue
                // classes go through the typed helpers, and any other class, subclasses included,
                // goes to readRef as read.
                final int vtype = readVarInt();
                Value val = ValueUtil.readValue(this);
                final Class vclass = val.getClass();
                if (vclass == LongValue.class) {
                   return readLongRef(vtype,val.longValue());
                }
                else if (vclass == IntegerValue.class) {
                   return readIntRef(vtype,val.intValue());
                }
                else {
                   return readRef(vtype,val);
                }

            case 102:
                final int sttype = readVarInt();
                // Returns the system class of the type, not an instance of it.
                return r.getTypeById(sttype).getSysType();
            // Tags 103 and 104 differ only in the width of the type id.
            case 103: return newSysInstance(readUByte());
            case 104: return newSysInstance(readUShort());

            case 105:
                return m.get(readInt());

            default:
                // Any tag not handled above other than 107 fails this check.
                InternalException.check(tag == 107);
                return f.get(readVarInt());
        }
    }
    
    /**
     * Called from completeRead with the limit narrowed to the value's end; that method's finally
     * block sets the position afterwards, so this read need not leave it at the end.
     */
    Object readEmbeddedValue() {
        final int typeId = readVarInt();
        // Type id 0 marks a serialized instance read by ByteReader.readObject; any other id is
        // read by its registered type.
        if (typeId == 0) {
            return ByteReader.readObject(getBuffer(),getPosition(),this.r);
        }
        else {
            return this.r.getTypeById(typeId).readStrictly(this);
        }
    }

    @Override
    public void addEmbeddedToStack(final Object obj) {
        // Objects are recorded only when embedded circles are enabled; the list and the identity
        // set are created together on the first add.
        if (this.k) {
            if (this.f == null) {
                this.f = new ObjectList<>(4);
                this.g = Collections.newSetFromMap(new IdentityHashMap(19));
            }
            // Adding to the identity set first keeps an object from taking a second index in f.
            if (this.g.add(obj)) {
               this.f.add(obj);
            }
        }
    }
    
    Object newSysInstance(final int typeId) {
        final OType type = this.r.getTypeById(typeId);
        final Object inst = type.newInstance();
        // Without an owner tracker both the tracker and the owner passed on are null.
        final Object owner = this.q == null ? null : this.q.getObject();
        
        // Only TrackableSysType instances receive the tracker, the owner, the current owner member
        // and the type; other instances are returned as the type created them.
        if (inst instanceof TrackableSysType) {
            final TrackableSysType tinst = (TrackableSysType)inst;
            tinst.__odbInit(this.q,owner,this.o,type,null);
        }
        
        return inst;
    }
    
    Object readEnum(final int typeId, final String name) {
        final OType type = this.r.getTypeById(typeId);
        final Class<?> sysType = type.getSysType();
        
        // Enum.valueOf throws IllegalArgumentException when the name is not a constant of the
        // class.
        return Enum.valueOf((Class)sysType,name);
    }
    
    Object readEnum(final int typeId, final long ordinal) {
        final OType type = this.r.getTypeById(typeId);
        final Class<?> sysType = type.getSysType();
        
        // The ordinal is narrowed to int and used as an index into getEnumConstants, so it must be
        // less than the number of constants.
        return sysType.getEnumConstants()[(int)ordinal];
    }
    
    Object readIntRef(final int typeId, final int value) {
        // The int key is wrapped as an IntegerValue; readLongRef wraps a long the same way as a
        // LongValue.
        return readRef(typeId,IntegerValue.of(value));
    }
    
    Object readLongRef(final int typeId, final long value) {
        return readRef(typeId,LongValue.of(value));
    }
    
    Object readRef(final int typeId, final Value value) {
        try {
            // Without an owner tracker the value is resolved by readValue; otherwise by readField.
            if (this.q == null) {
                return n.readValue(typeId,value);
            }
            else {
                // The third argument passed to readField is always false here.
                return n.readField(typeId,value,false);
            }
        }
        catch (InternalException t) {
            return null;
        }
    }

    @Override
    public void registerSortedCollection(final TrackableSysType sysArray) {
        if (this.n != null) {
            this.n.addTrackable(sysArray);
        }
    }    
    
    @Override
    public void completeLoad() {
        // With no ObjectSource there is nothing to flush and the call does nothing.
        if (this.n != null) {
            this.n.flushLoads();
        }
    }    
    
    @Override
    public boolean readBooleanValue() {
        // The typed read methods each delegate to the static reader of the matching type class,
        // passing this reader.
        return BoolType.readBoolean(this);
    }
	
    @Override
    public byte readSByteValue() {
	   return ByteType.readByte(this);
    }    
    
    @Override
    public char readCharValue() {
        return CharType.readChar(this);
    }
    
    @Override
    public short readSInt16Value() {
	   return ShortType.readShort(this);
    }
    
    @Override
    public int readSInt32Value() {
	   return IntType.readInt(this);
    }
    
    @Override
    public long readSInt64Value() {
        return LongType.readLong(this);
    }
    
    @Override
    public float readFloatValue() {
        return FloatType.readFloat(this);
    }
    
    @Override
    public double readDoubleValue() {
	   return DoubleType.readDouble(this);
    }
    
    @Override
    public String readStringValue() {
        return StringType.readString(this);
    }
    
    /**
     * Clears failure points.
     */
    public void clearFailurePoints() {
        this.h = null;
    }
    
    @Override
    public void addFailurePoint() {
        // Each failure point records the current position.
        if (this.h == null) {
            this.h = new IntArrayList(4);
        }
        // Each call appends the current position, so calls at the same position give repeated
        // entries.
        this.h.add(this.position);
    }    
    
    /**
     * Returns failure points array collected in current read session.
     */
    @Override
    public int[] getFailurePoints() {
        // When nothing was recorded, the shared empty array is returned instead of a new array.
        return this.h == null ? TypeHelper.EMPTY_INTS : this.h.toArray();
    }      
    
    /**
     * Generates a description node for next element in this reader.
     */
    public DescNode describeValue(final Object parent) {
        // One Value is read and the description is chosen by its class; each branch returns a
        // node, so exactly one value is consumed.
        final Value val = ValueUtil.readValue(this);
        if (val.isNull()) {
            return new DescNode(parent,"null");
        }
        else if (val instanceof KeyDataValue) {
            // The key data is decoded with a fresh reader over its bytes, which leaves this
            // reader's position after the value.
            final ValueReader reader = new ValueReader(this.r);
            final KeyDataValue kdata = (KeyDataValue)val;
            reader.setBytes(kdata.getData());
            final int sclas = reader.readVarInt();
            
            // A leading var int of zero marks a serialized instance, as in readEmbeddedValue; any
            // other number is a type id whose exposeContent builds the node.
            if (sclas != 0) {
                return this.r.getTypeById(sclas).exposeContent(parent,reader);
            }
            else {
                final Object scval = ByteReader.readObject(reader.getBuffer(),reader.getPosition(),this.r);
                return new DescNode(scval.getClass().getName(),"Instance");
            }
        }
        else if (val instanceof RefValue) {
            // A reference is shown by its type id and entity key only; the entity is not loaded.
            final RefValue ref = (RefValue)val;
            final Value entityId = ref.getKey();
            final int typeId = ref.getType();

            return ExplainNodeFactory.entityNode(typeId,entityId).withName(parent);
        }
        else if (val instanceof EnumIndexValue) {
            final EnumIndexValue enumv = (EnumIndexValue)val;
            final int type = enumv.getType();
            final int enumv2 = enumv.intValue();
            // Any exception, such as an unknown type, an ordinal out of range or a class that is
            // not an enum, falls back to a node with the raw type id and number.
            try {
                final OType etype = this.r.getTypeById(type);
                final Class esys = etype.getSysType();
                final Enum eval = (Enum)esys.getEnumConstants()[enumv2];
    
                return new DescNode(parent,eval.name()+"("+eval.ordinal()+")",ExplainNodeFactory.typeNode("Type",type),new DescNode("Name",eval.name()),new DescNode("Value",Integer.valueOf(enumv2)));
            }
            catch (final Exception ex) {
                return new DescNode(parent,Integer.valueOf(enumv2),new DescNode("Type-Id",Integer.valueOf(type)),new DescNode("Value",Integer.valueOf(enumv2)));
            }
        }
        else if (val instanceof EnumNameValue) {
            final EnumNameValue enumv = (EnumNameValue)val;
            final int type = enumv.getType();
            final String enumv2 = enumv.asString();
            // On success the Value child is the ordinal found by name; on failure it is the stored
            // name itself.
            try {
                final OType etype = this.r.getTypeById(type);
                final Class esys = etype.getSysType();
                final Enum eval = Enum.valueOf(esys,enumv2);
    
                return new DescNode(parent,eval.name()+"("+eval.ordinal()+")",ExplainNodeFactory.typeNode("Type",type),new DescNode("Name",eval.name()),new DescNode("Value",Integer.valueOf(eval.ordinal())));                
            }
            catch (final Exception ex) {
                return new DescNode(parent,enumv2,new DescNode("Type-Id",Integer.valueOf(type)),new DescNode("Value",enumv2));
            }            
        }
        else {
            // Any other value is shown by its type code and its toString text.
            final int typeId = val.getTypeCode();
            final String pvalue = val.toString();
            return new DescNode(parent,pvalue,ExplainNodeFactory.typeNode("Type",typeId),new DescNode("Value",pvalue));
        }
    }
}
