/*
 * Binds one persistent member of a user class to the storage layer. setup records the owner class,
 * definition, index and types, and createAccessor copies that state into a reflection-based
 * accessor (field or property) whose initialize resolves the reflective handles. Loading goes
 * through assignValue, assignValues or readValue, which turn stored Values or reader input into
 * member contents. Saving goes through extractValue, toValue and writeValue. The base class routes
 * get, set, clear, read and write through the TrackableUserType hooks by member index, and the
 * nested accessors override those hooks to use plain reflective fields, typed primitive field
 * access, or getter and setter methods.
 */
package com.fenvedex.core;

import com.fenvedex.spi.OMember;
import com.fenvedex.spi.OReader;
import com.fenvedex.spi.OType;
import com.fenvedex.spi.OWriter;
import com.fenvedex.spi.TrackableUserType;
import com.fenvedex.spi.Tracker;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jdo.identity.ByteIdentity;
import javax.jdo.identity.CharIdentity;
import javax.jdo.identity.IntIdentity;
import javax.jdo.identity.LongIdentity;
import javax.jdo.identity.ObjectIdentity;
import javax.jdo.identity.ShortIdentity;
import javax.jdo.identity.SingleFieldIdentity;
import javax.jdo.identity.StringIdentity;

/**
 * The public get, set, clear, read and write wrappers turn any throwable into a UserException via
 * wrapError, so messages always name the member through toString.
 */
public class ObjectMember extends OMember implements Describable {
    
    protected Class ownerClass;
    protected FieldDef memberDef;
    
    /**
     * Cached from the member type in setup. When true, extractValue reads the member through the
     * long-valued numeric path and retypes it by type code instead of reading it as an object.
     */
    protected boolean primitiveNumber;
    /**
     * Type whose delegate object marks an unset single-valued member. getReferenceValue maps it to
     * null, isUnset compares against it by identity, and createAccessorValue stores it when lazy
     * references are off, casting the type to EntityType there.
     */
    OType valueType;

    /**
     * Resolvers built on first use by newLazyRefValue (flag false) and newLazyObjectValue (flag
     * true), then reused for every later call on this member.
     */
    ReferenceResolver lazyRef;
    ReferenceResolver lazyObject;

    /**
     * Must run before any other method, because every accessor and conversion reads these fields.
     * primitiveNumber is derived here from memberType, so memberType must not be null.
     */
    public final void setup (Class ownerClass,
                             FieldDef memberDef,
                             int memberIx,
                             OType memberType,
                             OType valueType) {
        this.ownerClass = ownerClass;
        this.memberDef = memberDef;
        this.m_memberIx = memberIx;
        this.m_memberType = memberType;
        this.primitiveNumber = this.m_memberType.isPrimitiveNumber ();
        this.valueType = valueType;
    }

    /**
     * Builds the concrete accessor from this template: a PropertyMember when the definition is a
     * property, otherwise a plain FieldMember (never one of the primitive subclasses). All setup
     * state is copied first, because initialize resolves the reflective field or methods from
     * ownerClass, memberDef and m_memberType. A failed lookup throws out of this call.
     */
    final AbstractValueMember createAccessor () {
        AbstractValueMember accessor;
        if (memberDef.isProperty()) {
            accessor = new PropertyMember ();
        } else {
            accessor = new FieldMember ();
        }
        accessor.ownerClass = ownerClass;
        accessor.memberDef = memberDef;
        accessor.m_memberIx = m_memberIx;
        accessor.m_memberType = m_memberType;
        accessor.primitiveNumber = primitiveNumber;
        accessor.valueType = valueType;

        // perform post initialization of the new member
        accessor.initialize ();
        
        return accessor;
    }

    /**
     * Base members need no reflective lookup, because their hooks reach the instance through
     * TrackableUserType by member index.
     */
    public void initialize () {
        // override to perform post initialization of new member
    }

    public final Class getOwnerClass () {
        return this.ownerClass;
    }

    public final FieldDef getMemberDef () {
        return this.memberDef;
    }

    public String getMemberName () {
        return getMemberDef ().getName ();
    }

    public final OType getValueType () {
        return this.valueType;
    }

    /**
     * With the override registry enabled, the lookup key is the owner class name as
     * StringUtil.normalize returns it, a dot, and the member name, for example "Order.items" for
     * member items of class Order. A non-null registry entry wins; otherwise the member definition
     * decides.
     */
    @Override
    public boolean isEager () {
        if (OverrideRegistry.enabled) {
            StringBuilder keyBuild = new StringBuilder ();
            String className = StringUtil.normalize (this.ownerClass.getName ());
            keyBuild.append (className);
            
            keyBuild.append ('.');
            keyBuild.append (getMemberName ());
            Boolean isEager = OverrideRegistry.lookup (keyBuild.toString ());
            if (isEager != null) {
                return isEager;
            }
        }
        return getMemberDef().isEager();
    }
    
