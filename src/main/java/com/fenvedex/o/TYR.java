package com.fenvedex.o;

import com.fenvedex.core.IntArrayList;
import com.fenvedex.core.InternalException;
import com.fenvedex.core.ObjectList;
import com.fenvedex.spi.OMember;
import com.fenvedex.spi.OReader;
import com.fenvedex.spi.OType;
import com.fenvedex.spi.TrackableSysType;
import com.fenvedex.spi.Tracker;

/**
 * The OReader implementation.
 */
public final class TYR extends OReader {
    protected final TYM r;
    final ORS n;
    
    final boolean k;
    ObjectList f;
    IHS g;
    
    IntArrayList h;
    
    boolean i;
    
    Tracker q;
    OMember o;
    
    int p;
    
    int l;
    
    boolean j;
    
    ObjectList m;

    /**
     * Creates a new OReader instance.
     */
    public TYR(TYM types) {
        super();
        
        this.r = types;
        n = null;
        k = true;
    }
    
    /**
     * Creates a new OReader instance.
     */
    public TYR(TYM types, boolean embeddedCircles) {
        super();
        
        this.r = types;
        n = null;
        this.k = embeddedCircles;
    }
    
    /**
     * Creates a new OReader instance.
     */
    public TYR(final ORS store, final boolean embeddedCircles) {
        super();
        this.r = store.Z6();
        this.n = store;
        this.k = embeddedCircles;
    }