    /**
     * Assumes the member type is a BaseType; for any other type the cast throws
     * ClassCastException.
     */
    final Config getConfig () {
        TypeManager typeMgr = ((BaseType) m_memberType).getTypeManager();
        return typeMgr.getConfig ();
    }

    /**
     * Entity-typed members get a reference built from the stored id. Persisted values become an
     * instance through the entity's members; otherwise the source reads the entity's id field with
     * the value. Other members go through assignWithFallback, and false means that conversion
     * recorded failure points. Every entity path returns true, and unlike assignValues this path
     * does not wrap identities.
     */
    public final boolean assignValue (Object instance,
                                      boolean persisted,
                                      Value value,
                                      ObjectSource source) {
        if (this.m_memberType.isEntity ()) {
            EntityType entityType = (EntityType) this.m_memberType;
            Object ref;
            
            if (persisted) {
                ref = entityType.getMembers ().createInstance (value, source);
            } else {
                ref = source.readField (entityType.getId (), value, true);
            }

            setReferenceValue (instance, ref);
        } else {
            if (!assignWithFallback (instance, value, source)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Consumes values from the flat array starting at valueIx and returns the index just past
     * them, or -1 when a non-entity value could not be converted. An entity reference spans
     * getIdLength slots. With key length 3 and valueIx 4, slots 4 to 6 are packed into a
     * ValueArray and 7 is returned. A one-slot key uses the value directly, so valueIx 4 returns
     * 5.
     */
    public final int assignValues (Object instance,
                                   boolean persisted,
                                   Value[] value,
                                   int valueIx,
                                   ObjectSource source) {
        if (this.m_memberType.isEntity ()) {
            EntityType entityType = (EntityType) this.m_memberType;
            
            int keyLength = entityType.getIdLength ();
            Value idValue;
            if (keyLength == 1) {
                idValue = value [valueIx++];
            } else {
                Value [] idv = new Value [keyLength];
                System.arraycopy (value, valueIx, idv, 0, keyLength);
                valueIx += keyLength;
                idValue = new ValueArray (idv);
            }
            
            Object ref;
            
            // For persisted data an instance is created only when the entity has a mapped class;
            // otherwise the raw id object itself becomes the reference.
            if (persisted) {
                EntityType type = (EntityType) m_memberType;
                EntityMembers em = type.getMembers ();
                Class jdoType = em.getEntityClass();
                if (jdoType != null) {
                    ref = em.createInstance (idValue, source);
                } else {
                    ref = idValue.toObject ();
                }
            } else {
                ref = source.readField (entityType.getId (), idValue, true);
            }

            // Field members declared with a single-field identity type receive the key wrapped in
            // the matching identity class before it is stored.
            ref = wrapIdentity (ref);

            setReferenceValue (instance, ref);
        } else {
            boolean done = assignWithFallback (instance, value [valueIx++], source);
            if (!done) {
                return -1;
            }
        }
        return valueIx;
    }
    
    /**
     * Only FieldMember instances, including the primitive subclasses, are considered; the base
     * class and properties get the key unchanged. The exact declared field type picks the identity
     * class, the member type's system class becomes its target class, and numeric keys are
     * narrowed, so a Long key 7 for a ByteIdentity field becomes byte 7. Character and String keys
     * are cast directly, and a field of any other type gets the key unchanged.
     */
    Object wrapIdentity (Object key) {
        if (!(this instanceof FieldMember)) {
            return key;
        }
        FieldMember fm = (FieldMember) this;
        Class mft = fm.reflectField.getType ();
        Class st = m_memberType.getSysType();
        if (SingleFieldIdentity.class.isAssignableFrom (mft)) {
            if (mft == ByteIdentity.class) {
                return new ByteIdentity (st, ((Number) key).byteValue ());
            }
            if (mft == ShortIdentity.class) {
                return new ShortIdentity (st, ((Number) key).shortValue ());
            }
            if (mft == CharIdentity.class) {
                return new CharIdentity (st, (Character) key);
            }
            if (mft == IntIdentity.class) {
                return new IntIdentity (st, ((Number) key).intValue ());
            }
            if (mft == LongIdentity.class) {
                return new LongIdentity (st, ((Number) key).longValue ());
            }
            if (mft == StringIdentity.class) {
                return new StringIdentity (st, (String) key);
            }
            if (mft == ObjectIdentity.class) {
                return new ObjectIdentity (st, key);
            }
        }
        return key;
    }

    /**
     * First tries a direct store. A LongValue goes through the numeric setter, which primitive
     * accessors narrow to their own width; any other value is set as its plain object. Any
     * RuntimeException from that attempt switches to the slower conversion path below.
     */
    boolean assignWithFallback (Object instance,
                                Value value,
                                ObjectSource source) {
        try {
            if (value.getClass () == LongValue.class) {
                setNumericValue (instance, value.longValue ());
                return true;
            }
            Object o = value.toObject ();
            setReferenceValue (instance, o);
            return true;
        } catch (RuntimeException e) {
            // fall back to the conversion below
        }

        // attempt to convert the value to the type of this member
        ExtByteWriter wtr = new ExtByteWriter (16);
        // The value is serialized into a byte buffer and read back through the member type's
        // readAndAdjust, so the type's own read rules adapt it to the member.
        value.writeTo (wtr);
        ValueReader rdr = new ValueReader (source, false);
        rdr.setBytes (wtr.toByteArray ());

        // read the value as the expected type
        Object o = m_memberType.readAndAdjust (rdr);
        setReferenceValue (instance, o);

        // check if the attempt was successful
        int[] warnings = rdr.getFailurePoints();
        // The reader records failure points when a conversion could not apply. The converted
        // result, possibly null, has already been stored, but the caller is still told that
        // assignment failed.
        if (warnings.length > 0) {
            return false;
        }
        return true;
    }

    /**
     * Produces the storage Value for the member's current content. Primitive numbers are read as a
     * long and retyped by the member type code. Null or unset references become NullValue. Entity
     * references become their id value and embeddables their embedded value. Identity objects are
     * unwrapped to their key, and everything else goes through convertValue.
     */
    public final Value extractValue (Object instance) {
        if (primitiveNumber) {
            long nv = getNumericValue (instance);

            int typeId = m_memberType.getCode();
            return ValueUtil.fromLongByCode(nv, typeId);
        }
        Object ref = getReferenceValue (instance);
        if (ref == null) {
            return NullValue.INSTANCE;
        }
        
        if (m_memberType.isEntity()) {
            EntityType t = (EntityType) m_memberType;
            return t.getMembers().toValue(ref);
        }
        
        if (m_memberType.isEmbeddable()) {
            EntityType t = (EntityType) m_memberType;
            return t.getMembers().getContentMembers().toEmbeddedValue(ref);
        }
        
        // Tests the declared member type, while toValue tests the object itself.
        if (SingleFieldIdentity.class.isAssignableFrom(
                                m_memberType.getSysType())) {
            ref = ((SingleFieldIdentity) ref).getKeyAsObject();
        }
        
        return convertValue(ref);
    }
    
    /**
     * Converts a standalone object, not a member of an owner. For entity types the argument is
     * treated as the entity itself and its id values are produced. Otherwise identity objects are
     * unwrapped to their key, and the rest, null included, is handed to convertValue.
     */
    public final Value toValue (Object instance) {
        if (m_memberType.isEntity()) {
            EntityType t = (EntityType) m_memberType;
            return t.getMembers().toValues(instance);
        }
        
        Object ref = instance;
        if (ref instanceof SingleFieldIdentity) {
            ref = ((SingleFieldIdentity) ref).getKeyAsObject();
        }
        
        return convertValue(ref);
    }
    
    /**
     * A Date is passed through SystemInfo.toLocalTime and tagged UTC for date members or local for
     * time members; a Date on a member that is neither falls through to ValueUtil. Enums are
     * stored by name or by ordinal, as the definition says, tagged with the member type id. For
     * example, the constant at position 2 becomes an EnumIndexValue of 2.
     */
    Value convertValue (Object v) {
        if (v instanceof Date) {
            if (memberDef.isDate ()) {
                return DateValue.ofUtc (SystemInfo.toLocalTime (((Date) v).getTime ()));
            }
            if (memberDef.isTime ()) {
                return DateValue.ofLocal (SystemInfo.toLocalTime (((Date) v).getTime ()));
            }
        }
        if (v instanceof Enum<?>) {
            int memberTypeId = m_memberType.getId ();
            Enum<?> en = (Enum<?>) v;
            if (memberDef.isEnumByName ()) {
                return new EnumNameValue (memberTypeId, en.name());
            }
            return new EnumIndexValue (memberTypeId, en.ordinal());
        }
        return ValueUtil.toValue (v);
    }

    /**
     * Installs a placeholder in a freshly tracked instance. Collection members receive a proxy
     * bound to the tracker and this member, chosen by exact system type, so a member typed as any
     * other collection type gets no value set. Single-valued members get a lazy reference built
     * from a new tracker ref when ObjectTracker.lazy is set. Otherwise they get the value type's
     * delegate, which getReferenceValue reports as null and isUnset as unset.
     */
    public final void createAccessorValue (Object instance,
                                           Tracker ot,
                                           AbstractExecutor ce) {
        if (m_memberType.isMulti()) {
            Class sysType = m_memberType.getSysType();

            // set type specific proxy accessor on the multi member
            if (sysType == Set.class) {
                SetProxy si = new SetProxy (ot, this);
                setReferenceValue (instance, si);
            } else if (sysType == List.class) {
                ListProxy lp = new ListProxy (ot, this);
                setReferenceValue (instance, lp);
            } else if (sysType == Map.class) {
                MapProxy mp = new MapProxy (ot, this);
                setReferenceValue (instance, mp);
            }
        } else {
            if (ObjectTracker.lazy) {
                RefValue ref = ot.newRef ();
                Object v = newLazyRefValue (ref, ce);
                setReferenceValue (instance, v);
            } else {
                EntityType type = (EntityType) valueType;
                setReferenceValue (instance, type.getDelegate ());
            }
        }
    }

    /**
     * Uses the per-member resolver built with flag false to turn a tracker ref into the member's
     * value through the executor.
     */
    public final Object newLazyRefValue (RefValue ref, AbstractExecutor ce) {
        if (lazyRef == null) {
            lazyRef = new ReferenceResolver (this, false);
        }
        return lazyRef.resolve (ce, ref);
    }
    
    /**
     * Same as newLazyRefValue but uses the resolver built with flag true, and passes a sample
     * object instead of a ref.
     */
    public final Object newLazyObjectValue (Object sample, AbstractExecutor ce) {
        if (lazyObject == null) {
            lazyObject = new ReferenceResolver (this, true);
        }
        return lazyObject.resolve (ce, sample);
    }

    /**
     * Errors are caught as well as exceptions, and all of them are rethrown as a UserException
     * naming the member.
     */
    public final void clearValue (Object instance) {
        try {
            clearMember (instance);
        } catch (Throwable e) {
            throw wrapError ("clear", e);
        }
    }

    /**
     * Default hooks call the instance's TrackableUserType methods by member index. The instance
     * must implement that interface; otherwise the ClassCastException reaches the caller wrapped
     * by wrapError.
     */
    void clearMember (Object instance) throws Exception {
        TrackableUserType pc = (TrackableUserType) instance;
        pc.__odbClearMember (m_memberIx);
    }

    public final void writeValue (Object instance, OWriter w) {
        try {
            writeMember (instance, w);
        } catch (Throwable e) {
            throw wrapError ("write the value of", e);
        }
    }
    
    void writeMember (Object instance, OWriter w) throws Exception {
        TrackableUserType pc = (TrackableUserType) instance;
        pc.__odbWriteMember (this, w);
    }
    
    public final void readValue (Object instance, OReader r) {
        try {
            readMember (instance, r);
        } catch (Throwable e) {
            throw wrapError ("read the value of", e);
        }
    }
    
    void readMember (Object instance, OReader r) throws Exception {
        TrackableUserType pc = (TrackableUserType) instance;
        pc.__odbReadMember (this, r);
    }

    /**
     * Sets this member as the reader's owner for the duration of the read and clears it in
     * finally, even on error. A load failure is tolerated only when the owning tracker's type is a
     * synthetic entity: the reader records a failure point and null is returned. Any other
     * UserException, or a load failure on a non-synthetic type, propagates.
     */
    @Override
    public Object readAndAdjust (OReader r) {
        r.setOwnerMember (this);
        try {
            return m_memberType.readAndAdjust (r);
        } catch (UserException ue) {
            if (Messages.LOAD_FAILURE.matches (ue)) {
                OType ownerType = r.getOwnerTracker().getType();
                if (ownerType instanceof EntityType && ((EntityType) ownerType).isSyntheticType()) {
                    r.addFailurePoint ();
                    return null;
                }
            }
            throw ue;
        } finally {
            r.setOwnerMember (null);
        }
    }

    public final void setReferenceValue (Object instance, Object v) {
        try {
            setMember (instance, v);
        } catch (Throwable e) {
            throw wrapError ("set reference value of", e);
        }
    }

    void setMember (Object instance, Object v) throws Exception {
        TrackableUserType pc = (TrackableUserType) instance;
        pc.__odbSetMember (m_memberIx, v);
    }

    /**
     * The delegate of valueType marks an unset member and is reported as null, so this method
     * cannot tell unset from a stored null; isUnset makes that distinction.
     */
    public final Object getReferenceValue (Object instance) {
        try {
            Object o = getMember (instance);
            if (o == valueType.getDelegate ()) {
                return null;
            }
            return o;
        } catch (Throwable e) {
            throw wrapError ("get reference value of", e);
        }
    }

    /**
     * Identity comparison with the delegate, so a stored null is not unset.
     */
    public final boolean isUnset (Object instance) {
        try {
            return valueType.getDelegate () == getMember (instance);
        } catch (Throwable e) {
            throw wrapError ("get reference value of", e);
        }
    }

    Object getMember (Object instance) throws Exception {
        TrackableUserType pc = (TrackableUserType) instance;
        return pc.__odbGetMember (m_memberIx);
    }

    /**
     * The accessor narrows the long. Primitive accessors cast it to their width, and value
     * accessors box it through convertFromLong by the member type code.
     */
    public final void setNumericValue (Object instance, long v) {
        try {
            setNumMember (instance, v);
        } catch (Throwable e) {
            throw wrapError ("set numeric value of", e);
        }
    }

    void setNumMember (Object instance, long v) throws Exception {
        TrackableUserType pc = (TrackableUserType) instance;
        pc.__odbSetNumMember (m_memberIx, v);
    }

    /**
     * Float and double accessors truncate toward zero here, and value accessors go through toLong.
     */
    public final long getNumericValue (Object instance) {
        try {
            return getNumMember (instance);
        } catch (Throwable e) {
            throw wrapError ("get numeric value of", e);
        }
    }

    long getNumMember (Object instance) throws Exception {
        TrackableUserType pc = (TrackableUserType) instance;
        return pc.__odbGetNumMember (m_memberIx);
    }
    
    /**
     * Reads the boxed value through getReferenceValue, so unset and null both count as default.
     * Any Number is compared after longValue, so 0.5 truncates to 0 and counts as default. False
     * counts as default, and an object of any other type, such as a String, never does.
     */
    public final boolean isDefaultValue (Object instance) {
        try {
            Object v = getReferenceValue (instance);
            if (v == null) {
                return true;
            }
            if (v instanceof Number) {
                long sv = ((Number) v).longValue ();
                return sv == 0;
            }
            if (v instanceof Boolean) {
                boolean b = ((Boolean) v).booleanValue ();
                return !b;
            }
        } catch (Throwable e) {
            throw wrapError ("check value of", e);
        }
        return false;
    }

    /**
     * Turns a long from the numeric path into the boxed object for the member's type code. The
     * date-like cases read the long as epoch milliseconds, a band of codes yields null, and
     * narrowing casts truncate, so 70000 cast to short becomes 4464. Codes not listed are accepted
     * only for object-typed members, which receive the Long itself; otherwise the internal check
     * fails.
     */
    final Object convertFromLong (long v) {
        switch (m_memberType.getCode()) {
            case -40:
            case -39:
            case -38:
            case -37:
            case -36: return null;
            case -35: {
                Calendar calendar = Calendar.getInstance ();
                calendar.clear();
                calendar.setTime (new Date (v));
                return calendar;
            }
            case -34: return new Timestamp (v);
            case -33: return new Time (v);
            case -32: return new java.sql.Date (v);
            case -31: return Instant.ofEpochMilli(v);
            case -30: return new Date (v);
            case -21: return BigDecimal.valueOf(v);
            case -19: return (double) v;
            case -18: return (float) v;
            case -16: return BigInteger.valueOf(v);
            case -13: return v;
            case -11: return (int) v;
            case -9: return (short) v;
            case -6: return (char) v;
            case -5: return (byte) v;
        }
        InternalException.check (m_memberType.isObject ());
        return v;
    }

    /**
     * Inverse of convertFromLong for value accessors. Null reads as 0, a Character as its char
     * value ('A' gives 65), and a Date as epoch milliseconds. Any other object must be a Number,
     * or a ClassCastException follows, and fractions truncate, so 2.9 gives 2.
     */
    static long toLong (Object v) {
        if (v == null) {
            return 0;
        }
        if (v instanceof Character) {
            return (Character) v;
        }
        if (v instanceof Date) {
            return ((Date) v).getTime ();
        }
        return ((Number) v).longValue ();
    }

    /**
     * An existing UserException is extended with this member's description instead of being
     * wrapped again. Any other throwable becomes a new UserException, whose message kind depends
     * on whether this is the base class or an accessor subclass.
     */
    final UserException wrapError (String op, Throwable e) {
        if (e instanceof UserException) {
            UserException ue = (UserException) e;
            return ue.append (" - " + this.toString ());
        }

        if (getClass () == ObjectMember.class) {
            return Messages.MEMBER.create (e, op, this.toString ());
        } else {
            return Messages.MEMBER_WRAP.create (e, op, this.toString ());
        }
    }

    /**
     * Picks an accessor by type id: each listed id gets a primitive-specialized FieldMember, and
     * every other id gets a plain FieldMember. The result is only constructed, so setup and
     * initialize still have to run before it is used.
     */
    public static ObjectMember forType (OType type) {
        switch (type.getId ()) {
            case -2: 
                return new BooleanFieldMember ();
            case -6:
                return new CharFieldMember ();
            case -5:
                return new ByteFieldMember ();
            case -9:
                return new ShortFieldMember ();
            case -11:
                return new IntFieldMember ();
            case -13:
                return new LongFieldMember ();
            case -18:
                return new FloatFieldMember ();
            case -19:
                return new DoubleFieldMember ();
        }
        return new FieldMember ();
    }
    
    /**
     * Shared base for reflective accessors. Subclasses supply only setMember and getMember, and
     * this class builds clear (storing null), write, read and the numeric path on top of them.
     */
    static abstract class AbstractValueMember extends ObjectMember {
        
        @Override
        void clearMember (Object instance) throws Exception {
            setMember (instance, null);
        }
        
        @Override
        void writeMember (Object instance, OWriter w) throws Exception {
            // Non-zero write flags from the definition are set on the writer just around this
            // element, and the prior flags are put back afterwards.
            int flags = memberDef.getWriteFlags ();
            if (flags != 0) {
                int priorFlags = w.setMemberFlags (flags);

                Object v = getMember (instance);
                w.writeElement (m_memberType, v);

                w.setMemberFlags (priorFlags);
            } else {
                Object v = getMember (instance);
                w.writeElement (m_memberType, v);
            }
        }
        
        @Override
        void readMember (Object instance, OReader r) throws Exception {
            // Registers this member as the reader's owner and clears it in finally. The
            // definition's flags bracket the read the same way they bracket writeMember.
            r.setOwnerMember (this);
            try {
                int flags = memberDef.getWriteFlags ();
                if (flags != 0) {
                    int priorFlags = r.setMemberFlags (flags);

                    Object v = m_memberType.readAndAdjust (r);
                    setMember (instance, v);
                    
                    r.setMemberFlags (priorFlags);
                } else {
                    Object v = m_memberType.readAndAdjust (r);
                    setMember (instance, v);
                }
            } finally {
                r.setOwnerMember (null);
            }
        }
        
        @Override
        void setNumMember (Object instance, long v) throws Exception {
            // Boxes the long into the member type's object form via convertFromLong, because the
            // generic setter stores objects only.
            Object ref = convertFromLong (v);
            setMember (instance, ref);
        }

        @Override
        long getNumMember (Object instance) throws Exception {
            Object v = getMember (instance);
            return toLong (v);
        }
    }

    /**
     * Accessor backed by a reflective Field that initialize resolves and makes accessible once.
     */
    static class FieldMember extends AbstractValueMember {

        Field reflectField;

        @Override
        public void initialize () {
            UserException error = null;
            Class clazz = this.getOwnerClass ();
            // Searches the owner class and then each superclass for a declared field with the
            // member name. The first match wins and ends the search. If no class declares it, the
            // error from the last lookup tried is thrown.
            while (clazz != null) {
                try {
                    this.reflectField = clazz.getDeclaredField (getMemberName ());
                    this.reflectField.setAccessible (true);
                    return;
                } catch (Throwable e) {
                    error = wrapError ("locate", e);
                    clazz = (Class) clazz.getSuperclass ();
                }
            }
            if (error != null) {
                throw error;
            }
        }

        @Override
        void setMember (Object instance, Object v) throws Exception {
            Field f = getReflectField (instance);
            f.set (instance, v);
        }

        @Override
        Object getMember (Object instance) throws Exception {
            Field f = getReflectField (instance);
            return f.get (instance);
        }
        
        /**
         * The instance argument is not used; one resolved field serves every instance.
         */
        final Field getReflectField (Object instance) {
            return reflectField;
        }
    }
    
    /**
     * Primitive accessors use typed Field methods and the matching typed reader and writer calls,
     * which skip boxing and the generic element path. Clearing stores the type's zero.
     */
    static final class BooleanFieldMember extends FieldMember {
        
        @Override
        void clearMember (Object instance) throws Exception {
            Field f = getReflectField (instance);
            f.setBoolean (instance, false);
        }

        @Override
        void writeMember (Object instance, OWriter w) throws Exception {
            Field f = getReflectField (instance);
            boolean v = f.getBoolean (instance);
            w.writeBooleanValue (v);
        }
        
        @Override
        void readMember (Object instance, OReader r) throws Exception {
            Field f = getReflectField (instance);
            boolean v = r.readBooleanValue ();
            f.setBoolean (instance, v);
        }
    }
    
    /**
     * Numeric values are narrowed with a cast both ways, so 300 is stored as byte 44 and reads
     * back as 44.
     */
    static final class ByteFieldMember extends FieldMember {
        
        @Override
        void clearMember (Object instance) throws Exception {
            Field f = getReflectField (instance);
            f.setByte (instance, (byte) 0);
        }

        @Override
        void writeMember (Object instance, OWriter w) throws Exception {
            Field f = getReflectField (instance);
            byte v = f.getByte (instance);
            w.writeSByteValue (v);
        }
        
        @Override
        void readMember (Object instance, OReader r) throws Exception {
            Field f = getReflectField (instance);
            byte v = r.readSByteValue ();
            f.setByte (instance, v);
        }

        @Override
        void setNumMember (Object instance, long v) throws Exception {
            Field f = getReflectField (instance);
            f.setByte (instance, (byte) v);
        }

        @Override
        long getNumMember (Object instance) throws Exception {
            Field f = getReflectField (instance);
            return f.getByte (instance);
        }
    }
    
    /**
     * The numeric path treats char as unsigned: 65 stores 'A', and reads give values from 0 to
     * 65535.
     */
    static final class CharFieldMember extends FieldMember {
        
        @Override
        void clearMember (Object instance) throws Exception {
            Field f = getReflectField (instance);
            f.setChar (instance, (char) 0);
        }

        @Override
        void writeMember (Object instance, OWriter w) throws Exception {
            Field f = getReflectField (instance);
            char v = f.getChar (instance);
            w.writeCharValue (v);
        }
        
        @Override
        void readMember (Object instance, OReader r) throws Exception {
            Field f = getReflectField (instance);
            char v = r.readCharValue ();
            f.setChar (instance, v);
        }

        @Override
        void setNumMember (Object instance, long v) throws Exception {
            Field f = getReflectField (instance);
            f.setChar (instance, (char) v);
        }

        @Override
        long getNumMember (Object instance) throws Exception {
            Field f = getReflectField (instance);
            return f.getChar (instance);
        }
    }
        
    /**
     * Narrows longs to 16 bits on store, so 70000 becomes 4464.
     */
    static final class ShortFieldMember extends FieldMember {
        
        @Override
        void clearMember (Object instance) throws Exception {
            Field f = getReflectField (instance);
            f.setShort (instance, (short) 0);
        }

        @Override
        void writeMember (Object instance, OWriter w) throws Exception {
            Field f = getReflectField (instance);
            short v = f.getShort (instance);
            w.writeSInt16Value (v);
        }
        
        @Override
        void readMember (Object instance, OReader r) throws Exception {
            Field f = getReflectField (instance);
            short v = r.readSInt16Value ();
            f.setShort (instance, v);
        }

        @Override
        void setNumMember (Object instance, long v) throws Exception {
            Field f = getReflectField (instance);
            f.setShort (instance, (short) v);
        }

        @Override
        long getNumMember (Object instance) throws Exception {
            Field f = getReflectField (instance);
            return f.getShort (instance);
        }
    }
            
    /**
     * Narrows longs to 32 bits on store; reads widen back to long without change.
     */
    static final class IntFieldMember extends FieldMember {
        
        @Override
        void clearMember (Object instance) throws Exception {
            Field f = getReflectField (instance);
            f.setInt (instance, 0);
        }

        @Override
        void writeMember (Object instance, OWriter w) throws Exception {
            Field f = getReflectField (instance);
            int v = f.getInt (instance);
            w.writeSInt32Value (v);
        }
        
        @Override
        void readMember (Object instance, OReader r) throws Exception {
            Field f = getReflectField (instance);
            int v = r.readSInt32Value ();
            f.setInt (instance, v);
        }

        @Override
        void setNumMember (Object instance, long v) throws Exception {
            Field f = getReflectField (instance);
            f.setInt (instance, (int) v);
        }

        @Override
        long getNumMember (Object instance) throws Exception {
            Field f = getReflectField (instance);
            return f.getInt (instance);
        }
    }
                
    /**
     * No narrowing: the long passes through unchanged both ways.
     */
    static final class LongFieldMember extends FieldMember {
        
        @Override
        void clearMember (Object instance) throws Exception {
            Field f = getReflectField (instance);
            f.setLong (instance, 0L);
        }

        @Override
        void writeMember (Object instance, OWriter w) throws Exception {
            Field f = getReflectField (instance);
            long v = f.getLong (instance);
            w.writeSInt64Value (v);
        }
        
        @Override
        void readMember (Object instance, OReader r) throws Exception {
            Field f = getReflectField (instance);
            long v = r.readSInt64Value ();
            f.setLong (instance, v);
        }

        @Override
        void setNumMember (Object instance, long v) throws Exception {
            Field f = getReflectField (instance);
            f.setLong (instance, v);
        }

        @Override
        long getNumMember (Object instance) throws Exception {
            Field f = getReflectField (instance);
            return f.getLong (instance);
        }
    }
               
    /**
     * A stored long is widened to float, which rounds values above 2^24. Reads truncate toward
     * zero, so 3.7 comes back as 3.
     */
    static final class FloatFieldMember extends FieldMember {
        
        @Override
        void clearMember (Object instance) throws Exception {
            Field f = getReflectField (instance);
            f.setFloat (instance, 0);
        }

        @Override
        void writeMember (Object instance, OWriter w) throws Exception {
            Field f = getReflectField (instance);
            float v = f.getFloat (instance);
            w.writeFloatValue (v);
        }
        
        @Override
        void readMember (Object instance, OReader r) throws Exception {
            Field f = getReflectField (instance);
            float v = r.readFloatValue ();
            f.setFloat (instance, v);
        }

        @Override
        void setNumMember (Object instance, long v) throws Exception {
            Field f = getReflectField (instance);
            f.setFloat (instance, v);
        }

        @Override
        long getNumMember (Object instance) throws Exception {
            Field f = getReflectField (instance);
            return (long) f.getFloat (instance);
        }
    }
                    
    /**
     * A stored long is widened to double, which rounds values above 2^53. Reads truncate toward
     * zero, so -2.5 comes back as -2.
     */
    static final class DoubleFieldMember extends FieldMember {
        
        @Override
        void clearMember (Object instance) throws Exception {
            Field f = getReflectField (instance);
            f.setDouble (instance, 0);
        }

        @Override
        void writeMember (Object instance, OWriter w) throws Exception {
            Field f = getReflectField (instance);
            double v = f.getDouble (instance);
            w.writeDoubleValue (v);
        }
        
        @Override
        void readMember (Object instance, OReader r) throws Exception {
            Field f = getReflectField (instance);
            double v = r.readDoubleValue ();
            f.setDouble (instance, v);
        }

        @Override
        void setNumMember (Object instance, long v) throws Exception {
            Field f = getReflectField (instance);
            f.setDouble (instance, v);
        }

        @Override
        long getNumMember (Object instance) throws Exception {
            Field f = getReflectField (instance);
            return (long) f.getDouble (instance);
        }
    }

    /**
     * Accessor that goes through the owner class's setter and getter methods, named by the
     * definition.
     */
    public static final class PropertyMember extends AbstractValueMember{

        Method setMethod;
        Method getMethod;
        Object defaultValue;

        @Override
        public void initialize () {
            Class clz = getOwnerClass ();
            try {
                FieldDef def = getMemberDef();
                
                String setter = def.getSetterName();

                // Looks first among methods declared on the owner class, then among public methods
                // including inherited ones, with the member type's system class as the single
                // parameter type. A setter whose parameter type differs from it is not found by
                // either lookup.
                try {
                    setMethod = clz.getDeclaredMethod (
                                     setter,
                                     m_memberType.getSysType ());
                } catch (Throwable e) {
                    setMethod = clz.getMethod (
                                     setter,
                                     m_memberType.getSysType ());
                }
                setMethod.setAccessible (true);

                // prepare default value of primitive type properties
                Class primType = def.getTypeRef().getTypeClass ();
                if (primType != null && primType.isPrimitive ()) {
                    if (primType == boolean.class) {
                        defaultValue = false;
                    } else {
                        defaultValue = (primType == char.class) ? (Object) (char) 0 : (Object) (byte) 0;
                    }
                }

            } catch (Throwable e) {
                throw wrapError ("locate set method for", e);
            }

            try {
                
                String getter = getMemberDef ().getGetterName ();
                
                // The getter is looked up the same way, with no parameters.
                try {
                    getMethod = clz.getDeclaredMethod (
                                getter,
                                TypeHelper.NO_TYPES);
                } catch (Throwable e) {
                    getMethod = clz.getMethod (
                                getter,
                                TypeHelper.NO_TYPES);
                }
                getMethod.setAccessible (true);
            } catch (Throwable e) {
                throw wrapError ("locate get method for", e);
            }
        }

        @Override
        void clearMember (Object instance) throws Exception {
            // Uses the prepared default, so primitive properties are cleared to their zero and all
            // others to null.
            setMember (instance, defaultValue);
        }

        @Override
        void setMember (Object instance, Object v) throws Exception {
            setMethod.invoke (instance, v);
        }

        @Override
        Object getMember (Object instance) throws Exception {
            return getMethod.invoke (instance, TypeHelper.EMPTY_OBJECTS);
        }
    }
    
    /**
     * Describes the member as a node with its index, name and type id.
     */
    @Override
    public final DescNode describe () {
        String name = getMemberName ();
        return new DescNode (
                "Member",
                name,
                new DescNode ("member-Ix", getMemberIx ()),
                new DescNode ("Name", name),
                ExplainNodeFactory.typeNode ("Type", m_memberType.getId ()));
    }
        
    /**
     * Yields text such as "field Order.total" for a field total of a class Order in the default
     * package; wrapError appends it to name the member in errors.
     */
    @Override
    public String toString () {
        StringBuilder sb = new StringBuilder (64);
        String memberType = memberDef.isProperty() ? "property" : "field";
        sb.append (memberType).append (' ');
        sb.append (ownerClass.getName ());
        sb.append ('.').append (getMemberName ());
        return sb.toString ();
    }
    
    /**
     * A negative ix leaves out the pos attribute, for callers that have no position to report.
     */
    public LogNode toLogNode (int ix) {
        LogNode logOut = new LogNode ("member");
        if (ix >= 0) {
            logOut.addAttribute ("pos", ix);
        }
        logOut.addAttribute ("memberIx", getMemberIx ());
        logOut.addAttribute ("name", getMemberName ());
        logOut.addAttribute ("type", m_memberType.getName ());
        logOut.addAttribute ("typeId", m_memberType.getId ());
        return logOut;
    }
}