    /**
     * Creates a new OReader instance.
     */
    public TYR(final ORS store, final ObjectList fallbackStack) {
        super();
        this.r = store.Z6();
        this.n = store;
        this.k = true;
        this.i = true;
        this.m = fallbackStack;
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
        if (owner == null) {
            // Owner members nest: only the outermost non-null call sets o, and o is cleared only
            // when the matching null call brings the depth back to zero. Each non-null call must
            // be paired with one null call, or o stays set or is cleared early.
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
        // Returns the previous flags so a caller can restore them after reading a nested member.
        int prev = this.l;
        this.l = flags;
        return prev;
    }
    
    @Override
    public boolean isDependentMember() {
        // Bit 0x400 of the current member flags marks a dependent member.
        return (this.l & 0x400) != 0;
    }    
    
    @Override
    public void setPendingContentEnabled(final boolean enabled) {
        // Stored inverted, so i == true means pending content is disabled; the fallback-stack
        // constructor sets it that way.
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
    public void ag() {
        this.j = false;
    }
    
    @Override
    public void setUntrackable() {
        this.j = true;
    }    
    
    /**
     * Returns true iff this OReader was marked untrackable.
     */
    public boolean al() {
        return this.j;
    }
    
    @Override
    public Object readElement() {
        final int tag = O();
        return completeRead(tag);
    }

    @Override
    public Object completeRead(final int tag) {
        // Tags 0x80 and above carry a length decoded by t(tag); tags above 192 hold a typed value
        // confined to that length, the rest go to U(len).
        if (tag >= 0x80) {
            final int len = t(tag);
            if (tag > 192) {
                // Read a value bounded by its length, then skip to its end
                final int start = b;
                // The read limit b is narrowed to the value's end so ao() cannot run past it; the
                // finally block then moves the position to that end and restores the outer limit,
                // even when ao() throws or reads less than len bytes.
                b = c + len;
                try {
                    // Read value's type id and then the value
                    return ao();
                } finally {
                    c = b;
                    b = start;
                }
            }
            else {
                return U(len);
            }
        }
        
        // Tags below 128 encode the kind of value directly
        switch (tag) {
            case 0: return null;
            case 1: return Boolean.FALSE;
            case 2: return Boolean.TRUE;
            case 3: return UBV.c;
            case 4: return UBV.Q(O());
            case 5: return SBV.c;
            case 6: return SBV.Q(C());
            case 7: return CHV.c;
            case 8: return CHV.Q(C());
            case 9: return CHV.Q(Q());
                
            case 13: return USV.c;
            case 14: return USV.Q(O());
            case 15: return USV.Q(Q());
            case 16: return SSV.c;
            case 17: return SSV.Q(C());
            case 18: return SSV.Q(D());
                
            case 19: return UIV.c;
            case 20: return UIV.Q(O());
            case 21: return UIV.Q(Q());
            case 22: return UIV.Q(S());
            case 23: return UIV.Q(T());
            case 24: return SIV.d;
            case 25: return SIV.Q(C());
            case 26: return SIV.Q(D());
            case 27: return SIV.Q(S());
            case 28: return SIV.Q(G());

            case 29: return ULV.c;
            case 30: return ULV.Q(O());
            case 31: return ULV.Q(Q());
            case 32: return ULV.Q(S());
            case 33: return ULV.Q(T());
            case 34: return ULV.Q(J());
            case 35: return SLV.d;
            case 36: return SLV.Q(C());
            case 37: return SLV.Q(D());
            case 38: return SLV.Q(S());
            case 39: return SLV.Q(G());
            case 40: return SLV.Q(J());
                
            case 41: return BGV.e;
            case 42: return BGV.ac(r(1));
            case 43: return BGV.ac(r(2));
            case 44: return BGV.ac(r(3));
            case 45: return BGV.ac(r(4));
            case 46: return BGV.ac(r());
                
            case 48: return FLV.d;
            case 49: return FLV.S(C());
            case 50: return FLV.S(D());
            case 51: return FLV.S(v());
            case 52: return FLV.b;
            case 53: return DBV.d;
            case 54: return DBV.S(C());
            case 55: return DBV.S(D());
            case 56: return DBV.S(s());
            case 57: return DBV.b;
                
            case 58: return DCV.e;
            case 59: return DCV.ad(r(1),0);
            case 60: return DCV.ad(r(1),1);
            case 61: return DCV.ad(r(1),2);
            case 62: return DCV.ad(r(2),0);
            case 63: return DCV.ad(r(2),1);
            case 64: return DCV.ad(r(2),2);
            case 65: return DCV.ad(r(3),0);
            case 66: return DCV.ad(r(3),1);
            case 67: return DCV.ad(r(3),2);
            case 68: return DCV.ad(r(4),0);
            case 69: return DCV.ad(r(4),1);
            case 70: return DCV.ad(r(4),2);
            case 71:
                final int slen = x();
                return DCV.ad(r(), slen);

            // Tags 73 and 74 hold a day count, scaled to milliseconds (2 days gives 172800000);
            // tags 75 and 76 hold seconds, scaled by 1000.
            case 73: return DAV.T(86400000L * D(),true);
            case 74: return DAV.T(86400000L * G(),true);
            case 75: return DAV.T(1000L * G(),false);
            case 76: return DAV.T(1000L * J(),false);
            case 77: return DAV.T(I(),false);
            case 78: case 80: return DAV.T(J(),false);
            case 79:
               final long ticks = J();
               // Tag 79 holds ticks of 100 ns: the quotient by 10,000,000 is whole seconds and the
               // remainder times 100 is nanoseconds, e.g. 12,345,678,901 ticks give 1234 s and
               // 56,789,010 ns.
               return DAV.T(ticks / 10_000_000L,(int)(ticks % 10_000_000L) * 100,false);
            // Tag 81 is scaled by 10 before it reaches DAV.T.
            case 81: return DAV.T(10 * S(),false);
            case 82: return DAV.T(J(),G(),false);
                
            // Enum values are stored either by name (the String forms) or by ordinal (the numeric
            // forms), after the enum's type id.
            case 84: return an(O(),O());
            case 85: return an(Q(),O());
            case 86:
            case 87: return an(N(),z());
            case 88: return an(N(),L());
                
            case 90: return ah(O(),S());
            case 91: return ah(Q(),S());
            case 92: return ah(O(),G());
            case 93: return ah(Q(),G());
                
            case 94: return ai(O(),S());
            case 95: return ai(Q(),S());
            case 96: return ai(O(),G());
            case 97: return ai(Q(),G());
            case 98: return ai(O(),J());
            case 99: return ai(Q(),J());
            case 100:
                // A generic enum-like value: the type id is followed by a full value, which is
                // sent to the int or long path by its exact class and otherwise passed on whole.
                final int vtype = N();
                VAL val = VUT.j(this);
                final Class vclass = val.getClass();
                if (vclass == SLV.class) {
                   return ai(vtype,val.x());
                }
                else if (vclass == SIV.class) {
                   return ah(vtype,val.w());
                }
                else {
                   return aj(vtype,val);
                }

            case 102:
                final int sttype = N();
                return r.z(sttype).getSysType();
            case 103: return am(O());
            case 104: return am(Q());

            case 105:
                // Tag 105 reads an index into the fallback stack m, which is set only by the
                // fallback-stack constructor.
                return m.g(G());

            default:
                // Any tag not listed must be 107, a back reference by index into the stack of
                // embedded objects built by addEmbeddedToStack.
                InternalException.check(tag == 107);
                return f.g(x());
        }
    }
    
    Object ao() {
        final int typeId = N();
        // Type id 0 marks a value read by i(...) from the reader state; any other id is read by
        // its registered type.
        if (typeId == 0) {
            return i(a(),c(),this.r);
        }
        else {
            return this.r.z(typeId).readStrictly(this);
        }
    }

    @Override
    public void addEmbeddedToStack(final Object obj) {
        // Embedded objects are recorded only when embedded circles are enabled. The hash set g
        // keeps each object at most once on the stack f, so stack indexes stay stable for back
        // references.
        if (this.k) {
            if (this.f == null) {
                this.f = new ObjectList<>(4);
                this.g = new IHS(19,0.5f);
            }
            if (this.g.q(obj)) {
               this.f.a(obj);
            }
        }
    }
    
    Object am(final int typeId) {
        final OType type = this.r.z(typeId);
        final Object inst = type.newInstance();
        // A new tracked system type is bound to the current owner tracker, the tracked object and
        // the outermost owner member.
        final Object owner = this.q == null ? null : this.q.getObject();
        
        if (inst instanceof TrackableSysType) {
            final TrackableSysType tinst = (TrackableSysType)inst;
            tinst.__odbInit(this.q,owner,this.o,type,null);
        }
        
        return inst;
    }
    
    Object an(final int typeId, final String name) {
        final OType type = this.r.z(typeId);
        final Class<?> sysType = type.getSysType();
        
        return Enum.valueOf((Class)sysType,name);
    }
    
    Object an(final int typeId, final long ordinal) {
        final OType type = this.r.z(typeId);
        final Class<?> sysType = type.getSysType();
        
        // The stored ordinal indexes the enum constants as they are now; an ordinal out of range
        // throws ArrayIndexOutOfBoundsException.
        return sysType.getEnumConstants()[(int)ordinal];
    }
    
    Object ah(final int typeId, final int value) {
        return aj(typeId,SIV.R(value));
    }
    
    Object ai(final int typeId, final long value) {
        return aj(typeId,SLV.R(value));
    }
    
    Object aj(final int typeId, final VAL value) {
        try {
            // Without an owner tracker the value is resolved by Z2; otherwise by Z3.
            if (this.q == null) {
                return n.Z2(typeId,value);
            }
            else {
                return n.Z3(typeId,value,false);
            }
        }
        catch (InternalException t) {
            return null;
        }
    }

    @Override
    public void registerSortedCollection(final TrackableSysType sysArray) {
        // Readers built only from a type set have no store, so these calls do nothing for them.
        if (this.n != null) {
            this.n.Z1(sysArray);
        }
    }    
    
    @Override
    public void completeLoad() {
        if (this.n != null) {
            this.n.Z0();
        }
    }    
    
    @Override
    public boolean readBooleanValue() {
        return BLT.d(this);
    }
	
    @Override
    public byte readSByteValue() {
	   return SBT.d(this);
    }    
    
    @Override
    public char readCharValue() {
        return CHT.d(this);
    }
    
    @Override
    public short readSInt16Value() {
	   return SST.d(this);
    }
    
    @Override
    public int readSInt32Value() {
	   return SIT.d(this);
    }
    
    @Override
    public long readSInt64Value() {
        return SLT.f(this);
    }
    
    @Override
    public float readFloatValue() {
        return FLT.d(this);
    }
    
    @Override
    public double readDoubleValue() {
	   return DBT.f(this);
    }
    
    @Override
    public String readStringValue() {
        return STT.d(this);
    }
    
    /**
     * Clears failure points.
     */
    public void af() {
        this.h = null;
    }
    
    @Override
    public void addFailurePoint() {
        // Failure points are recorded only when the type set's ac() check passes; each records the
        // current position c.
        if (this.r.ac()) {
            if (this.h == null) {
                this.h = new IntArrayList(4);
            }
            this.h.a(this.c);
        }
    }    
    
    /**
     * Returns failure points array collected in current read session.
     */
    @Override
    public int[] getFailurePoints() {
        // When nothing was recorded, the shared array TYH.c is returned instead of a new array.
        return this.h == null ? TYH.c : this.h.e();
    }      
    
    /**
     * Generates a description node for next element in this reader.
     */
    public EXN ak(final Object parent) {
        final VAL val = VUT.j(this);
        if (val.G()) {
            return new EXN(parent,"null");
        }
        else if (val instanceof RSV) {
            // Nested content is decoded by a separate reader over the value's bytes, so the
            // position of this reader is not moved.
            final TYR reader = new TYR(this.r);
            final RSV kdata = (RSV)val;
            reader.e(kdata.Q());
            final int sclas = reader.N();
            
            if (sclas != 0) {
                return this.r.z(sclas).exposeContent(parent,reader);
            }
            else {
                final Object scval = i(reader.a(),reader.c(),this.r);
                return new EXN(scval.getClass().getName(),"Instance");
            }
        }
        else if (val instanceof RFV) {
            final RFV ref = (RFV)val;
            final int entityId = ref.R();
            final int typeId = ref.S();

            // A reference is shown by its type id and entity id, without loading the entity.
            return EXU.b(typeId,entityId).h(parent);
        }
        else if (val instanceof EIV) {
            final EIV enumv = (EIV)val;
            final int type = enumv.S();
            final int enumv2 = enumv.w();
            // If the enum type cannot be found or the ordinal is out of range, the raw numbers are
            // shown instead.
            try {
                final UTY etype = (UTY)this.r.z(type);
                final Class esys = etype.getSysType();
                final Enum eval = (Enum)esys.getEnumConstants()[enumv2];
    
                return new EXN(parent,eval.name()+"("+eval.ordinal()+")",EXU.i("Type",type),new EXN("Name",eval.name()),new EXN("Value",Integer.valueOf(enumv2)));
            }
            catch (final Exception ex) {
                return new EXN(parent,Integer.valueOf(enumv2),new EXN("Type-Id",Integer.valueOf(type)),new EXN("Value",Integer.valueOf(enumv2)));
            }
        }
        else if (val instanceof ESV) {
            final ESV enumv = (ESV)val;
            final int type = enumv.T();
            final String enumv2 = enumv.A();
            // If the enum type cannot be found or the stored name matches no constant, the raw
            // name is shown instead.
            try {
                final UTY etype = (UTY)this.r.z(type);
                final Class esys = etype.getSysType();
                final Enum eval = Enum.valueOf(esys,enumv2);
    
                return new EXN(parent,eval.name()+"("+eval.ordinal()+")",EXU.i("Type",type),new EXN("Name",eval.name()),new EXN("Value",Integer.valueOf(eval.ordinal())));                
            }
            catch (final Exception ex) {
                return new EXN(parent,enumv2,new EXN("Type-Id",Integer.valueOf(type)),new EXN("Value",enumv2));
            }            
        }
        else {
            final int typeId = val.s();
            final String pvalue = val.p();
            return new EXN(parent,pvalue,EXU.i("Type",typeId),new EXN("Value",pvalue));
        }
    }
}
